import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs the game in MicroEmulator's Headless phone, in this JVM, and presses keys
 * through the canvas.
 */
public class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Check
	{
		boolean ok() throws Exception;
	}

	static void start(String jad)
	{
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "352", "416",
				"--propertiesjad", jad, "Mid"});
	}

	/** Starts with game.jad and waits for the first menu: the language list on a first run. */
	static void start() throws Exception
	{
		start("game.jad");
		waitFor("the first menu after loading", () -> scene() == 10 || scene() == 3);
	}

	/** A second start of the game on the same phone: its record stores stay. */
	static void restart() throws Exception
	{
		RecordStoreManager store = MIDletBridge.getRecordStoreManager();
		start("game.jad");
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		waitFor("the trademark", () -> scene() == 5);
		waitFor("the first menu after loading", () -> scene() == 0 || scene() == 3 || scene() == 10);
	}

	/** From a first start: English, sound on, the main menu. */
	static void toMainMenu() throws Exception
	{
		start();
		press(FIRE);
		waitFor("the sound question", () -> scene() == 3);
		press(SOFT_LEFT);
		waitFor("the main menu", () -> scene() == 0);
	}

	static void waitFor(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok())
		{
			assertTrue("timed out waiting for " + what + " (scene " + scene() + ")", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Presses a key and holds it until the game has taken it. */
	static void press(int key) throws Exception
	{
		key(key, true);
		waitFor("key " + key + " to be taken", () -> {
			for (boolean pressed : QlinesCanvas.keysPressed)
				if (pressed)
					return false;
			return true;
		});
		key(key, false);
	}

	/** Presses a key, holds it until the check holds, then lets it go. */
	static void hold(int key, Check check) throws Exception
	{
		key(key, true);
		waitFor("key " + key + " to act", check);
		key(key, false);
	}

	static void key(int key, boolean down) throws Exception
	{
		if (down)
			QlinesCanvas.instance.keyPressed(key);
		else
			QlinesCanvas.instance.keyReleased(key);
	}

	/** Moves the menu cursor to the entry with that text id and selects it. */
	static void choose(int textId) throws Exception
	{
		int[] items = (int[]) get(QlinesCanvas.class, "itemList");
		int index = 0;
		while (items[index * 2] != textId)
			index++;
		while (selected() != index)
			press(DOWN);
		press(FIRE);
	}

	static int scene() throws Exception
	{
		return (Integer) get(QlinesCanvas.class, "currentScene");
	}

	static int selected() throws Exception
	{
		return (Integer) get(QlinesCanvas.class, "selectedIndex");
	}

	static PuzzleGame game()
	{
		return (PuzzleGame) QlinesCanvas.instance;
	}

	static boolean destroyed() throws Exception
	{
		return (Boolean) get(MIDlet.class, Mid.ins, "destroyed");
	}

	static Object get(Class<?> c, String name) throws Exception
	{
		return get(c, null, name);
	}

	static Object get(Class<?> c, Object o, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Class<?> c, Object o, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception
	{
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		Method m = c.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(o instanceof Class ? null : o, args);
	}
}
