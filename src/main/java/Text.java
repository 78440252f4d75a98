import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's texts in every language, and their drawing in the phone font that "f" names. A text is
 * UTF-8 bytes; the byte -1 joins two texts: it breaks the line in wrapped text and shows as a gap on
 * one line.
 */
public final class Text
{
	/**
	 * This is the index into texts, so it must stay below languageCount().
	 */
	public static int language = 0;

	// ids of a language's own name, the option switch labels and their states
	private static final int NAME = 0;
	private static final int SOUND = 15;
	private static final int VIBRATION = 16;
	private static final int ON = 29;
	private static final int OFF = 30;

	private static Font font = Font.getDefaultFont();
	// texts[language][id]
	private static byte[][][] texts;

	/**
	 * The font file holds face, style and size, as numbered in Font.
	 */
	public static void loadFont(String name)
	{
		try
		{
			int[] f = QlinesCanvas.readNumbers("/" + name + ".txt");
			font = Font.getFont(f[0], f[1], f[2]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each line of the texts file is an id, then its text in each language, separated by tabs.
	 */
	public static void loadTexts(String name)
	{
		try
		{
			String all = new String(QlinesCanvas.readResource("/" + name + ".txt"), "UTF-8");
			Vector lines = new Vector();
			int maxId = 0;
			for (int start = 0, end; start < all.length(); start = end + 1)
			{
				end = all.indexOf('\n', start);
				if (end < 0)
				{
					end = all.length();
				}
				String line = all.substring(start, end).trim();
				if (line.length() > 0)
				{
					lines.addElement(line);
					// The id is the text before the first tab. A non-empty line without a tab
					// throws here, which ends the load with texts unset and is only logged.
					maxId = Math.max(maxId, Integer.parseInt(line.substring(0, line.indexOf('\t'))));
				}
			}
			// one tab before each language's text
			String first = (String) lines.elementAt(0);
			// Only the first line sets the language count, so every line needs that many tabs.
			int languages = 0;
			for (int i = first.indexOf('\t'); i >= 0; i = first.indexOf('\t', i + 1))
			{
				languages++;
			}
			// Ids the file does not list stay null in every language.
			texts = new byte[languages][maxId + 1][];
			for (int l = 0; l < lines.size(); l++)
			{
				String line = (String) lines.elementAt(l);
				int tab = line.indexOf('\t');
				int id = Integer.parseInt(line.substring(0, tab));
				for (int lang = 0; lang < texts.length; lang++)
				{
					int next = line.indexOf('\t', tab + 1);
					// The last language's text runs to the end of the line.
					if (next < 0)
					{
						next = line.length();
					}
					texts[lang][id] = line.substring(tab + 1, next).getBytes("UTF-8");
					tab = next;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static int languageCount()
	{
		return texts.length;
	}

	/**
	 * Ids below zero: -2 and -3 are the sound and vibration switches with their state, -10-n is the
	 * name of language n.
	 */
	public static byte[] getString(int id, int language)
	{
		if (id <= -10)
		{
			// Id -10 is language 0's name and -11 is language 1's. Each name comes from its own
			// language's column, not from the current language.
			return texts[-10 - id][NAME];
		}
		if (id == -2)
		{
			// The -1 separator shows the label and its state with a gap on one line, as in "Sound
			// on".
			return concat(texts[language][SOUND], texts[language][Settings.soundOn ? ON : OFF], (byte) -1);
		}
		if (id == -3)
		{
			return concat(texts[language][VIBRATION], texts[language][Settings.vibrationOn ? ON : OFF], (byte) -1);
		}
		return texts[language][id];
	}

	public static byte[] fromString(String s)
	{
		// This uses the platform's default encoding, whereas the loaded texts are UTF-8.
		return s.getBytes();
	}

	public static byte[] concat(byte[] a, byte[] b, byte separator)
	{
		// One byte more than both parts, for the separator. For example, 3 and 2 bytes give 6,
		// with the separator at index 3.
		byte[] result = new byte[a.length + 1 + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		result[a.length] = separator;
		System.arraycopy(b, 0, result, a.length + 1, b.length);
		return result;
	}

	public static void drawText(Graphics g, int id, int x, int y, int anchor)
	{
		byte[] b = getString(id, language);
		drawBytes(g, b, 0, b.length, x, y, anchor);
	}

	/**
	 * Places the text itself, so any mix of anchors works: HCENTER centres it on x whatever else is
	 * set, and with neither TOP nor BOTTOM it is centred on y. It is then kept inside the clip and
	 * the screen.
	 */
	public static void drawBytes(Graphics g, byte[] b, int offset, int length, int x, int y, int anchor)
	{
		String s = decode(b, offset, length);
		int w = font.stringWidth(s);
		int h = font.getHeight();
		if ((anchor & Graphics.HCENTER) != 0)
		{
			// HCENTER is tested first, so it wins over RIGHT when both are set.
			x -= w / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= w;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		else if ((anchor & Graphics.TOP) == 0)
		{
			y -= h / 2;
		}
		int right = Math.min(g.getClipX() + g.getClipWidth(), QlinesCanvas.screenWidth);
		int bottom = Math.min(g.getClipY() + g.getClipHeight(), QlinesCanvas.screenHeight);
		// The left and top edges are applied last. Text wider than the room therefore starts at
		// the clip's left edge and runs off the right.
		x = Math.max(g.getClipX(), Math.min(x, right - w));
		y = Math.max(g.getClipY(), Math.min(y, bottom - h));
		g.setFont(font);
		// a dark shadow keeps the text readable on light and dark backgrounds
		g.setColor(0);
		g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns the lines as pairs of start and end offsets. A line ends at the byte -1 or before the
	 * first word that would make it wider than width.
	 */
	public static short[] wrapLines(byte[] b, int offset, int length, int width)
	{
		Vector lines = new Vector();
		int end = offset + length;
		int start = offset;
		while (start < end)
		{
			int lineEnd = start;
			int i = start;
			while (i < end && b[i] != -1)
			{
				int wordEnd = i;
				while (wordEnd < end && b[wordEnd] != ' ' && b[wordEnd] != -1)
				{
					wordEnd++;
				}
				// The width is measured from the line start, so it includes the spaces between
				// words. A line's first word is always taken, however wide, so every pass moves
				// start on.
				if (lineEnd > start && font.stringWidth(decode(b, start, wordEnd - start)) > width)
				{
					break;
				}
				lineEnd = wordEnd;
				i = wordEnd;
				while (i < end && b[i] == ' ')
				{
					i++;
				}
			}
			lines.addElement(new Integer(start));
			lines.addElement(new Integer(lineEnd));
			// Stepping past a -1 ends only this line. Two -1 bytes in a row give an empty line.
			start = (i < end && b[i] == -1) ? i + 1 : i;
		}
		// Offsets are kept as shorts, so they only reach 32767.
		short[] result = new short[lines.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = ((Integer) lines.elementAt(i)).shortValue();
		}
		return result;
	}

	/**
	 * Draws the lines from the scroll position on, inside rect {x, y, w, h}. The up and down keys
	 * scroll it a line a press; the position returned stays within the text.
	 */
	public static int drawWrapped(Graphics g, byte[] b, short[] lines, int position, int[] rect, int anchor)
	{
		int h = font.getHeight();
		int visible = rect[3] / h;
		int count = lines.length / 2;
		// Clearing the flag makes each press count once.
		if (QlinesCanvas.keysPressed[QlinesCanvas.keyUp])
		{
			QlinesCanvas.keysPressed[QlinesCanvas.keyUp] = false;
			position--;
		}
		if (QlinesCanvas.keysPressed[QlinesCanvas.keyDown])
		{
			QlinesCanvas.keysPressed[QlinesCanvas.keyDown] = false;
			position++;
		}
		// For example, 20 lines with 12 visible keep position in 0..8. Text shorter than the rect
		// gives a negative upper bound, and max turns it into 0.
		position = Math.max(0, Math.min(position, count - visible));
		int x = rect[0];
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x += rect[2] / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x += rect[2];
		}
		// This sets rather than narrows the clip, and the clip is still set after the call.
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		for (int i = position; i < count && i < position + visible; i++)
		{
			drawBytes(g, b, lines[2 * i], lines[2 * i + 1] - lines[2 * i], x, rect[1] + (i - position) * h, anchor | Graphics.TOP);
		}
		return position;
	}

	private static String decode(byte[] b, int offset, int length)
	{
		StringBuffer s = new StringBuffer();
		int start = offset;
		// The loop runs one past the end so the last piece is flushed. Each -1 becomes a single
		// space.
		for (int i = offset; i <= offset + length; i++)
		{
			if (i == offset + length || b[i] == -1)
			{
				try
				{
					s.append(new String(b, start, i - start, "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				if (i < offset + length)
				{
					s.append(' ');
				}
				start = i + 1;
			}
		}
		return s.toString();
	}
}
