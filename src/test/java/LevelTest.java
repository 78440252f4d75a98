/*
 * Plays the first level in one running game, in test-name order, so each test starts where the
 * last one stopped. Groups of banner cells complete the level. The next level's pause writes the
 * level to record 1 of "qlines.save", and a restart reads it back. The pause screens then resume
 * the same grid and move startTime forward by the paused time. Pushing startTime past the limit
 * fails the level.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The levels, played in order in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMainMenu();
	}

	@Test
	public void a_levelIsCompletedByBannerMovesAndItsProgressSavedAndLoaded() throws Exception
	{
		Phone.choose(41);
		Phone.waitFor("the level screen", () -> Phone.scene() == 18);
		String screen = new String((byte[]) Phone.get(QlinesCanvas.class, "textBytes"), "ISO-8859-1");
		assertTrue(screen, screen.endsWith("\u00ff5\u00ffmoves\u00ff75\u00ffseconds"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the game", () -> Phone.scene() == 8);

		long scoreBefore = score();
		Phone.formGroup();
		assertTrue(score() >= scoreBefore + 3);
		assertTrue(Phone.settled());
		assertTrue(((Vector) Phone.get(PuzzleGame.class, Phone.game(), "effects")).size() >= 3);
		// moveCount counts banners gone; three of the level's five leave the game running.
		Phone.waitFor("three banners gone", () -> PuzzleGame.moveCount >= 3);
		assertEquals(8, Phone.scene());

		Phone.formGroup();
		Phone.waitFor("the level completed", () -> Phone.scene() == 13);
		assertEquals(1, QlinesCanvas.level);
		assertSame(Sound.players[1], Sound.playing);

		// on to the next level, whose pause saves the progress
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the next level screen", () -> Phone.scene() == 18);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the game", () -> Phone.scene() == 8);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the pause question", () -> Phone.scene() == 15);
		// Record 1 starts with a boolean, then the level as an int.
		RecordStore store = RecordStore.openRecordStore("qlines.save", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		saved.readBoolean();
		assertEquals(1, saved.readInt());

		// level is cleared by hand, so the check after the restart passes only if the level came
		// back from the record.
		QlinesCanvas.level = 0;
		Phone.restart();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
		assertEquals(1, QlinesCanvas.level);
		// Entries are pairs in itemList, so items[0] and items[2] are the ids of the first and
		// second entries of the menu for a saved game.
		int[] items = (int[]) Phone.get(QlinesCanvas.class, "itemList");
		assertEquals(8, items[0]);
		assertEquals(41, items[2]);

		Phone.choose(41);
		// With progress saved, the entry asks first; the left soft key starts over at level 0.
		Phone.waitFor("the new game question", () -> Phone.scene() == 17);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the first level screen", () -> Phone.scene() == 18);
		assertEquals(0, QlinesCanvas.level);
	}

	@Test
	public void b_pauseScreensResumeTheSameGameWithoutCountingThePause() throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the game", () -> Phone.scene() == 8);
		Cell[][] grid = PuzzleGame.grid;

		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the menu question", () -> Phone.scene() == 15);
		// startTime is read while the menu question is open; after 500 ms the resumed game has
		// moved it forward by at least that much.
		long started = startTime();
		Thread.sleep(500);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the game again", () -> Phone.scene() == 9);
		assertTrue(startTime() - started >= 500);
		// The very same grid array, so resuming does not start a new game.
		assertSame(grid, PuzzleGame.grid);

		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the pause screen", () -> Phone.scene() == 16);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the game again", () -> Phone.scene() == 9);
		assertSame(grid, PuzzleGame.grid);
	}

	@Test
	public void c_timeRunningOutFailsTheLevel() throws Exception
	{
		// 76000 ms back is one second past the level's 75 seconds.
		Phone.set(PuzzleGame.class, null, "startTime", startTime() - 76000);
		Phone.waitFor("the failed level", () -> Phone.scene() == 14);
		assertSame(Sound.players[4], Sound.playing);
		// A failed level leaves level at 0 and offers the same level again.
		assertEquals(0, QlinesCanvas.level);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the same level again", () -> Phone.scene() == 18);
	}

	private static long score() throws Exception
	{
		return (Long) Phone.get(PuzzleGame.class, "score");
	}

	private static long startTime() throws Exception
	{
		return (Long) Phone.get(PuzzleGame.class, "startTime");
	}
}
