/*
 * Starts the game from its descriptor with no saved options, then follows the logo, load bar and
 * language list. It picks the second language and switches sound on. A restart then checks that
 * the options were read back from storage.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
	@Test
	public void firstStartAsksLanguageAndSoundThenASecondStartReadsTheOptions() throws Exception
	{
		Phone.start("game.jad");
		Phone.waitFor("the trademark logo", () -> Phone.scene() == 5 && Phone.get(QlinesCanvas.class, "overlayImage") != null);
		Phone.waitFor("the load bar", () -> Phone.scene() == 4);
		Phone.waitFor("the language list", () -> Phone.scene() == 10);
		assertEquals(2, Text.languageCount());
		assertTrue(QlinesCanvas.resourceExists("/l0.png"));

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound question", () -> Phone.scene() == 3);
		assertEquals(1, Text.language);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
		assertTrue(Settings.soundOn);

		// the phone keeps its record stores; the game's memory is as new
		Text.language = 0;
		Phone.restart();
		// A second start skips the language list (scene 10) and opens at scene 3.
		assertEquals(3, Phone.scene());
		assertEquals(1, Text.language);
	}
}
