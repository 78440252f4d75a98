/**
 * The switches of the options menu. QlinesCanvas saves them in "qlines.save.opt" and loads them back.
 */
public class Settings
{
	/**
	 * Both switches start on, and a loaded options record replaces them.
	 */
	public static boolean soundOn = true;
	public static boolean vibrationOn = true;
}
