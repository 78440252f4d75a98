import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. ins is the running instance that QlinesCanvas reaches for properties, platform
 * requests, resources and quitting.
 */
public class Mid extends MIDlet
{
	public static Mid ins;
	private PuzzleGame game;

	/**
	 * startApp runs again after a pause, so the game is only created the first time.
	 */
	protected void startApp()
	{
		// This is set before the game is created, since QlinesCanvas and Sound's constructor reach
		// the MIDlet through ins.
		ins = this;
		if (game == null)
		{
			game = new PuzzleGame();
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
