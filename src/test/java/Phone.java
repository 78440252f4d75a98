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
	/**
	 * Key codes as passed to the canvas's keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Check
	{
		boolean ok() throws Exception;
	}

	static void start(String jad)
	{
		// The record store is in memory, so a plain start begins with no saved data. The screen is
		// 352 by 416.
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
		// The record store is taken before start replaces the emulator's, and handed back
		// afterwards, so records survive the restart.
		start("game.jad");
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		// A restart shows the trademark before any menu.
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
		// Each wait allows ten seconds, and a timeout fails the test, naming the scene it was on.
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
		// The game clears its pressed flag when it takes a key. Releasing only after every flag is
		// clear keeps a press from being missed.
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
		// itemList holds pairs, with the text id first.
		int[] items = (int[]) get(QlinesCanvas.class, "itemList");
		int index = 0;
		while (items[index * 2] != textId)
			index++;
		// The cursor only moves down, relying on the menu to wrap to reach entries above.
		while (selected() != index)
			press(DOWN);
		press(FIRE);
	}

	/**
	 * Plants a grid with no group, in which shifting the top row right forms a group of three
	 * special cells, shifts it, and waits until the grid has settled or the game has ended.
	 */
	static void formGroup() throws Exception
	{
		Cell[][] grid = new Cell[10][10];
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				grid[x][y] = new Cell((short) (1 + (x + y) % 3), false);
		// Three banner cells of kind 4 that form no group until the top row shifts.
		grid[0][0] = new Cell((short) 4, true);
		grid[1][1] = new Cell((short) 4, true);
		grid[1][2] = new Cell((short) 4, true);
		PuzzleGame.grid = grid;
		// The key is held until the game leaves state 0, so the shift is known to have started.
		hold(RIGHT, () -> state() != 0);
		// This group may end the game, so leaving the game scenes also ends the wait.
		waitFor("the group removed and the grid settled", () -> state() == 0 || scene() != 8 && scene() != 9);
	}

	/** No cell is marked, and none is part of a line, square or corner. */
	static boolean settled() throws Exception
	{
		for (short x = 0; x < 10; x++)
			for (short y = 0; y < 10; y++)
				if (PuzzleGame.grid[x][y].marked
						|| (Boolean) call(PuzzleGame.class, "isInLine", new Class<?>[] {short.class, short.class}, x, y))
					return false;
		return true;
	}

	static int state() throws Exception
	{
		return (Short) get(PuzzleGame.class, game(), "state");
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
		// This reads the MIDlet class's own field, which is set when it ends.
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
		// A Class means a static call; any other object means an instance call.
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		Method m = c.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(o instanceof Class ? null : o, args);
	}
}
