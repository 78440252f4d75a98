/*
 * Starts the game from a JAD written here with only the basic MIDlet attributes and checks that
 * the main menu then has six entries, none with text id 6. A fresh start shows the language list
 * and then the sound question, which the right soft key answers.
 */
import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import static org.junit.Assert.*;

public class MoreGamesOffTest
{
	@Test
	public void withoutMoreGamesOnTheEntryIsMissing() throws Exception
	{
		File jad = File.createTempFile("nomore", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: Lines\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Game Developers\nMIDlet-1: Lines, , Mid\n"
				+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
		out.close();
		Phone.start(jad.getPath());
		Phone.waitFor("the language list", () -> Phone.scene() == 10);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound question", () -> Phone.scene() == 3);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
		int[] items = (int[]) Phone.get(QlinesCanvas.class, "itemList");
		assertEquals(12, items.length);
		for (int i = 0; i < items.length; i += 2)
			assertNotEquals(6, items[i]);
	}
}
