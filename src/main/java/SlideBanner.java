/*
 * Animates one banner sprite in phases driven by draw calls. It waits until startSlide, then drops
 * 6 pixels per frame to y 184. It then slides 5 pixels per frame off whichever side x is nearer,
 * and finally turns inactive, adds one to PuzzleGame.moveCount and plays sound 3.
 */
import javax.microedition.lcdui.Graphics;

public final class SlideBanner
{	    
    private int x, y;
    private short phase;
    /**
     * Filled once when the class initialises, so it holds the screen size at that moment.
     */
    private static final int rect[] = {0, 0, QlinesCanvas.screenWidth, QlinesCanvas.screenHeight};
    public boolean active;
    // animation frame captured when the slide down ends
    private int frameOffset;
    
    public SlideBanner(int x, int y)
    {
        this.x = x;
        this.y = y;
        phase = 0;
        this.active = true;
        
        this.frameOffset = 0;
    }

    public final void startSlide()
    {
    	phase = 1;
    }
    
    public final void draw(Graphics g)
    {
    	if (!active)
    		return;

    	switch (phase)
    	{
    		case 0:// waiting
    			Sprites.draw(g, 16, x, y, 0, 1, false, rect);
    			break;
    		
    		case 1: // slide down
    			Sprites.draw(g, 17, x, y, 0, 1, false, rect);
    			y+=6;
    			if (y >= (190-6))
    			{
    				y = (190-6);
    				phase++;
    			}
    			// save
    			this.frameOffset = Sprites.animFrame;
    			break;
    			
    		case 2:// slide out sideways
    			if (x < QlinesCanvas.screenWidth / 2)
    			{
					// The leftward slide passes true where the rightward one passes false.
					Sprites.draw(g, 18, x, y, frameOffset, 1, true, rect);
					x-=5;
					
					if (x < -4)
					{
						active = false;
	    				PuzzleGame.moveCount++;
	    				Sound.play(3);
					}
					return;
    			}
    				
    			Sprites.draw(g, 18, x, y, frameOffset, 1, false, rect);
				x+=5;
				
				if (x > QlinesCanvas.screenWidth + 4)
				{
					active = false;
    				PuzzleGame.moveCount++;
    				Sound.play(3);
				}
	    		break;
    		
    		default:
    			Sprites.draw(g, 17, x, y, 0, 1, false, rect);
    			break;
    	}
    }
}
