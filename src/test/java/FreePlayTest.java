/*
 * Starts each free-play mode from the main menu, through the free play menu and, for two modes, a
 * difficulty menu. The moves mode is lost by pushing startTime back. The score mode is won by one
 * planted group. The endless mode records its score as the best score and keeps it into a new
 * game.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The three free modes and their result screens; each test starts and ends at the main menu. */
public class FreePlayTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMainMenu();
	}

	@Test
	public void movesModeIsLostWhenTheTimeRunsOut() throws Exception
	{
		play(34, 18);
		assertEquals(11, QlinesCanvas.gameMode);
		assertEquals(40, Phone.get(PuzzleGame.class, Phone.game(), "targetMoves"));
		assertEquals((short) 5, Phone.get(PuzzleGame.class, Phone.game(), "kindCount"));
		// startTime is static, so the instance passed is null; moving it back 300000 ms, five
		// minutes, makes the time run out on the next check.
		long started = (Long) Phone.get(PuzzleGame.class, "startTime");
		Phone.set(PuzzleGame.class, null, "startTime", started - 300000);
		Phone.waitFor("the lost result", () -> Phone.scene() == 20);
		// players[4] is the lost sound.
		assertSame(Sound.players[4], Sound.playing);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
	}

	@Test
	public void scoreModeIsWonAtItsDifficultysTargetScore() throws Exception
	{
		play(35, 20);
		assertEquals(12, QlinesCanvas.gameMode);
		assertEquals(400, Phone.get(PuzzleGame.class, Phone.game(), "targetScore"));
		assertEquals((short) 7, Phone.get(PuzzleGame.class, Phone.game(), "kindCount"));
		// score is a long field and has to be set as a Long; 399 plus the at least 3 points of
		// formGroup's three cells reaches the target of 400.
		Phone.set(PuzzleGame.class, null, "score", 399L);
		Phone.formGroup();
		Phone.waitFor("the won result", () -> Phone.scene() == 19);
		assertSame(Sound.players[1], Sound.playing);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
	}

	@Test
	public void endlessModeKeepsTheBestScore() throws Exception
	{
		play(36, -1);
		assertEquals(13, QlinesCanvas.gameMode);
		Phone.formGroup();
		// After one group the endless score is at least 3 and bestScore has followed it.
		long best = (Long) Phone.get(PuzzleGame.class, "score");
		assertTrue(best >= 3);
		assertEquals(best, QlinesCanvas.bestScore);

		// a new endless game starts at 0 and keeps the best
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the menu question", () -> Phone.scene() == 15);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
		play(36, -1);
		// Waiting for state 0 lets the new game run before bestScore is compared, so a reset of it
		// at game start would fail the check.
		Phone.waitFor("a frame drawn", () -> Phone.state() == 0);
		assertEquals(best, QlinesCanvas.bestScore);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the menu question", () -> Phone.scene() == 15);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
	}

	/** Free play, the mode, and the difficulty where the mode has one. */
	private static void play(int mode, int difficulty) throws Exception
	{
		Phone.choose(2);
		Phone.waitFor("the free play menu", () -> Phone.scene() == 11);
		Phone.choose(mode);
		// -1 marks a mode with no difficulty menu, as the endless mode is called.
		if (difficulty != -1)
		{
			Phone.waitFor("the difficulty menu", () -> Phone.scene() == 12);
			Phone.choose(difficulty);
		}
		Phone.waitFor("the game", () -> Phone.scene() == 8);
	}
}
