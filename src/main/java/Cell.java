import javax.microedition.lcdui.Graphics;

/**
 * One square of the grid. Its sprite is CELL_SPRITE + kind; a special cell carries the banner mark
 * on top, and a removed cell shrinks through the frames of SHRINK_SPRITE + kind.
 */
public final class Cell
{
	private static final int CELL_SPRITE = 20;
	private static final int BANNER_MARK_SPRITE = 39;
	private static final int SHRINK_SPRITE = 40;
	private static final int SHRINK_FRAMES = 5;

	/**
	 * kind picks both sprites and is what matches compares. Nothing checks its range, so
	 * CELL_SPRITE + kind and SHRINK_SPRITE + kind must stay inside the sprite table.
	 */
	public short kind;
	public boolean marked;
	public boolean showBanner;
	/**
	 * The rows this cell still has to fall. copyFrom lowers it by one for each row the cell moves
	 * down.
	 */
	public short fall;

	public Cell(short kind, boolean showBanner)
	{
		this.kind = kind;
		this.showBanner = showBanner;
	}

	public boolean matches(short kind)
	{
		return this.kind == kind;
	}

	/**
	 * Draws within the clip that the caller has set.
	 */
	public void draw(Graphics g, int x, int y)
	{
		Sprites.drawSprite(g, CELL_SPRITE + kind, x, y, false, null);
		if (showBanner)
		{
			Sprites.drawSprite(g, BANNER_MARK_SPRITE, x, y, false, null);
		}
	}

	/**
	 * Draws the shrink frame for the shared animation frame. Returns false once the frames are
	 * done, so the removal state can go on.
	 */
	public boolean animate(Graphics g, int x, int y)
	{
		// animFrame is shared, so every removed cell shows the same frame. From frame 5 on,
		// nothing is drawn and the removal can go on.
		if (Sprites.animFrame >= SHRINK_FRAMES)
		{
			return false;
		}
		Sprites.drawSprite(g, SHRINK_SPRITE + kind, x, y, Sprites.animFrame, false, null);
		return true;
	}

	/**
	 * The gravity step: this cell takes the other's place, which is one row further down, so it
	 * has one row less to fall.
	 */
	public void copyFrom(Cell other)
	{
		kind = other.kind;
		showBanner = other.showBanner;
		marked = other.marked;
		fall = (short) (other.fall - 1);
	}
}
