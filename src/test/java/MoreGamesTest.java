/*
 * Selecting text id 6 on the main menu ends the MIDlet and makes a platform request for the games
 * site, which MicroEmulator reports as a message that the listener collects.
 */
import java.util.List;
import java.util.Vector;

import org.microemu.app.ui.Message;
import org.junit.Test;

import static org.junit.Assert.*;

public class MoreGamesTest
{
	@Test
	public void moreGamesOpensTheSiteThenQuits() throws Exception
	{
		List<String> messages = new Vector<String>();
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		Phone.toMainMenu();
		Phone.choose(6);
		Phone.waitFor("the MIDlet ended", Phone::destroyed);
		Phone.waitFor("the site requested", () -> messages.contains(
				"MIDlet requests that the device handle the following URL: http://localhost/games"));
	}
}
