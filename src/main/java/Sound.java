import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and effects: 0 menu music, 1 won, 2 a group removed, 3 a banner gone, 4 lost. They play
 * only while Settings.soundOn. play and stop may be called before the players exist.
 */
public final class Sound
{
	static Player[] players;
	static Player playing;

	public Sound()
	{
		players = new Player[5];
		for (int i = 0; i < players.length; i++)
		{
			try
			{
				// A player that fails to load stays null. Playing it later throws inside play's
				// try, and the error is only logged.
				players[i] = Manager.createPlayer(Mid.ins.getClass().getResourceAsStream("/s" + i + ".mid"), "audio/midi");
				players[i].prefetch();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void play(int id)
	{
		// Stopping first keeps at most one player sounding, and it also silences music when sound
		// has just been switched off.
		stop();
		if (Settings.soundOn && players != null)
		{
			try
			{
				players[id].start();
				playing = players[id];
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void stop()
	{
		if (playing != null)
		{
			try
			{
				playing.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			playing = null;
		}
	}
}
