/*
 * Checks that the right soft key on the main menu opens the exit screen and that the left soft key
 * there ends the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest
{
	@Test
	public void yesOnTheExitScreenEndsTheMidlet() throws Exception
	{
		Phone.toMainMenu();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the exit screen", () -> Phone.scene() == 7);
		assertFalse(Phone.destroyed());
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the MIDlet ended", Phone::destroyed);
	}
}
