/*
 * Goes through the menus and text screens, with each test ending at the main menu as atMainMenu
 * requires. The cursor wraps and scrolls a list longer than its visible count. The options switch
 * sound, vibration and language, save them to record 1 of "qlines.save.opt", and a restart reads
 * them back. Help and about scroll only within their text. The menu music follows the sound
 * switch.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The menus and text screens; each test starts and ends at the main menu. */
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMainMenu();
	}

	@Before
	public void atMainMenu() throws Exception
	{
		assertEquals(0, Phone.scene());
	}

	@Test
	public void mainMenuMovesWrapsAndScrollsAndBackOpensTheExitScreen() throws Exception
	{
		// with a game started the menu has eight entries, seven of them visible
		QlinesCanvas.level = 1;
		// Rebuilding the main menu after setting level gives the longer list of a started game.
		QlinesCanvas.changeScene(0);
		assertEquals(8, ((int[]) Phone.get(QlinesCanvas.class, "itemList")).length / 2);
		assertEquals(7, Phone.get(QlinesCanvas.class, "visibleCount"));

		// Up from entry 0 wraps to entry 7, and the list scrolls by one so that entries 1 to 7 are
		// in view.
		Phone.press(Phone.UP);
		assertEquals(7, Phone.selected());
		assertEquals(1, Phone.get(QlinesCanvas.class, "scrollOffset"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.selected());
		assertEquals(0, Phone.get(QlinesCanvas.class, "scrollOffset"));
		// Seven downs from entry 0 reach entry 7, which again needs offset 1.
		for (int i = 0; i < 7; i++)
			Phone.press(Phone.DOWN);
		assertEquals(7, Phone.selected());
		assertEquals(1, Phone.get(QlinesCanvas.class, "scrollOffset"));
		// Six ups reach entry 1 without scrolling, as it is still in view; one more up brings
		// entry 0 back and the offset to 0.
		for (int i = 0; i < 6; i++)
			Phone.press(Phone.UP);
		assertEquals(1, Phone.selected());
		Phone.press(Phone.UP);
		assertEquals(0, Phone.selected());
		assertEquals(0, Phone.get(QlinesCanvas.class, "scrollOffset"));

		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the exit screen", () -> Phone.scene() == 7);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
		// Level 0 and a rebuilt menu give the later tests the short list again.
		QlinesCanvas.level = 0;
		QlinesCanvas.changeScene(0);
	}

	@Test
	public void optionsSwitchAndSaveSoundVibrationAndLanguage() throws Exception
	{
		Phone.choose(3);
		Phone.waitFor("the options", () -> Phone.scene() == 6);
		// Id -2 is the sound label and its state, joined by the -1 byte that text() shows as a
		// space.
		assertEquals("Sound on", text(-2));
		Phone.press(Phone.FIRE);
		assertFalse(Settings.soundOn);
		assertEquals("Sound off", text(-2));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(Settings.vibrationOn);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// The second entry of the language list selects language 1, whose text 9 reads "Menü".
		Phone.waitFor("the language list", () -> Phone.scene() == 10);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
		assertEquals("Menü", text(9));

		// The options record holds sound, vibration, then the language as a byte.
		DataInputStream saved = record("qlines.save.opt");
		assertFalse(saved.readBoolean());
		assertFalse(saved.readBoolean());
		assertEquals(1, saved.readByte());

		// the switches come back from the record at the next start
		Settings.soundOn = Settings.vibrationOn = true;
		Text.language = 0;
		Phone.restart();
		assertEquals(0, Phone.scene());
		assertFalse(Settings.soundOn);
		assertFalse(Settings.vibrationOn);
		assertEquals(1, Text.language);

		// Switching both back and picking the first language restores the defaults that the later
		// tests expect.
		Phone.choose(3);
		Phone.waitFor("the options", () -> Phone.scene() == 6);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the language list", () -> Phone.scene() == 10);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
		assertTrue(Settings.soundOn);
		assertEquals(0, Text.language);
	}

	@Test
	public void helpAndAboutScrollWithinTheirTextAndGoBack() throws Exception
	{
		Phone.choose(5);
		Phone.waitFor("help", () -> Phone.scene() == 2);
		// lineBreaks holds a start and an end for each line, so half its length is the line count;
		// one down per array element is more than enough to reach the end.
		short[] lines = (short[]) Phone.get(QlinesCanvas.class, "lineBreaks");
		assertTrue("help is longer than a screen", lines.length / 2 > 12);
		for (int i = 0; i < lines.length; i++)
			Phone.press(Phone.DOWN);
		int last = QlinesCanvas.textPosition;
		assertTrue(last > 0);
		// At the last position, down changes nothing, as drawWrapped clamps the position to count
		// - visible.
		Phone.press(Phone.DOWN);
		assertEquals(last, QlinesCanvas.textPosition);
		Phone.press(Phone.UP);
		// The position changes only when the next frame draws the text, so the test waits for it.
		Phone.waitFor("one line up", () -> QlinesCanvas.textPosition == last - 1);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);

		// the short about text is shown from its start
		Phone.choose(4);
		Phone.waitFor("about", () -> Phone.scene() == 1);
		// About is shorter than its rect, so count - visible is below zero and the clamp holds the
		// position at 0.
		Phone.waitFor("the about text from its start", () -> QlinesCanvas.textPosition == 0);
		Phone.press(Phone.UP);
		assertEquals(0, QlinesCanvas.textPosition);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
	}

	@Test
	public void soundFollowsTheSwitch() throws Exception
	{
		assertTrue(Settings.soundOn);
		QlinesCanvas.changeScene(0);
		// Entering the main menu starts the menu music, players[0]; help stops it, and going back
		// starts it again.
		assertSame(Sound.players[0], Sound.playing);
		Phone.choose(5);
		Phone.waitFor("help", () -> Phone.scene() == 2);
		assertNull(Sound.playing);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
		assertSame(Sound.players[0], Sound.playing);

		Phone.choose(3);
		Phone.waitFor("the options", () -> Phone.scene() == 6);
		// Fire on the first option turns sound off, so the main menu starts no music and play does
		// nothing.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the main menu", () -> Phone.scene() == 0);
		assertNull(Sound.playing);
		Sound.play(2);
		assertNull(Sound.playing);
		// Sound is turned back on by hand for the tests that follow.
		Settings.soundOn = true;
	}

	private static String text(int id) throws Exception
	{
		// The -1 joining byte is not valid UTF-8, so it decodes to U+FFFD, which is turned into a
		// space here.
		return new String(Text.getString(id, Text.language), "UTF-8").replace((char) 0xFFFD, ' ');
	}

	private static DataInputStream record(String name) throws Exception
	{
		// The store is opened with create off, so this throws if the game never saved the record.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] b = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(b));
	}
}
