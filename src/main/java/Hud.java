import javax.microedition.lcdui.Graphics;

/**
 * The animated overlay drawn last in each game frame.
 */
public final class Hud
{
	private static final int HUD_SPRITE = 60;
	private static int frame;

	public static void reset()
	{
		frame = 0;
	}

	public static void tick()
	{
		// frame is never wrapped here, because drawFrame takes it modulo the sprite's frame count.
		frame++;
	}

	public static void draw(Graphics g)
	{
		Sprites.drawSprite(g, HUD_SPRITE, 0, 0, frame, false, null);
	}
}
