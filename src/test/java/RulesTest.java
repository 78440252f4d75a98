/*
 * Checks the game's core rules against a live endless game: fresh grids contain no group,
 * removeMatches scores and marks groups, the drop phase refills columns in order, and text wraps
 * and scrolls within its box. Setup runs once and walks the menus into a game, so every test
 * shares one game instance and the static grid. Each test installs its own grid before acting.
 * Tests that drive the game directly first open the pause question and reopen the game afterwards.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that the jobs rest on, in an endless game (seven kinds, no special cells). */
public class RulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(2);
		Phone.waitFor("the free play menu", () -> Phone.scene() == 11);
		Phone.choose(36);
		Phone.waitFor("the game", () -> Phone.scene() == 8);
	}

	@Test
	public void generatedGridsHoldNoGroup() throws Exception
	{
		pause();
		// Generation draws from a random source, so each of the ten levels is regenerated five
		// times.
		for (int i = 0; i < 5; i++)
			for (int level = 0; level < 10; level++)
			{
				Phone.game().onSceneEvent(level);
				assertTrue("level " + level, Phone.settled());
			}
		resume();
	}

	@Test
	public void removeMatchesScoresEachGroupBySizeTimesAGrowingMultiplier() throws Exception
	{
		pause();
		Cell[][] grid = plainGrid();
		// Plain cells use only kinds 1 to 4, so the grid holds exactly two groups: three kind-5
		// cells along row 9 and four kind-6 cells down column 9.
		for (int x = 0; x < 3; x++)
			grid[x][9].kind = 5;
		for (int y = 0; y < 4; y++)
			grid[9][y].kind = 6;
		PuzzleGame.grid = grid;
		Phone.set(PuzzleGame.class, null, "score", 0L);
		assertTrue((Boolean) Phone.call(Phone.game(), "removeMatches", new Class<?>[0]));
		// The expected score is 3 × 1 + 4 × 2 = 11: the three-cell group is counted at multiplier
		// 1 and the four-cell group at multiplier 2.
		assertEquals(3 * 1 + 4 * 2L, Phone.get(PuzzleGame.class, "score"));
		int marked = 0;
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				if (grid[x][y].marked)
				{
					assertTrue(grid[x][y].kind >= 5);
					marked++;
				}
		// The two groups share no cell, so 3 + 4 = 7 cells end up marked.
		assertEquals(7, marked);
		assertFalse("marked groups are not scored again", (Boolean) Phone.call(Phone.game(), "removeMatches", new Class<?>[0]));
		assertEquals(11L, Phone.get(PuzzleGame.class, "score"));
		Phone.game().onSceneEvent(-42);
		resume();
	}

	@Test
	public void gravityDropsTheSurvivorsInOrderAndRefillsAbove() throws Exception
	{
		Cell[][] grid = plainGrid();
		Cell[][] before = plainGrid();
		// a column that loses one cell, one that loses two apart, and one that loses all ten
		grid[5][9].marked = true;
		grid[2][4].marked = grid[2][7].marked = true;
		for (int y = 0; y < 10; y++)
			grid[8][y].marked = true;
		// refills draw kinds 5 to 7, which no plain cell has, so no new group forms
		Phone.set(PuzzleGame.class, Phone.game(), "random", new Random()
		{
			int next = 0;

			public int nextInt()
			{
				// Returns 4, 5, 6, 4, 5, 6… in turn, one value per call.
				return 4 + next++ % 3;
			}
		});
		PuzzleGame.grid = grid;
		Sprites.animFrame = 0;
		Phone.set(PuzzleGame.class, Phone.game(), "settling", false);
		// With settling cleared and state 2, the game works on the prepared grid; state 0
		// afterwards means the grid has settled.
		Phone.set(PuzzleGame.class, Phone.game(), "state", (short) 2);
		Phone.waitFor("the grid settled", () -> Phone.state() == 0);

		// Column 2 lost rows 4 and 7, so rows 2 to 9 now hold the old rows listed here, and rows 0
		// and 1 are refills.
		int[] survivors2 = {0, 1, 2, 3, 5, 6, 8, 9};
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
			{
				Cell cell = PuzzleGame.grid[x][y];
				assertFalse(cell.marked);
				assertEquals(0, cell.fall);
				// Higher y is lower in the column. Column 5 lost row 9, so each of its cells moves
				// down one row and row 0 is refilled.
				if (x == 8 || x == 2 && y < 2 || x == 5 && y == 0)
					assertTrue("refill at " + x + "," + y, cell.kind >= 5);
				else if (x == 2)
					assertEquals(before[2][survivors2[y - 2]].kind, cell.kind);
				else if (x == 5)
					assertEquals(before[5][y - 1].kind, cell.kind);
				else
					assertEquals(before[x][y].kind, cell.kind);
			}
		assertTrue(Phone.settled());
	}

	@Test
	public void textWrapsWithinItsWidthBreaksAtTheSeparatorAndScrollsWithinItsLines() throws Exception
	{
		byte[] text = Text.concat(Text.getString(27, 0), Text.fromString("end"), (byte) -1);
		// lines holds start and end offsets in pairs, one pair per wrapped line.
		short[] lines = Text.wrapLines(text, 0, text.length, 100);
		Font font = (Font) Phone.get(Text.class, "font");
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < lines.length; i += 2)
		{
			String line = new String(text, lines[i], lines[i + 1] - lines[i], "UTF-8");
			assertTrue(line, font.stringWidth(line) <= 100);
			words.append(line).append(' ');
		}
		// Joining the lines with single spaces rebuilds the text, so each break consumes exactly
		// one space or the separator.
		assertEquals(new String(Text.getString(27, 0), "UTF-8") + " end ", words.toString());
		assertEquals("end", new String(text, lines[lines.length - 2], 3, "UTF-8"));

		Graphics g = Image.createImage(176, 208).getGraphics();
		int[] rect = {0, 0, 100, font.getHeight() * 3};
		int count = lines.length / 2;
		// The box is three lines tall. A scroll of 1000 is clamped to count − 3, the last offset
		// whose three lines still fill it, and −3 is clamped to 0.
		assertEquals(count - 3, Text.drawWrapped(g, text, lines, 1000, rect, Graphics.LEFT));
		assertEquals(0, Text.drawWrapped(g, text, lines, -3, rect, Graphics.LEFT));
	}

	/** Even columns alternate kinds 1 and 2, odd ones 3 and 4: no two neighbours match. */
	private static Cell[][] plainGrid()
	{
		Cell[][] grid = new Cell[10][10];
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				grid[x][y] = new Cell((short) (1 + x % 2 * 2 + y % 2), false);
		return grid;
	}

	private static void pause() throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the menu question", () -> Phone.scene() == 15);
	}

	private static void resume() throws Exception
	{
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the game again", () -> Phone.scene() == 9);
	}
}
