/*
 * Runs a full-screen MIDP canvas as a scene machine. The constructor starts a thread that calls
 * repaint about every 20 ms. Each paint first advances the current scene from the key flags
 * (updateScene), then draws it into a fixed 176x208 back buffer, which is then copied 2x onto the
 * screen. Scenes are rows of sceneTable and menus read pairs from optionTable. changeScene is the
 * one place that switches rows, plays music, saves options and sets level, gameMode, difficulty
 * and pendingArg. Subclasses hook in through onStep while loading, through onSceneEvent and
 * paintScene for type -3 scenes, and through onHide and onReady.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class QlinesCanvas extends Canvas implements Runnable 
{
	// hooks for subclasses
	public void onStep(int id) {}
	/**
	 * By default it only sets needsRefresh, so a later change into a type -3 scene other than 8
	 * calls onReady.
	 */
	public void onSceneEvent(int id) 
	{ 
		markDirty();
	}

	/**
	 * Held-key flags indexed by keyUp..keySoftRight. keyPressed sets them and keyReleased clears
	 * them. updateScene clears each one it acts on, so a held key acts once, and changeScene
	 * clears all seven on every switch.
	 */
	public static boolean[] keysPressed = new boolean[7];
	
	public void markDirty()
	{
		needsRefresh = true;
	}
	
	public void onHide() {}
	public void onReady() {}
	
	// array indices for keysPressed[]
	public static int keyUp = 0;
	public static int keyDown = 1;
	public static int keyLeft = 2;
	public static int keyRight = 3;
	public static int keyFire = 4;
	public static int keySoftLeft = 5;
	public static int keySoftRight = 6;
	
	// splashscreen timer
	private static long SPLASH_DELAY_MS = 3000;
	/**
	 * Time the current logo was shown. Entering the logo scene resets it to 0, so the first logo
	 * loads on the first frame.
	 */
	private static long lastFrameTime = 0;
	
	private static boolean needsRefresh = false;
	
	public static QlinesCanvas instance;
	
	private boolean running;
	public static int screenWidth, screenHeight;
	
	/**
	 * All scene drawing goes into this 176x208 image, and paint shows it at twice the size, which
	 * is why the logo scene halves screenWidth and screenHeight.
	 */
	private static Image backBuffer = Image.createImage(176, 208);
	private static Graphics backGraphics = backBuffer.getGraphics();
	private static final int[] pixelBuffer = new int[(176 * 208)];
	/**
	 * The 2x copy: 352 by 416 ints, four for each back-buffer pixel.
	 */
	private static final int[] scaledBuffer = new int[(176 * 2) * (208 * 2)];
	
	protected static short cheatIndex = 0;
	/**
	 * Compared with raw key codes in keyPressed; MIDP number-key codes equal the character codes
	 * of the digits, so '0' matches KEY_NUM0.
	 */
	protected static int[] cheatCode = {
		'0', '0', '4', '8', '6', '1', '3'
	};
	
	/**
	 * Publishes itself in instance before starting the thread, because the static scene code
	 * reaches the hooks and getWidth through instance.
	 */
	public QlinesCanvas()
	{
		instance = this;
		setFullScreenMode(true);
		new Thread(this).start();
	}

	private static int currentScene = 0;
	private static Image overlayImage;
	
	// scene rows: type, title text, left softkey text, right softkey text, -,
	// back scene, select scene, body text id (type 2) or option table index (type 0)
	private static short sceneTable[][] = new short[][] {
		{0, 9, 23, 7, -1,7,-1,-1, 0},
		{2, 4, -1, 9, -1, 0, -1, 26},
		{2, 5, -1, 9, -1, 0, -1, 27},
		{2, 11, 21, 22, 0, 0, -1, 28},
		{-1,-1,-1,-1, -1,-1,-1,-1},
		{-2, -1, -1,-1, -1,-1,-1,-1}, //trademark
		{0, 3, 23, 10, -1,0,-1,-1,2},
		{2, 7, 21, 22, -1,0,-1,7},
		{-3, -1, -1,-1, -1,-1,-1},
		{-3, -1, -1,-1, -1,-1,-1},
		{0, 14, 23, -1, -1,-1,-1,-1,-1},
		{0, 33, 23, 24, -1,0,0,-1,3},
		{0, 13, 23, 24, -1,11,11,-1,4},
		{2, 43,21, 9, -1, 0,18,37},
		{2, 44,21, 22, -1, 0,18,38},
		{2, 9,21, 22, -1, 9,0,39},
		{2,40,21,22,-1, 15,9,37},
		{2, 41,21,22,-1, 0,18,42},
		{2, 1,21,9,-1,0,8,46},
		{2, 45, 9,-1,-1,-1,0,43},
		{2, 45, 9,-1,-1,-1,0,44},
	};
	
	// menu entries as pairs of {text id, target scene}
	private static int[][] optionTable = new int[][] {
		{41, 18,
		 2, 11,
		 3, 6,
		 5, 2, 4, 1,
		 7,7,},
		// shown once a game has been started
		{8, 18, 41, 18,
		2, 11,
		3, 6,
		5, 2, 4, 1,
		 7,7,},
		{-2,-1, -3,-1, 14,-1},
		{34,12, 35,12, 36,8,},
		{18, 8, 19, 8, 20, 8}, 
	};
	
	/**
	 * selectedIndex is an absolute item index, scrollOffset is the first visible item and
	 * visibleCount is how many rows fit. The logo and loading scenes reuse selectedIndex as their
	 * step counter.
	 */
	private static int visibleCount = 0;
	private static int itemCount = 0;
	private static int selectedIndex = 0;
	private static int scrollOffset = 0;
	private static int[] itemList;
	private static int listTopY = 0;
	private static int titleText = 0;
	private static int leftSoftKeyText = 0;
	private static int rightSoftKeyText = 0;
	// textwidget
	private static short[] lineBreaks;
	private static byte[] textBytes;
	// scroll position of the text widget, returned by each draw call
	public static int textPosition;
	private static int rowHeight = 20;
	// for level progress
	private static int progressMax = 0;
	protected static short gameMode;
	protected static short difficulty;
	/**
	 * Passed to onSceneEvent when scene 8 is entered. It holds the level to start, 10 for the
	 * endgame, or -42 after leaving the mode menu.
	 */
	private static int pendingArg = -42;// no argument
	// two goal values per level, shown before the level starts
	private static final int levelLimits[][] = new int[][] {
		{5, 75}, {10, 150}, {15, 150}, {15, 120}, {20, 180}, {20, 150}, {25, 220}, {30, 270}, {35, 300}, {40, 350}
		};
	public static int level = 0;
	public static long bestScore = 0;
	/**
	 * Picks the main-menu tables once, enters the logo scene, then repaints in a loop that has no
	 * exit.
	 */
	public void run()
	{
		
		String val = Mid.ins.getAppProperty("MoreGamesOn");
        boolean isMoreGamesOn = true;
        
        if (val == null)
        	isMoreGamesOn = false;
        
        else if (!val.equals("true"))
        	isMoreGamesOn = false;
        
   		// Only the exact value "true" adds the pair {6, 21} to both main menus, and target 21
   		// makes changeScene open a site and quit.
   		if (isMoreGamesOn)
   		{optionTable = new int[][] 
   		{{41, 18, 2, 11, 3, 6, 		5, 2, 4, 1, 6, 21, 7,7},// with more games
   		 {8, 18, 41, 18, 2, 11, 3, 6, 5, 2, 4, 1,6, 21,7,7},
   		 {-2,-1, -3,-1, 14,-1},
   		 {34,12, 35,12, 36,8,},
   		 {18, 8, 19, 8, 20, 8},
   		 };
   		}
   		else
   		{optionTable = new int[][] 
   	    		{{41, 18, 2, 11, 3, 6, 5, 2, 4, 1, 7,7},
   	    		 {8, 18, 41, 18, 2, 11, 3, 6, 5, 2, 4, 1,7,7},
   	    		 {-2,-1, -3,-1, 14,-1},
   	    		 {34,12, 35,12, 36,8,}, 
   	    		 {18, 8, 19, 8, 20, 8},
   	    		 };
   		}	
		
		// wait before loading resources
		try{Thread.sleep(100L);}
		catch(Exception e){}
	
		// runloop
		screenWidth = this.getWidth ();
		screenHeight = this.getHeight ();
		// running is set only after this, so earlier paints skip scene drawing and just scale the
		// empty buffer.
		changeScene(5);		
		running = true;
		
		while (true)
		{			
			// draw to backBuffer
			repaint();
			
			// sleep thread
			try {Thread.sleep(20L);}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Uses the same mapping as keyPressed: keys 2, 8, 4, 6 and 5, or codes -1 to -5, for up, down,
	 * left, right and fire, and -6 and -7 for the left and right soft keys.
	 */
	protected void keyReleased(int keyCode)
	{
		if (keyCode == Canvas.KEY_NUM6)
		{
			keysPressed[keyRight] = false;
		}
		else if (keyCode == -4)
		{
			keysPressed[keyRight] = false;
		}
		
		else if (keyCode == Canvas.KEY_NUM4)
		{
			keysPressed[keyLeft] = false;
		}
		else if (keyCode == -3)
		{
			keysPressed[keyLeft] = false;
		}
		
		else if (keyCode == Canvas.KEY_NUM2)
		{
			keysPressed[keyUp] = false;
		}
		else if (keyCode == -1)
		{
			keysPressed[keyUp] = false;
		}
		
		else if (keyCode == Canvas.KEY_NUM8)
		{
			keysPressed[keyDown] = false;
		}
		else if (keyCode == -2)
		{
			keysPressed[keyDown] = false;
		}
		
		else if (keyCode == Canvas.KEY_NUM5)
		{
			keysPressed[keyFire] = false;
		}
		else if (keyCode == -5)
		{
			keysPressed[keyFire] = false;
		}
		
		else if (keyCode == -6)
		{
			keysPressed[keySoftLeft] = false;
		}
		
		else if (keyCode == -7)
		{
			keysPressed[keySoftRight] = false;
		}
	}
	
	protected void keyPressed(int keyCode)
	{
		if (keyCode == Canvas.KEY_NUM6)
		{
			keysPressed[keyRight] = true;
		}
		else if (keyCode == -4)
		{
			keysPressed[keyRight] = true;
		}
		
		else if (keyCode == Canvas.KEY_NUM4)
		{
			keysPressed[keyLeft] = true;
		}
		else if (keyCode == -3)
		{
			keysPressed[keyLeft] = true;
		}
		
		else if (keyCode == Canvas.KEY_NUM2)
		{
			keysPressed[keyUp] = true;
		}
		else if (keyCode == -1)
		{
			keysPressed[keyUp] = true;
		}
		
		else if (keyCode == Canvas.KEY_NUM8)
		{
			keysPressed[keyDown] = true;
		}
		else if (keyCode == -2)
		{
			keysPressed[keyDown] = true;
		}
		
		else if (keyCode == Canvas.KEY_NUM5)
		{
			keysPressed[keyFire] = true;
		}
		else if (keyCode == -5)
		{
			keysPressed[keyFire] = true;
		}
		
		else if (keyCode == -6)
		{
			keysPressed[keySoftLeft] = true;
		}
		
		else if (keyCode == -7)
		{
			keysPressed[keySoftRight] = true;
		}
		
		// remaining number keys are ignored
		else if (keyCode == Canvas.KEY_NUM9 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM7)
		{}
		
		// cheat
		if (cheatIndex < cheatCode.length && keyCode == cheatCode[cheatIndex]) 
        {
            // Advances while keys match cheatCode in order. Any other key resets it to 0 without
            // counting as a first match, and after a full match the next key also resets it.
            cheatIndex++;
        }
        else
        {
            cheatIndex = 0;
        }
	}

	// ========== start framework game logic ============ //
	
    private static void updateScene() 
    {
        // Called by paint for every scene type except -3. It steps the loading and logo sequences,
        // which return early, or moves the menu cursor. Then, for menus and text screens, it
        // handles BACK and SELECT.
        int sceneType = sceneTable[currentScene][0];
        if (sceneType == -1)
        {
    		switch (selectedIndex) 
            {
	    		case 0:
	    			Text.loadFont("f");
	    			break;
	            case 1:
	                Text.loadTexts("t");
	                break;
            	
	    		default:
	    			// Trace with progressMax 6: selectedIndex 0 loads the font, 1 loads the texts,
	    			// 2 to 7 call onStep(0) to onStep(5), and at 8 the bar is full and the options
	    			// check runs.
	    			if (selectedIndex <= progressMax + 1)
		            {
		    			// init process
		                instance.onStep(selectedIndex - 2);
		            }
	    			else
	    			{
	    				// load options
	    				if (recordExists("qlines.save.opt"))
			            {
	    					// Reads in the order saveOptions writes. A failed read is printed, and
	    					// the settings not yet read keep their old values.
	    					DataInputStream options_stream = openRecord("qlines.save.opt");
	    						    					
	    					try
			                {
	    						Settings.soundOn = options_stream.readBoolean();
			                    Settings.vibrationOn = options_stream.readBoolean();
			                    Text.language = options_stream.readByte(); 
			                    
			                    options_stream.close();
			                }
			                catch (Exception e)
			                {
			                    e.printStackTrace();
			                }
	    					
	    					
	    					// goto music
	    					if (Settings.soundOn)
	    						changeScene(3);
	    					else
	    						changeScene(0);
	    					// Returns without incrementing, since the scene has already changed;
	    					// leaving scene 4 also makes changeScene load menu.png.
	    					return;
	    				}
			            else 
			            {
			            	// choose language
			            	changeScene(10);
			            	return;
			            }
	    			}
	    			break;
            }
            selectedIndex++;
            return;
        }
        
        else if (sceneType == -2) // trademark
        {
        	// cycle through logo images
        	try
        	{
        		// Scene coordinates use half the device size because of the 2x copy, and every
        		// later scene keeps these halved values.
        		screenWidth = instance.getWidth() / 2;
        		screenHeight = instance.getHeight() / 2;
        		
        		long currentTime;
        		currentTime = System.currentTimeMillis();
        		// Loads /l0.png, /l1.png and so on, one each SPLASH_DELAY_MS. When the next image
        		// cannot be created, the catch moves on to loading scene 4.
        		if (currentTime - lastFrameTime > SPLASH_DELAY_MS)
	    		{
        			overlayImage = Image.createImage("/l"+ selectedIndex+".png");
        			selectedIndex++;
        			lastFrameTime = currentTime; // last frame was shown now
	    		}
        		return;
        	} catch(Exception e) {
        		changeScene(4);
        		return;
        	}       	
        }
        // controll menu select
        else if (sceneType == 0)
        {
        	// At the top of the window UP scrolls, or at item 0 wraps to the last item with the
        	// window at the end. Trace with 7 items and 4 visible: selected 0 and offset 0 become
        	// selected 6 and offset 3.
        	if (keysPressed[keyUp])
	    	{
        		keysPressed[keyUp] = false;
        		if (selectedIndex <= scrollOffset) 
            	{
        			if (scrollOffset > 0)
        			{
        				scrollOffset--;
        				selectedIndex--;
        			}
        			else
        			{
        				selectedIndex = itemCount - 1;
        				scrollOffset = Math.max(itemCount - visibleCount, 0);
        			}
            	}
            	else
            	{
            		selectedIndex--;
            	}
	    	}
	    	else if (keysPressed[keyDown]) 
	    	{
	    		keysPressed[keyDown] = false;
	    		// At the window's last row DOWN scrolls, or at the end wraps to 0, 0. Trace with 7
	    		// items and 4 visible: selected 3 and offset 0 become selected 4 and offset 1,
	    		// while selected 6 and offset 3 become 0, 0.
	    		if (selectedIndex < visibleCount + scrollOffset - 1) 
		    	{
	    			if (selectedIndex < itemCount - 1)
	    			{
	    				selectedIndex++;
	    			}
	    			else
	    			{
	    				selectedIndex = 0;
	    			}
	    		} 
	    		else 
	    		{
	    			if (scrollOffset < itemCount - visibleCount) 
	    			{
	    				scrollOffset++;
	    				selectedIndex++;
	    			} 
	    			else 
	    			{
	    				selectedIndex = 0;
	    				scrollOffset = 0;
	    			}
	    		}
		    }
        }
    	
		if (keysPressed[keySoftRight])// BACK
        {
			// In scene 3 BACK answers no and turns sound off.
			if (currentScene == 3)// goto music
			{
				Settings.soundOn = false;
				changeScene(0);
				return;
			}
        	keysPressed[keySoftRight] = false;
        	// A -1 target leaves the scene unchanged, but changeScene still runs its side effects,
        	// such as saving options.
        	changeScene(sceneTable[currentScene][5]);        	
        }
        else if (keysPressed[keySoftLeft] || keysPressed[keyFire]) // EXEC & FIRE used (both verbs) for menu select
        {
        	keysPressed[keyFire] = false;
        	keysPressed[keySoftLeft] = false;
        	if (currentScene == 3)// goto music
        	{
        		Settings.soundOn = true;
        		changeScene(0);
        		return;
        	}     	

        	if (currentScene == 10)// select language
        	{
        		System.out.println("item "+ selectedIndex);
        		Text.language = selectedIndex;        		
        		// Checked before any changeScene, because leaving scene 10 saves the options and
        		// creates this record. On first run this leads to the sound question (scene 3)
        		// instead of the menu.
        		if (!recordExists("qlines.save.opt"))
        		{
        			changeScene(3);// select music
        			return;
        		}
        		changeScene(0);
        	}
        	else if (currentScene == 6)
        	{
    			// handle options menu
        		if (selectedIndex == 0)
        		{
        			// toggle on off
        			Settings.soundOn = !Settings.soundOn;
        		}
        		else if (selectedIndex == 1)
        		{
        			Settings.vibrationOn = !Settings.vibrationOn;
        		}
        		else 
        		{
        			// Items after sound and vibration open the language menu, and leaving scene 6
        			// saves again through changeScene.
        			changeScene(10);
        		}
        		// save options file to disk
        		saveOptions();
        	}
        	else if (currentScene == 7) 
        	{
        		try
        		{
					Mid.ins.destroyApp(true);
				}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
            else 
            {
            	// Menus replace column 6 with the second int of the selected pair, so in {41, 18,
            	// 2, 11, ...} item 1 leads to scene 11.
            	int targetScene = sceneTable[currentScene][6];
            	
            	// menu scenes take the target scene from the selected entry
            	if (sceneTable[currentScene][0] == 0)
            	{
            		// (selectedIndex * 2) + 1
            		targetScene = itemList[(selectedIndex << 1) + 1];
            	}            	
        		changeScene(targetScene);
            }
		}
    }
    
    /**
     * Errors while drawing the scene are printed and the 2x copy still runs, so the screen shows
     * whatever the buffer holds.
     */
    public void paint(Graphics gn) 
    {
    	// paint picture - called from repaint()
        backGraphics.setClip(0, 0, 176, 208);

		try
		{
			if (running) 
			{        	
				// These scenes skip updateScene, so the base class neither moves a cursor nor
				// handles soft keys for them.
				if (sceneTable[currentScene][0] ==  -3)
	        	{
					// drawn by the subclass
					paintScene(backGraphics);
	        	} 
				else
				{				
					updateScene();
					
					Graphics g = backGraphics;
					
					// runscene
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);
					
					// background image
					if (overlayImage != null) 
					{
						g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					}				
					
					// topbar rect and fillrect
					int padding = rowHeight;
					if (titleText != -1) 
					{
						g.setClip(0, 0, screenWidth, rowHeight);
						
						g.setColor(0x3D1616);
						g.fillRect(0, 0, screenWidth, rowHeight);
						
						g.setColor(0x3D1616);
						g.drawRect(0, 0, screenWidth - 1, rowHeight - 1);
						
						// The level is shown as level + 1, so level 0 reads as 1.
						if (currentScene == 18)// new level alert
						{
							// title followed by the level number
							byte[] strText = Text.concat(Text.getString(titleText, Text.language), Text.fromString(""+(1+level)),(byte)-1);
							Text.drawBytes(g, strText, 0, strText.length, (screenWidth / 2), 0, Graphics.HCENTER);
						}
						else
						{
							Text.drawText(g, titleText, (screenWidth / 2), 0, Graphics.HCENTER);
						}
					}
					
					// footerbar icons
					// Clip and fill heights go past the screen. Graphics clips them to the bottom
					// row.
					g.setClip(0, screenHeight - rowHeight, screenWidth, screenHeight);
					
					g.setColor(0x3D1616);
					g.fillRect(0, screenHeight - rowHeight, screenWidth, screenHeight);
					
					g.setColor(0x3D1616);
					g.drawRect(0, screenHeight - rowHeight, screenWidth - 1, screenHeight - 1);
					// bottomleft corner
					if (leftSoftKeyText != -1) 
					{
						Text.drawText(g, leftSoftKeyText, 0, screenHeight, Graphics.LEFT);
					}		
					// bottomright corner
					if (rightSoftKeyText != -1) 
					{
						Text.drawText(g, rightSoftKeyText, screenWidth, screenHeight, Graphics.RIGHT | Graphics.VCENTER);
					}	
					switch (sceneTable[currentScene][0])
					{
						// textPosition is fed back each frame so the text keeps its scroll
						// position; changeScene resets it to 0.
						case 2:
							// populate textbox rect
							int[] widgetRectangle = new int[] {0, padding, screenWidth, screenHeight - 2 * padding};
							
							// paint text here
							textPosition = Text.drawWrapped(g, textBytes, lineBreaks, textPosition, widgetRectangle,
	        						Graphics.HCENTER | Graphics.LEFT);	        					
							break;
						case -2:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0xffffff);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.drawImage(overlayImage, (screenWidth / 2), (screenHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
							break;
						case -1:
							// loadbar with progress indicator
							g.setColor(0xffffff);
							g.setClip(0, 0, screenWidth, screenHeight);
							g.fillRect(0, screenHeight - rowHeight, screenWidth, rowHeight);
							g.drawImage(overlayImage, 0, 0, Graphics.TOP|Graphics.LEFT);// always background
							g.setColor(0x3D1616);
							// The bar width is screenWidth * selectedIndex / (progressMax + 2);
							// with width 176 and progressMax 6, step 4 gives 176 * 4 / 8 = 88.
							g.fillRect(0, screenHeight - rowHeight, 
									(screenWidth * (selectedIndex) / ((progressMax + 2))), 
									rowHeight);							
							break;
						case 0:
							// menu screen
							if (visibleCount > 0) 
							{
								// Rows are 20 high with 3 pixels between. Row i shows item
								// scrollOffset + i, whose text id is the first int of its pair.
								for (int i = 0; i < visibleCount; i++) 
								{
									int xp = (screenWidth / 20);
			                        int yp = listTopY + i * (rowHeight + 3);
			                        boolean isSelected = (i + scrollOffset == selectedIndex);
			                        int itemWidth = (screenWidth * 9 / 10);
			                        int textId = itemList[(scrollOffset + i) << 1];
			                        g.setClip(xp, yp, itemWidth, rowHeight);
			                        g.setColor(isSelected ? 0x7AC9D0 : 0x376673);
			                        g.fillRect(xp, yp, itemWidth, rowHeight);
			                        g.setColor(isSelected ? 0x4D87D0 : 0x0A4573);
			                        g.drawRect(xp, yp, itemWidth - 1, rowHeight - 1);
			                        // draw the label for this menu item
			                        Text.drawText(g, textId, xp + (itemWidth / 2), yp + (rowHeight / 2), Graphics.HCENTER | Graphics.LEFT); 
								}
							}
							break;
						default:
							break;
					}
				}
       	    } 
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
				// stretched draw
		backBuffer.getRGB(pixelBuffer, 0, 176, 0, 0, 176, 208);

	    try
	    {
	    	int y = 0, x = 0;
	        // Copies each pixel into a 2x2 block. Source x is row x / 176 and column x % 176, and
	        // the target is row * 704 + column * 2, since one source row spans two 352-wide rows.
	        // Trace: x = 177 writes 706, 707, 1058 and 1059.
	        for (; x < 176 * 208; x++)
	        {
	        	// multiply the coordinates by 2
	            y = ((x / 176) * 704) + ((x % 176) << 1);
	            
	            // draw a pixel twice
	            scaledBuffer[y] = pixelBuffer[x];
	            scaledBuffer[y + 1] = pixelBuffer[x];
	
	            // next line
	            y += (176 * 2);
	            scaledBuffer[y] = pixelBuffer[x];
	            scaledBuffer[y + 1] = pixelBuffer[x];
	        }
	    } 
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    gn.drawRGB(scaledBuffer, 0, 176 * 2, 0, 0, 176 * 2, 208 * 2, false);
    }
    
	public void paintScene(Graphics g)
    {
    }
    
    /**
     * The stored value sets how many onStep calls loading makes, numbered 0 to progressMax - 1.
     */
    public static void setProgressMax(int max)
    {
    	progressMax = 6;
    }

    /**
     * The steps below read the old currentScene and selectedIndex, so currentScene is assigned
     * last. In order they remap menu choices, set the level and mode fields, clear keys, pick
     * music and save options, then load the new row. An id of -1 runs the side effects without
     * switching.
     */
    public static void changeScene(int id) 
    {
    	// open the site and quit
    	if (id == 21)
        {
    		// Opens the SiteURL property, or a fallback, through platformRequest and ends the
    		// MIDlet.
    		try
    		{
    			String url = Mid.ins.getAppProperty("SiteURL");

                if (url == null)
                	url = "http://wap.portal.example"; 

    			Mid.ins.platformRequest(url);
    			 Mid.ins.destroyApp(true);
                return;
    		}
    		catch (Exception e) 
    		{       			
    			e.printStackTrace();
    			return;
			}      		
        }
    	
    	// In the alternate main menu, item 1 targets 18 like item 0. Rerouting it to scene 17 puts
    	// a text screen in between, and going from 17 to 18 resets level to 0.
    	if (currentScene == 0
    			&& level > 0 
    			&& selectedIndex == 1
    			&& id == 18)
    	{
    		id = 17;
    	}
    	
    	// generic startup for this level
    	if (id == 18) // on level start
    	{
    		if (currentScene == 17)// new game
    		{
    			level = 0;
    			pendingArg = 0;
    			gameMode = 14;
    		}
    		else if (level == 10)//endgame
        	{
        		// Level 10 is past the last levelLimits row, so the endgame goes straight to scene
        		// 8 with pendingArg 10.
        		id = 8;
        		pendingArg = 10;
    			gameMode = 14;
        	}
    		else// some level
    		{
    			// Only stored here; onSceneEvent gets it when scene 8 is entered from the
    			// level-start screen.
    			pendingArg = level;
    			gameMode = 14;
    		}
    	}
    	
    	if (id == 13)// complete level
    	{
    		// Counts the finished level; scene 13 selects into 18, which starts the next level.
    		level++;
    	}
    	// Leaving the mode menu clears pendingArg, and below its item index sets gameMode: 0 gives
    	// 11, 1 gives 12, and 2 gives 13 with difficulty 2.
    	if (currentScene == 11)
        {
    		pendingArg = -42;  // no argument
        }
    	
    	// reset all pads
    	for (int i = 0; i < keysPressed.length; i++) 
        {
            keysPressed[i] = false;
        }
    	
    	
    	// Music follows the target id, and any id not listed stops it.
    	if (id == 0)
    	{
    		Sound.play(0);// menu
    	}
    	else if (id == 19 || id == 13)
    	{
    		Sound.play(1);
    	}
    	else if (id == 20 || id == 14)
    	{
    		Sound.play(4);
    	}
    	else
    	{
    		Sound.stop();
    	}
    	// menu background image
    	if (currentScene == 4)
    	{
    		// Leaving loading scene 4 replaces the splash with menu.png.
    		try
    		{
    			overlayImage = Image.createImage("/menu.png");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	if (currentScene == 6
    			|| currentScene == 10)// options
        {
    		saveOptions();
        }
    	
    	if (currentScene == 11)
        {
    		if (selectedIndex == 0)
    		{
    			gameMode = 11;
    		}
    		else if (selectedIndex == 1)
    		{
    			gameMode = 12;
    		}
    		else if (selectedIndex == 2)
    		{
    			gameMode = 13;
    			difficulty = 2;
    		}
        }
    	
    	if (currentScene == 12)
        {
    		// selectedIndex still holds scene 12's cursor here.
    		difficulty = (short)selectedIndex;
        }
    	
        if (id == -1) 
        {
            return;
        }
        
        short[] scene = sceneTable[id];
        short sceneType = scene[0];
        titleText = scene[1];
        leftSoftKeyText = scene[2];
        rightSoftKeyText = scene[3];
        
        switch (sceneType) 
        {
        	case -3: // handled by the subclass
        		 // Scene 8 stops the music and fires onSceneEvent(pendingArg). Other type -3
        		 // scenes call onReady only after markDirty has set needsRefresh.
        		 if (id == 8)
             	{
        			Sound.stop();
        			instance.onSceneEvent(pendingArg);
             	}
        		else if (needsRefresh)
        			instance.onReady();
        		break;
    		case -2: //	trademark
    			selectedIndex = 0;
    			lastFrameTime = 0;
    			break;
    		case -1:  // init(load in splash screen)
    			selectedIndex = 0;    			
    			try
    			{
    				overlayImage = Image.createImage("/splash.png");
        		} catch (Exception e) {
        			e.printStackTrace();
        		}    			
    			break;
            case 0: // menu
            	// listTopY holds the title height for the fit test, then becomes the top of the
            	// centred list.
            	listTopY = rowHeight;// include topbar in padding
	            selectedIndex = 0;
	            scrollOffset = 0;
	            if (scene[8] == -1)
	            {
		            // one entry per language
	            	itemList = new int[Text.languageCount() << 1];
	            	for (int i = 0; i < itemList.length; i++) 
		            {
		                // One pair per language, with -10 - k in both slots: three languages give
		                // -10, -10, -11, -11, -12, -12. Scene 10 uses the index, not the target.
		                itemList[i] = -10 - (i / 2);// start at -10
		            }
	            }
	            else
	            {
		            itemList = optionTable[scene[8]];
		            // alternate menu once a game has been started
		            if (level > 0
		            	&& id == 0)
		            {
		            	// Once level is above 0, the main menu uses the next table, which puts {8,
		            	// 18} first.
		            	itemList = optionTable[scene[8]+1];
		            }
	            }
	            itemCount = itemList.length / 2;
	            // Trace at 176x208 with the 6-item menu: (208 - 40) / 23 = 7 rows fit, so
	            // visibleCount is 6 and listTopY is 104 + 10 - 138 / 2 = 45.
	            visibleCount = Math.min(itemCount, (screenHeight - rowHeight - listTopY) / (rowHeight + 3));
	            listTopY = screenHeight / 2 + listTopY / 2 - visibleCount * (rowHeight + 3) / 2;
            	break;
            case 2:// text screen
            	textBytes = Text.getString(scene[7], Text.language);
            	// Appends both levelLimits values, each followed by text 47 or 48.
            	if (id == 18)// level start
                {
	            	// append the two goal values of this level
	        		byte[] movesGoalTextBytes = 
	    		    			Text.concat(Text.fromString("" + levelLimits[level][0]), 
	    		    					Text.getString(47, Text.language), (byte) -1);
	        		byte[] timeGoalTextBytes = 
	    		    			Text.concat(Text.fromString("" + levelLimits[level][1]), 
	    		    					Text.getString(48, Text.language), (byte) -1);
	    			textBytes = Text.concat(textBytes, Text.concat(movesGoalTextBytes, timeGoalTextBytes, (byte) -1), (byte) -1);
                }
            	// break the text into lines
            	textPosition = 0;
            	lineBreaks = Text.wrapLines(textBytes, 0, textBytes.length, (screenWidth * 9 / 10));
        		break;
            default:
            	break;
        }
        currentScene = id;
    }
  
  	/**
  	 * Reads in saveProgress order. If the store is missing, openRecord returns null, the first
  	 * read throws, and the fields stay unchanged.
  	 */
  	public static void loadProgress() 
    {
		// load game progress
		DataInputStream progress_stream = openRecord("qlines.save");
		
        try
        {
        	Settings.soundOn = progress_stream.readBoolean();
            level = progress_stream.readInt();
            
            bestScore = progress_stream.readLong();
            
			progress_stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	public static void saveProgress()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream progress_stream = new DataOutputStream(baos);

        try
        {
        	progress_stream.writeBoolean(Settings.soundOn);
        	progress_stream.writeInt(level);
        	progress_stream.writeLong(bestScore);
            
            writeRecord(baos, "qlines.save");
            
            progress_stream.close();
            baos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Writes in the order updateScene reads back: sound, vibration, then language as one byte.
	 */
	private static void saveOptions()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream options_stream = new DataOutputStream(baos);

        try
        {
        	options_stream.writeBoolean(Settings.soundOn);
        	options_stream.writeBoolean(Settings.vibrationOn);
        	options_stream.writeByte(Text.language);
            
            writeRecord(baos, "qlines.save.opt");
            options_stream.close();
            baos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns record 1 as a stream, or null when it cannot be read.
	 */
	private final static DataInputStream openRecord(String path)
    {
		try
		{
			RecordStore store = RecordStore.openRecordStore(path, false);
			byte[] b = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(b));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
    }
	
    /**
     * Opening without create throws when the store is absent, which is reported as false.
     */
    private static boolean recordExists(String path)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(path, false);
			store.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private static boolean writeRecord(ByteArrayOutputStream baos, String path)
	{
		boolean success = false;

		try
		{
			RecordStore store = RecordStore.openRecordStore(path, true);

			try
			{
				// On a new store setRecord throws and addRecord creates the record, which gets id
				// 1 as the store's first record.
				store.setRecord(1, baos.toByteArray(), 0, baos.size());
			}
			catch (Exception e)
			{
				// no record yet, add a new one
				store.addRecord(baos.toByteArray(), 0, baos.size());
				e.printStackTrace();
			}
			
			store.closeRecordStore();
			success = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return success;
	}
	
	public static boolean resourceExists(String path)
    {
		boolean result = false;

		try
		{
	    	InputStream is = Mid.ins.getClass().getResourceAsStream(path);
			if (is != null)
			{
				result = true;
				is.close();
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
    }
     
	/**
	 * Reads a whole resource. A missing one throws.
	 */
	public static byte[] readResource(String path) throws IOException
	{
		InputStream is = Mid.ins.getClass().getResourceAsStream(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		while ((b = is.read()) != -1)
		{
			baos.write(b);
		}
		is.close();
		return baos.toByteArray();
	}
	
	/**
	 * The integers of a text resource, in order, separated by any white space.
	 */
	public static int[] readNumbers(String path) throws IOException
	{
		byte[] b = readResource(path);
		Vector numbers = new Vector();
		int start = -1;
		// Runs one past the end so a final number without trailing white space is still flushed:
		// "12 -3\n7" gives 12, -3, 7.
		for (int i = 0; i <= b.length; i++)
		{
			// Bytes above space belong to numbers. Bytes 0x80 and up are negative in Java and act
			// as separators, and a token that is not an integer makes parseInt throw.
			boolean inNumber = i < b.length && b[i] > ' ';
			if (inNumber && start < 0)
			{
				start = i;
			}
			else if (!inNumber && start >= 0)
			{
				numbers.addElement(new Integer(Integer.parseInt(new String(b, start, i - start))));
				start = -1;
			}
		}
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = ((Integer) numbers.elementAt(i)).intValue();
		}
		return result;
	}
     
	/**
	 * Calls the subclass first, then leaves scene 8 for text scene 16.
	 */
	protected void hideNotify()
    {
		onHide();
		if (currentScene == 8)
		{
			changeScene(16);
		}
		Sound.stop();
    }
	/**
	 * Coming back into view during any type -3 scene returns to the main menu.
	 */
	protected void showNotify()
	{
		if (sceneTable[currentScene][0] ==  -3)
		{
			changeScene(0);
		}
	}
}
