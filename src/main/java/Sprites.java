import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite sheet: one image, and a table of each sprite's place in it. Each row of the table is
 * id, x, y, width, height and number of frames; the frames lie side by side from x.
 */
public final class Sprites
{
	// the shared animation frame, advanced by the game
	public static int animFrame = 0;

	private static Image sheet;
	// table[id] = {x, y, width, height, frames}
	private static int[][] table;

	public static void load(String name) throws IOException
	{
		sheet = Image.createImage("/" + name + ".png");
		int[] rows = QlinesCanvas.readNumbers("/" + name + ".txt");
		int maxId = 0;
		// The numbers must come in rows of six: id, x, y, width, height, frames.
		for (int i = 0; i < rows.length; i += 6)
		{
			maxId = Math.max(maxId, rows[i]);
		}
		// The table is sized by the largest id, so ids may have gaps. An id without a row is left
		// null.
		table = new int[maxId + 1][];
		for (int i = 0; i < rows.length; i += 6)
		{
			table[rows[i]] = new int[] {rows[i + 1], rows[i + 2], rows[i + 3], rows[i + 4], rows[i + 5]};
		}
	}

	public static void drawSprite(Graphics g, int id, int x, int y, boolean mirror, int[] viewport)
	{
		drawSprite(g, id, x, y, 0, mirror, viewport);
	}

	public static void drawSprite(Graphics g, int id, int x, int y, int frame, boolean mirror, int[] viewport)
	{
		drawFrame(g, id, x, y, frame, Graphics.TOP | Graphics.LEFT, mirror, viewport);
	}

	public static void drawSprite(Graphics g, int id, int x, int y, int anchor, int[] viewport, boolean mirror)
	{
		drawFrame(g, id, x, y, 0, anchor, mirror, viewport);
	}

	/**
	 * The animated form: the frame counts from startFrame on, one frame every n animation frames.
	 */
	public static void draw(Graphics g, int id, int x, int y, int startFrame, int n, boolean mirror, int[] rect)
	{
		// For example, animFrame 17, startFrame 5 and n 4 give frame (17 - 5) / 4 = 3. n must not
		// be zero.
		drawFrame(g, id, x, y, (animFrame - startFrame) / n, Graphics.TOP | Graphics.LEFT, mirror, rect);
	}

	/**
	 * A frame past the last wraps. The viewport {x, y, width, height}, where given, narrows the
	 * clip for this sprite alone.
	 */
	private static void drawFrame(Graphics g, int id, int x, int y, int frame, int anchor, boolean mirror, int[] viewport)
	{
		int[] s = table[id];
		// Java's % keeps the sign, so a frame before startFrame gives a negative remainder. Adding
		// the count brings it back, so -1 with 5 frames becomes 4.
		frame %= s[4];
		if (frame < 0)
		{
			frame += s[4];
		}
		// The clip is saved first, because clipRect can only narrow it.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		if (viewport != null)
		{
			g.clipRect(viewport[0], viewport[1], viewport[2], viewport[3]);
		}
		g.drawRegion(sheet, s[0] + frame * s[2], s[1], s[2], s[3], mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
		// The saved clip is put back whether or not a viewport narrowed it, so the caller's clip
		// holds for the next draw.
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
