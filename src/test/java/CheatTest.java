/*
 * Plays ten levels in a row by typing one digit key sequence at the start of each game; nine times
 * that leads to the level-completed screen. After the tenth level, the game stays in scene 8 and
 * sets finished, with players[0] playing. Fire then returns to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class CheatTest
{
	@Test
	public void theCheatCodeCompletesLevelsAndTheLastEndsOnTheFinalImage() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(41);
		for (int level = 0; level < 10; level++)
		{
			Phone.waitFor("the level screen", () -> Phone.scene() == 18);
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitFor("the game", () -> Phone.scene() == 8 && Phone.state() == 0);
			for (char key : "0048613".toCharArray())
			{
				// Keys go straight to the canvas, one down and up after the other, with no wait
				// between them.
				Phone.key(key, true);
				Phone.key(key, false);
			}
			if (level < 9)
			{
				Phone.waitFor("the level completed", () -> Phone.scene() == 13);
				Phone.press(Phone.SOFT_LEFT);
			}
		}
		Phone.waitFor("the final image", () -> (Boolean) Phone.get(PuzzleGame.class, Phone.game(), "finished"));
		assertEquals(8, Phone.scene());
		assertSame(Sound.players[0], Sound.playing);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
	}
}
