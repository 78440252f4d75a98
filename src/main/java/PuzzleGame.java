import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class PuzzleGame extends QlinesCanvas {
      
      private short kindCount; /* Variable which controls the number of kinds of cells */
      public static Cell grid[][]; /* Array of all the Cells */     
      private short columnHeights[]=new short[10]; /* Heights of all the columns. Used for animating gravity */
      private short maxColumnHeight = 0; /* The maximum height. Also used for animating gravity */
      private short remainingHeight = 0; /* Number of backfill steps still to fall */
      private static long score=0; /* The current score */
      private Cell stackCells[][] = new Cell[10][]; /* Cells for backfilling. Used for gravity */
      private short groupSize; /* Used to find the size of a matching group of Cells */
      private long chainScore = 0; /* The score attained by the latest removal of a group of Cells */
      private static long startTime = 0; /* Used for work out how much time has passed (in milliseconds) */
      private Random random = new Random(); /* Random number generator for generating the next random kind of Cell. */
      private static int[] viewport; /* Used for drawing sprites */
      private short state = 0; /* What state is the game currently in? */
      private Vector effects = new Vector(); /* Contains all the effects, which are "SlideBanner" objects */
      public static int moveCount = 0; /* How many moves the player has done. Certain goal states use this */
      private Image endImage; /* Image for sliding the screen to the end */
      private static int slideLimit; /* Maximum size of the slide */
      private int slideOffset; /* Current offset, used for sliding animation */
      private short cursorRow, cursorCol; /* Position of the cursor. */
      private boolean columnMode = true; /* Is the cursor in "column" mode? */
      private boolean shiftForward = true; /* Is the slide animation going forwards (down or right) or backwards(up or left) */
      private short shiftCount = 0; /* Records the number of times a row/column of tiles has been shifted.  */
      private boolean gridReady = false; /* Set once the scene is ready; until then only the background is drawn */
      private int specialChance = 10; /* Chance of a cell becoming "special" (value is inverted) */
      private int targetScore = 1000; /* Score reached in order to finish the level */
      private int targetMoves = 50; /* Number of moves left before the the level is finished */
      private long timeLimit = 120; /* Time limit before time is up and the level is finished */
      private boolean finished = false; /* Is the game finished? */
      private boolean hardMode;  /* Is it hard mode? we running level 10? */
      private static long pauseStart = 0; /* The time that the game was paused, so it can be started back up again */
      private static long lastTick = 0; /* Last time the animation was updated */
      private boolean settling = false; /* Set once all the marked Cells have finished shrinking, used for shrinking and gravity */
      private int cellSize = 15; /* The number of pixels wide and high a tile is, used for the ~~MATHS~~ */
      
      /* METHODS */
      
      private short randomKind() {
            /* Returns the next kind of cell, which is between one and "kindCount" */
            return (short)(((random.nextInt() & 0x7fffffff) % kindCount) + 1);
      }
      
      private void generateGrid() {
            /* Startup code. Put in a nice long method at the beginning, which generates the grid! */
         
            cursorRow = cursorCol = 0; /* They are in the corner, ok? */
            state = 0; /* Ready state, ready for input */
            
            /* Generate a completely random grid */
            for (short x=0;x<10;x++) {
                  // First pass: only Cells where x and y have the same parity, a checkerboard. The
                  // second pass fills the other squares, so every Cell it picks has all its
                  // in-grid neighbours already set.
                  for (short y=(short)(x%2);y<10;y+=2) {
                        // nextInt() can be negative, and the remainder then is zero or negative,
                        // so only non-negative draws can give 1. With specialChance = -1, any x %
                        // -1 is 0, so no Cell is made special. specialChance must never be 0,
                        // because % 0 throws ArithmeticException.
                        grid[x][y] = new Cell(randomKind(), random.nextInt()%specialChance==1);
                  }
            }
            
            /* The following logic regenerates the grid again, making sure that there are no groups of 3. */
            for (short x=0;x<10;x++) {
                  // Second pass over the other checkerboard squares. A kind is refused if its
                  // tally is above 1: two plain neighbours of that kind, or one neighbour already
                  // marked as matched. A marked neighbour adds 5 so it alone is enough. For
                  // example, a left neighbour of kind 2 and a top neighbour of kind 2 give
                  // kinds[2] = 2, so 2 is refused.
                  for (short y=(short)((x+1)%2);y<10;y+=2) {

                        /* Stores the tallies of how many Cells of each kind is surrounding the current cell.
                         * Remember, the matching potential of marked cells is 5 times bigger than an unmarked one! */
                        short kinds[] = new short[kindCount+1];
                        
                        for (short k=0;k<kinds.length;k++) kinds[k]=0;
                        
                        /* Well, that loop was just to initialise "kinds" */
                        if (x>0) {
                              if (grid[x-1][y].marked) kinds[grid[x-1][y].kind]+=5;
                              else kinds[grid[x-1][y].kind]++;
                        }
                        if (y>0) {
                              if (grid[x][y-1].marked) kinds[grid[x][y-1].kind]+=5;
                              else kinds[grid[x][y-1].kind]++;
                        }
                        if (x<9) {
                              if (grid[x+1][y].marked) kinds[grid[x+1][y].kind]+=5;
                              else kinds[grid[x+1][y].kind]++;
                        }
                        if (y<9) {
                              if (grid[x][y+1].marked) kinds[grid[x][y+1].kind]+=5;
                              else kinds[grid[x][y+1].kind]++;
                        }
                        
                        short kind = 0;
                        
                        do {
                              // This retries until some kind has a tally of at most 1. It relies
                              // on kindCount being larger than the number of kinds that can be
                              // refused around one Cell.
                              kind = randomKind(); /* Pick a completely random kind */
                              
                              /* If this particular Cell would create a line, then generate another kind.
                               * If not, cont1nue... */
                        } while (kinds[kind] > 1);
                        
                        /* Generate the kind */
                        grid[x][y]=new Cell(kind, random.nextInt()%specialChance==1);
                        
                        /* Mark all the surrounding Cells if it has the same kind */
                        if (x>0) if (grid[x-1][y].kind==kind) grid[x-1][y].marked = true;
                        // Neighbours that match the chosen kind are marked so the next choices
                        // around them count them 5 times. That is how the checks see a pair that
                        // is already formed.
                        if (x<9) if (grid[x+1][y].kind==kind) grid[x+1][y].marked = true;
                        if (y>0) if (grid[x][y-1].kind==kind) grid[x][y-1].marked = true;
                        if (y<9) if (grid[x][y+1].kind==kind) grid[x][y+1].marked = true;
                  }
            }
            
            /* Unmark everything, with potential bonus banner forgiveness */
            for (short x=0;x<10;x++)
                  for (short y=0;y<10;y++) {
                        // The marks were only a generation aid. They must be cleared before play,
                        // because removeMatches and the gravity states treat marked as "to be
                        // removed".
                        grid[x][y].marked=false;
                        // With specialChance below zero no Cell may show a banner.
                        if (specialChance<0) grid[x][y].showBanner=false;
                  }
      }
      
      /* Recursive flood fill. Picks up neighbour tiles of the same kind. */
      private void fillGroup(short kind, short x, short y) {
            // Marking comes before recursing, so a Cell is never visited twice. The recursion can
            // go up to 100 deep on a grid of a single kind.
            grid[x][y].marked=true; /* Mark the current Cell, and add to group size */
            groupSize++;
            
            /* Does the neighbouring cell match the desired kind?
             * Make sure it hasn't been marked either, there's no going back
             * Also do a little boundary-check too. */
            if (x!=0&&grid[x-1][y].kind==kind&&!grid[x-1][y].marked) fillGroup(kind, (short)(x-1), y);
            if (y!=0&&grid[x][y-1].kind==kind&&!grid[x][y-1].marked) fillGroup(kind, x, (short)(y-1));
            if (x!=9&&grid[x+1][y].kind==kind&&!grid[x+1][y].marked) fillGroup(kind, (short)(x+1), y);
            if (y!=9&&grid[x][y+1].kind==kind&&!grid[x][y+1].marked) fillGroup(kind, x, (short)(y+1));
      }
      
      /**
       * Returns at least 1, because the starting Cell is always counted. It resets the shared
       * groupSize counter first, so it must not be called from inside fillGroup.
       */
      private int groupSize(short x, short y) {
            /* Finds the size of the ENTIRE, NOT JUST THE LINE, group of the Cell at [x][y] */
            groupSize = 0;
            // Every Cell reached is marked and stays marked. Callers rely on this to skip groups
            // that were already scored, and the gravity states use it to find the Cells to remove.
            fillGroup(grid[x][y].kind, x, y);
            return groupSize;
      }

      /**
       * Scores every group found in this pass. The multiplier starts at 1 and goes up by one for
       * each group, whichever pattern found it, so two groups of 3 and 4 score 3*1 + 4*2 = 11.
       * Marked cells are skipped, so a group is only counted once even when several patterns match
       * it.
       */
      private boolean removeMatches() {
            /* Marks all the lines for removal and scores them. Does this by finding the total size of the entire group. Returns true if there are groups of at least 3 of the same color */
            chainScore = 0;
            short multiplier = 1;
            long length = 0;
            
            groupSize = 0;
            
            for (short x=0;x<8;x++) {
                  for (short y=0;y<10;y++) {
                        // The horizontal test reads x+1 and x+2, so x stops at 7 to stay inside
                        // the 10-wide grid. groupSize marks the whole connected group, so later
                        // tests skip it.
                        if (!grid[x][y].marked && grid[x+1][y].kind == grid[x+2][y].kind && grid[x+1][y].kind == grid[x][y].kind && (length=groupSize(x,y)) != 0) {
                              /* As always make sure it hasn't been marked for removal yet, and double check to see if it's not empty */
                              chainScore+=length*multiplier; /* Increment the score */
                              
                              /* Increment all the multipliers */
                              multiplier++;
                        }
                  }
            }
            
            /* Rows of 3 vertically */
            for (short x=0;x<10;x++) {
                  for (short y=0;y<8;y++) {
                        if (!grid[x][y].marked && grid[x][y+1].kind == grid[x][y+2].kind && grid[x][y+1].kind == grid[x][y].kind && (length=groupSize(x,y)) != 0) {
                              chainScore+=length*multiplier;
                              multiplier++;
                        }
                  }
            }
            
            /* Squares of four */
            for (short x=0;x<9;x++) {
                  for (short y=0;y<9;y++) {
                        /* Top square */
                        if (!grid[x][y].marked && grid[x+1][y].kind == grid[x+1][y+1].kind && grid[x+1][y].kind == grid[x][y].kind && (length=groupSize(x,y)) != 0) {
                              chainScore+=length*multiplier;
                              multiplier++;
                        }
                        /* Right square */
                        if (!grid[x][y].marked && grid[x+1][y].kind == grid[x][y+1].kind && grid[x][y+1].kind == grid[x][y].kind && (length=groupSize(x,y)) != 0) {
                              chainScore+=length*multiplier;
                              multiplier++;
                        }
                        /* Bottom square */
                        if (!grid[x][y].marked && grid[x+1][y+1].kind == grid[x][y+1].kind && grid[x][y+1].kind == grid[x][y].kind && (length=groupSize(x,y)) != 0) {
                              chainScore+=length*multiplier;
                              multiplier++;
                        }
                  }
            }
            
            /* Corners of 3.
             * Only find the groups going left and up
             */
            for (short x=1;x<10;x++) {
                  for (short y=1;y<10;y++) {
                        if (!grid[x][y].marked && grid[x][y].kind == grid[x-1][y].kind && grid[x][y].kind == grid[x][y-1].kind && (length=groupSize(x,y)) != 0) {
                              chainScore+=length*multiplier;
                              multiplier++;
                        }
                  }
            }
            
            if (chainScore==0) return false;
            
            score+=chainScore;
            return true;
      }
      
      private void addBanners() {
            /* Add a banner effect for every marked special Cell */
            for (short x=0;x<10;x++)
                  for (short y=0;y<10;y++) {
                        if (grid[x][y].marked && grid[x][y].showBanner) {
                              effects.addElement(new SlideBanner(20+cellSize*x, 22+cellSize*y));
                        }
                  }
      }
      
      /* Returns true if the Cell at [x][y] is part of a line, square or corner of its kind */
      private static boolean isInLine(short x, short y) {
            short kind = grid[x][y].kind;
            
            /* 0 - 9, because the edge cases will look outside the boundaries of the grid. */
            
            /* These two check horizontally and vertically */
            if (x>0&&x<9&&grid[x-1][y].matches(kind)&&grid[x+1][y].matches(kind)) return true;
            if (y>0&&y<9&&grid[x][y-1].matches(kind)&&grid[x][y+1].matches(kind)) return true;
           
            /* Check for closeness */
            /* Two Cells of the same kind in a row next to this one */
            if (x>1&&grid[x-2][y].kind==kind&&grid[x-1][y].kind==kind) return true;
            if (x<8&&grid[x+2][y].kind==kind&&grid[x+1][y].kind==kind) return true;
            if (y>1&&grid[x][y-2].kind==kind&&grid[x][y-1].kind==kind) return true;
            if (y<8&&grid[x][y+1].kind==kind&&grid[x][y+2].kind==kind) return true;
            
            /* Mid-way closeness */
            if (x>0&&y>0&&grid[x-1][y].kind==kind&&grid[x-1][y-1].kind==kind) return true;
            if (x>0&&y<9&&grid[x-1][y].kind==kind&&grid[x-1][y+1].kind==kind) return true;
            if (x>0&&y>0&&grid[x][y-1].kind==kind&&grid[x-1][y-1].kind==kind) return true;
            if (x<9&&y>0&&grid[x][y-1].kind==kind&&grid[x+1][y-1].kind==kind) return true;
            if (x>0&&y<9&&grid[x][y+1].kind==kind&&grid[x-1][y+1].kind==kind) return true;
            if (x<9&&y<9&&grid[x][y+1].kind==kind&&grid[x+1][y+1].kind==kind) return true;
            if (x<9&&y<9&&grid[x+1][y].kind==kind&&grid[x+1][y+1].kind==kind) return true;
            if (x<9&&y>0&&grid[x+1][y].kind==kind&&grid[x+1][y-1].kind==kind) return true;
            
            return false;
      }
      
      /**
       * Only the line that was just shifted is checked. In column mode that line is
       * grid[i][index]; otherwise it is grid[index][i].
       */
      private boolean hasLineIn(short index) {
            /* Called after a slide swapping has been done.
             * "index" is the position of the row or column
             * that has just been shifted. It checks all
             * the tiles from left to right or up to down,
             * given a specified index it was shifted.
             */
            if (columnMode) {
                  for (short i=0;i<10;i++) {
                        if (isInLine(i, index)) return true;
                  }
            } else {
                  for (short i=0;i<10;i++) {
                        if (isInLine(index, i)) return true;
                  }
            }
            return false;
      }
      
      /**
       * The progress maximum of 4 matches onStep stages 0 to 3.
       */
      public PuzzleGame() {
            setProgressMax(4);
      }
    
    public final void paintScene(Graphics g) {
            // Until onSceneEvent has built the grid, no game state may be read. Only the
            // background is cleared.
            if (!gridReady) { /* Not ready yet, only draw the background */
                  g.setGrayScale(255);
                  g.drawRect(0,0,13,13);
                  
                  /* Clear the screen. */
                  g.setColor(11,13,33);
                  g.fillRect(0,0,screenWidth,screenHeight);
                  return;
            }
            
            /* HANDLE INPUT */
            
            if (finished) {
            
                  /* Input check */
                  if (keysPressed[keySoftLeft] || keysPressed[keySoftRight] || keysPressed[keyFire]) {
                        changeScene(0);
                  }

            } else {
                  // Result: 0 still playing, 1 completed, 2 failed. Completing the cheat code
                  // counts as a win. Modes 11 and 14 win on using up the moves, mode 12 wins on
                  // reaching the target score, and all three fail when the timer, in whole
                  // seconds, reaches 0. For example, timeLimit 120 with 125000 ms elapsed gives
                  // -5, which is a failure.
                  switch ((cheatIndex==cheatCode.length)?1:
                        (gameMode==11)?((targetMoves-moveCount<=0)?1:(timeLimit-(System.currentTimeMillis()-startTime)/1000<=0)?2:0):
                        (gameMode==12)?((targetScore-score<=0)?1:(timeLimit-(System.currentTimeMillis()-startTime)/1000<=0)?2:0):
                        (gameMode==14)?((targetMoves-moveCount<=0)?1:(timeLimit-(System.currentTimeMillis()-startTime)/1000<=0)?2:0):
                        0) {
                        case 0: break; /* Still playing */
                        case 1: /* Level completed */
                              // Only the hard level shows the end image here. The other levels
                              // switch scene straight away.
                              if (!hardMode) changeScene((gameMode==14)?13:19);
                              else {
                                    Sound.play(0);
                                    finished=true;
                              }
                              break;
                        case 2: /* Level failed */
                              changeScene((gameMode==14)?14:20);
                              break;
                  } 
                  // The shared animation frame advances at most once per 90 ms, whatever the frame
                  // rate is. It wraps at 1000.
                  if (lastTick+90<System.currentTimeMillis()) {
                        Sprites.animFrame++;
                        Sprites.animFrame%=1000;
                        lastTick=System.currentTimeMillis();
                  }
 
                  /* Input checks */
                  if (keysPressed[keySoftLeft]) {
                        // Keys are cleared when they are used, so one press makes one move and not
                        // one move per frame.
                        keysPressed[keySoftLeft]=false;
                        onHide();
                        changeScene(15);
                  } else if (keysPressed[keySoftRight]) {
                        keysPressed[keySoftRight]=false;
                        onHide();
                        changeScene(16);
                  }
                  else if (state==0) {
                        if (keysPressed[keyFire]) {
                              columnMode = !columnMode;
                              keysPressed[keyFire]=false;
                        }
                        if (columnMode) {
                              // In column mode the cursor is moved with keyDown and keyUp and
                              // wraps from 9 to 0. Left and right start the shift.
                              if (keysPressed[keyDown]&&cursorCol==9) { /* Warping */
                                    cursorCol=0;
                                    keysPressed[keyDown]=false;
                              }
                              
                              if (keysPressed[keyUp]&&cursorCol==0) { /* Warping */
                                    cursorCol=9;
                                    keysPressed[keyUp]=false;
                              }

                              if (keysPressed[keyDown]&&cursorCol<9) {
                                    cursorCol++;
                                    keysPressed[keyDown]=false;
                              }
                              if (keysPressed[keyUp]&&cursorCol>0) {
                                    cursorCol--;
                                    keysPressed[keyUp]=false;
                              }
                              // Shifting only starts from the ready state. state 1 blocks further
                              // input until the slide or chain is over.
                              if (keysPressed[keyLeft]) { /* Shift left */
                                          shiftCount = 0;
                                          slideOffset = 0;
                                          shiftForward = false;
                                          state = 1;
                              }
                              if (keysPressed[keyRight]) { /* Shift right */
                                          shiftCount = 0;
                                          slideOffset = 0;
                                          shiftForward = true;
                                          state = 1;
                              }
                        } else {
                              // In row mode the keys swap roles. Left and right move the cursor;
                              // keyUp and keyDown shift the row.
                              if (keysPressed[keyLeft]&&cursorRow==0) { /* Warping */
                                    cursorRow=9;
                                    keysPressed[keyLeft]=false;
                              }
                              if (keysPressed[keyRight]&&cursorRow==9) { /* Warping */
                                    cursorRow=0;
                                    keysPressed[keyRight]=false;
                              }
                              if (keysPressed[keyRight]&&cursorRow<9) {
                                    cursorRow++;
                                    keysPressed[keyRight]=false;
                              }
                              if (keysPressed[keyLeft]&&cursorRow>0) {
                                    cursorRow--;
                                    keysPressed[keyLeft]=false;
                              }
                              if (keysPressed[keyUp]) { /* Shift up */
                                          shiftCount = 0;
                                          slideOffset = 0;
                                          shiftForward = false;
                                          state = 1;
                              }
                              if (keysPressed[keyDown]) { /* Shift down */
                                          shiftCount = 0;
                                          slideOffset = 0;
                                          shiftForward = true;
                                          state = 1;
                              }
                        }
                  }
            } /* End of the "while not game finished" */
            
            /* DRAWING */
            
            if (finished) { /* The final image */
                  g.drawImage(endImage, 0, 0, g.TOP|g.LEFT);
                  return;
            }
            // The game is drawn in layers: sprite 1 behind, then the grid, then sprite 0, the HUD
            // numbers, banners, and sprite 2 on top.
            g.setColor(0);
            g.fillRect(0,0,screenWidth,screenHeight);
            
            Sprites.drawSprite(g, 1,0,0,false,viewport);
            switch (state) {
                  case 0: /* Ready state */
                        /* Draw the little cursor */
                        if (columnMode)
                              Sprites.drawSprite(g, 14, 13, 15+cellSize*cursorCol, 0, false,viewport);
                        else
                              Sprites.drawSprite(g, 15, 13+cellSize*cursorRow, 15, 0, false,viewport);
                  
                  
                        /* Display the contents of the grid */
                        for (short x=0;x<10;x++) {
                              for (short y=0;y<10;y++) {
                                    grid[x][y].draw(g,20+x*cellSize,22+y*cellSize);
                              }
                        }
                        break;
                  case 1: /* Sliding thingy */
                        g.setClip(13,15,cellSize*15,cellSize*15);
                        
                        // The selected line slides 5 px per frame until it has moved one cell,
                        // slideLimit (cellSize, 15). That is three frames per step.
                        if (slideOffset<slideLimit) {
                              if (columnMode) {
                                    /* Draw all but the selected column */
                                    for (short x=0;x<10;x++) {
                                          for (short y=0;y<10;y++) {
                                                // In column mode the line being shifted is
                                                // grid[*][cursorCol]. It is a horizontal run of x,
                                                // so it is skipped here and drawn offset below.
                                                if (y==cursorCol) continue;
                                                grid[x][y].draw(g,20+x*cellSize,22+y*cellSize);
                                          }
                                    }
                                    
                                    /* Draw the shifting column. (by column, I mean the set of Cells being shifted, because they're in columns) */
                                    for (short x=0;x<10;x++) {
                                          if (shiftForward) grid[x][cursorCol].draw(g,20+x*cellSize+slideOffset,22+cursorCol*cellSize);
                                          else grid[x][cursorCol].draw(g,20+x*cellSize-slideOffset,22+cursorCol*cellSize);
                                    }
                                    // The Cell wrapping around is drawn a second time, entering
                                    // from the opposite edge. This way the line looks continuous
                                    // while it rotates.
                                    if (shiftForward) grid[9][cursorCol].draw(g,20-cellSize+slideOffset,22+cursorCol*cellSize);
                                    else grid[0][cursorCol].draw(g,20+cellSize*10-slideOffset,22+cursorCol*cellSize);
                              } else {
                                    /* Display the contents of the grid */
                                    for (short x=0;x<10;x++) {
                                          for (short y=0;y<10;y++) {
                                                if (x==cursorRow) continue;
                                                grid[x][y].draw(g,20+x*cellSize,22+y*cellSize);
                                          }
                                    }
                                    
                                    /* Draw the shifting "column" */
                                    for (short y=0;y<10;y++) {
                                          if (shiftForward) grid[cursorRow][y].draw(g,20+cursorRow*cellSize,22+y*cellSize+slideOffset);
                                          else grid[cursorRow][y].draw(g,20+cursorRow*cellSize,22+y*cellSize-slideOffset);
                                    }
                                    if (shiftForward) grid[cursorRow][9].draw(g,20+cursorRow*cellSize,22-cellSize+slideOffset);
                                    else grid[cursorRow][0].draw(g,20+cursorRow*cellSize,22+cellSize*10-slideOffset);
                              }
                              slideOffset+=5;
                              break;
                        }
                        
                        /* What to do when sliding finishes */
                        
                        if (columnMode) {
                              
                              // After each one-cell slide, the line is rotated by one in the
                              // arrays, with the end Cell wrapping to the other end.
                              if (shiftForward) {
                                    Cell wrapped = grid[9][cursorCol];
                                    for (short x=9;x>0;x--) {
                                          grid[x][cursorCol]=grid[x-1][cursorCol];
                                    }
                                    grid[0][cursorCol]=wrapped;
                              } else {
                                    Cell wrapped = grid[0][cursorCol];
                                    for (short x=0;x<9;x++) {
                                          grid[x][cursorCol]=grid[x+1][cursorCol];
                                    }
                                    grid[9][cursorCol]=wrapped;
                              }
                              // Ten one-cell shifts bring the line back where it started, so the
                              // move ends there if no group formed. Otherwise it stops as soon as
                              // the shifted line touches a group. That means the player's one key
                              // press keeps stepping until something matches.
                              if (++shiftCount>=10) {
                                    state=0;
                              } else if (hasLineIn(cursorCol)) {
                                    removeMatches();
                                    settling=false;
                                    Sprites.animFrame=0;                                       
                                    state = 2;
                                    Sound.play(2);
                                    addBanners();
                              }
                              for (short x=0;x<10;x++) {
                                    for (short y=0;y<10;y++) {
                                          // Marked Cells are left out of this frame's drawing,
                                          // ready for the shrink state.
                                          if (!grid[x][y].marked) grid[x][y].draw(g,20+x*cellSize,22+y*cellSize);
                                    }
                              }
                              
                        } else {
                              
                              if (shiftForward) {
                                    Cell wrapped = grid[cursorRow][9];
                                    for (short y=9;y>0;y--) {
                                          grid[cursorRow][y]=grid[cursorRow][y-1];
                                    }
                                    grid[cursorRow][0]=wrapped;
                              } else {
                                    Cell wrapped = grid[cursorRow][0];
                                    for (short y=0;y<9;y++) {
                                          grid[cursorRow][y]=grid[cursorRow][y+1];
                                    }
                                    grid[cursorRow][9]=wrapped;
                              }
                              if (++shiftCount>=10) {
                                    state=0;
                              } else if (hasLineIn(cursorRow)) {
                                    removeMatches();
                                    settling=false;
                                    Sprites.animFrame=0;                                       
                                    state = 2;
                                    Sound.play(2);
                                    addBanners();
                              }
                        }
                        slideOffset=0;
                        for (short x=0;x<10;x++) {
                              for (short y=0;y<10;y++) {
                                    grid[x][y].draw(g,20+x*cellSize,22+y*cellSize);
                              }
                        }
                        break;
                  case 2: /* Tile Gravity, using shrink animation */
                        // The first frames run the shrink animation. settling goes back to false
                        // while any marked Cell's animate() returns true, so this branch repeats
                        // until every marked Cell has finished.
                        if (!settling) {
                              settling = true;
                              /* Shrink the marked Cells */
                              for (short x=0;x<10;x++) {
                                    for (short y=0;y<10;y++) {
                                          if (!grid[x][y].marked) {
                                                grid[x][y].draw(g,20+x*cellSize,22+y*cellSize);
                                          } else {
                                                // Marked Cells of kind 0 are not animated.
                                                if (grid[x][y].kind!=0) {
                                                      if (grid[x][y].animate(g, 20+x*cellSize,22+y*cellSize))
                                                            settling=false;
                                                }
                                          }
                                    }
                              }
                        } else {
                              /* Work out how far each Cell falls and change the state */
                              slideOffset=0;
                              maxColumnHeight=0;
                              for (short x=0;x<10;x++) {
                                    short height=0;
                                    // Walking up from the bottom, each remaining Cell's fall is
                                    // the number of marked Cells below it. For example, with
                                    // marked Cells at y=9 and y=7, the Cell at y=8 falls 1 and
                                    // those at y<=6 fall 2. The column height becomes 2.
                                    for (short y=9;y>=0;y--) {
                                          if (grid[x][y].marked) height++;
                                          else grid[x][y].fall = height;
                                    }
                                    columnHeights[x]=height;
                                    if (height>maxColumnHeight) maxColumnHeight=height;
                              }
                              remainingHeight = maxColumnHeight;
                              
                              /* Set the stackCells array */
                              for (short x=0;x<10;x++) {
                                    // One backfill Cell for each removed Cell in the column. A
                                    // column with nothing removed gets an empty array.
                                    stackCells[x]=new Cell[columnHeights[x]];
                              }

                              /* Draw the remaining Cells and start the banner slides */
                              state = 3;
                              // Gravity starts at 1, not 0. With steps of 7 that gives offsets 1,
                              // 8 and 15, so each one-row drop takes three frames when slideLimit
                              // is 15.
                              slideOffset=1;
                              for (short x=0;x<10;x++) {
                                    for (short y=0;y<10;y++) {
                                          if (!grid[x][y].marked) {
                                                grid[x][y].draw(g,20+x*cellSize,22+y*cellSize);
                                          }
                                    }
                              }
                              for (int i=0;i<effects.size();i++)
                                    ((SlideBanner)effects.elementAt(i)).startSlide();
                              break;
                        }
                        break;
                  case 3: /* Real Tile Gravity */
                        // Each time the offset reaches one cell, the grid moves one row. For
                        // maxColumnHeight steps, the existing Cells drop. After that, backfill
                        // Cells enter from the top for remainingHeight more steps.
                        if (slideOffset>=slideLimit) {
                              if (maxColumnHeight > 0) { /* addColumn mode! */
                                    for (short x=0;x<10;x++) {
                                          // This runs bottom-up, from y=8 down to 0, so each Cell
                                          // is copied into y+1 before it is itself overwritten.
                                          // Going top-down would smear one Cell down the whole
                                          // column.
                                          for (short y=8;y>=0;y--) {
                                                if (!grid[x][y].marked&&grid[x][y].fall>0) {
                                                      grid[x][y+1].copyFrom(grid[x][y]);
                                                }
                                          }
                                    }
                                    // When the last drop step is done, the refill Cells are
                                    // generated. This happens here, not earlier, because their
                                    // neighbours are only final now.
                                    if (--maxColumnHeight==0) {
                                          /* Start filling up the stackCells array with kinds that differ from their neighbours. Making sure this doesn't look at the marked grid cells */
                                          for (short x=0;x<10;x++) {
                                                for (short y=0;y<columnHeights[x];y++) {
                              
                              boolean kinds[] = new boolean[kindCount+1];
                              // realY is the row this refill Cell will finally occupy. Stack index
                              // 0 goes lowest. For a column height of 3: y=0 goes to row 2, y=1 to
                              // row 1, and y=2 to row 0.
                              short realY = (short)(columnHeights[x]-y-1);

                              for (short k=0;k<kindCount;k++) kinds[k]=false;
                              
                              /* Be careful of the boundaries too! */
                              if (y==0) {
                                    // The first refill avoids the kind of the Cell it lands on,
                                    // unless the whole column was cleared. Later refills avoid the
                                    // refill below them in the stack.
                                    if (columnHeights[x]<10) kinds[grid[x][realY+1].kind]=true;
                              } else kinds[stackCells[x][y-1].kind]=true;
                              
                              // Side neighbours are only counted if they are not marked. Marked
                              // Cells are ones being removed, so they don't constrain the new
                              // kind.
                              if (x>0&&!grid[x-1][realY].marked) kinds[grid[x-1][realY].kind]=true;
                              if (x<9&&!grid[x+1][realY].marked) kinds[grid[x+1][realY].kind]=true;

                              short kind=0;
                              do {
                                    kind = randomKind();
                              } while (kinds[kind]);
                              
                              stackCells[x][y]=new Cell(kind,random.nextInt()%specialChance==1);
                              // Every refill starts with fall equal to its column's height.
                              stackCells[x][y].fall = columnHeights[x]; /* Fall distance */
                              
                        }
                                          }
                                    }
                              } else { /* backfillMode! */
                                          // Backfill step: drop the column one row, then put the
                                          // head of the stack into row 0 and shift the rest of the
                                          // stack up. A column with height 0 only goes through the
                                          // index loop.
                                          for (short x=0;x<10;x++) {
                                                for (short y=8;y>=0;y--) {
                                                      if (!grid[x][y].marked&&grid[x][y].fall>0) {
                                                            grid[x][y+1].copyFrom(grid[x][y]);
                                                      }
                                                }
                                          }
                                          
                                          /* Move the stackCells backfill array and put in the thing into position */
                                          for (short x=0;x<10;x++) {
                                                if (columnHeights[x]>0) {
                                                      grid[x][0].copyFrom(stackCells[x][0]);
                                                }
                                                for (short y=1;y<columnHeights[x];y++) {
                                                      stackCells[x][y-1].copyFrom(stackCells[x][y]);
                                                }                                              
                                                // This also runs for columns that have already
                                                // emptied, so columnHeights can go below zero. Only
                                                // the > 0 checks and the y < height loops read it
                                                // from here on.
                                                columnHeights[x]--;
                                          }
                                          remainingHeight--;
                                    }
                              
                              /* DRAWING TIME */
                              for (short x=0;x<10;x++) {
                                    for (short y=0;y<10;y++) {
                                          if (!grid[x][y].marked) grid[x][y].draw(g,20+x*cellSize,22+y*cellSize);
                                    }
                              }
                              
                              /* Check for more chains */
                              if (remainingHeight==0) {
                                    if (removeMatches()) {
                                          settling=false;
                                          Sprites.animFrame=0;                                       
                                          state = 2;
                                          Sound.play(2);
                                          addBanners();
                                          break;
                                    } else {
                                          state = 0;
                                          break;
                                    }
                              }
                              slideOffset=1;
                        } else {
                              /* Draw the fall sliding stuff */
                              if (maxColumnHeight==0) {
                                    for (short x=0;x<10;x++) {
                                          // While refill is falling, the next stack Cell is drawn
                                          // above the grid, sliding in by the same offset.
                                          if (columnHeights[x]>0) stackCells[x][0].draw(g,20+x*cellSize,15-cellSize/2+slideOffset);
                                    }
                              }
                              /* Draw all the cells */
                              for (short x=0;x<10;x++) {
                                    for (short y=0;y<10;y++) {
                                          if (!grid[x][y].marked) {
                                                if (grid[x][y].fall==0) grid[x][y].draw(g,20+x*cellSize,22+y*cellSize);
                                                else grid[x][y].draw(g,20+x*cellSize,22+y*cellSize+slideOffset);
                                          }
                                    }
                              }
                              slideOffset+=7;
                        }
                        break;
                  default: System.out.println("default case. That's baaaaad"); break;
            }
            Sprites.drawSprite(g, 0,0,0,false,viewport);
            switch (gameMode) {
                  case 11: 
                  case 14:
                        drawTimer(g);
                        Sprites.drawSprite(g, 55,117,3,Graphics.TOP|Graphics.LEFT,viewport, false);
                        // The moves left are clamped at 0 so a negative count is never drawn.
                        drawScore(g, (targetMoves-moveCount <0)?0:targetMoves-moveCount, 145, 1);
                        break;
                  case 12:
                        drawTimer(g);
                        drawScore(g, (targetScore-score <0)?0:targetScore-score, 145, 1);
                        break;
                  case 13:
                        // In mode 13 the best score is kept and shown.
                        if (score>bestScore) bestScore=score;
                        drawDigits(g, bestScore, 61, 1);
                        drawScore(g, score, 145, 1);
                        break;
            }
            if (effects.size()!=0) {
                  /* Iterate through all vector effects and display them */
                  for (int i=0;i<effects.size();i++) {
                        if (((SlideBanner)effects.elementAt(i)).active) ((SlideBanner)effects.elementAt(i)).draw(g);
                  }
                  for (int i=0;i<effects.size();i++) {
                        // A while loop, not an if, because removing an element moves the next one
                        // into index i. That one has to be checked before i moves on.
                        while (effects.size()>i&&!((SlideBanner)effects.elementAt(i)).active) {
                              effects.removeElementAt(i);
                        }
                  }
            }
            Sprites.drawSprite(g, 2, 0,0,false,viewport);
            Hud.draw(g);
            // Hud only ticks when special Cells are possible. Modes with specialChance -1 freeze
            // it.
            if (specialChance>0) Hud.tick();
    }
    
      public final void onStep(int tStage) {
            switch (tStage) {
                  case 0: try {
                        Sprites.load("ch");
                  } catch (Exception e) { e.printStackTrace(); }
                  break;
                  case 1: loadProgress(); break;
                  // The sound system is created, then silenced straight away.
                  case 2: new Sound(); Sound.stop(); break;
                  
                  
                  case 3:
                        /* This is where we load/construct our own images.
                         * They're pretty important, after all */
                        try {
                              endImage = Image.createImage("/end.png");
                              Thread.yield();
                        } catch (Exception e) {
                              e.printStackTrace();
                        }
                        break;
            }
      }
      /* Keeps track of info on a map, so no copy+paste. */
      private void configure(int tMoves, int tTime, int tSpecialChance, int tKindCount) {
            kindCount=(short)tKindCount;
            targetMoves=tMoves;
            timeLimit=tTime;
            specialChance=tSpecialChance;
      }
      
      public final void markDirty() {
            onSceneEvent(-42);
      }

      public final void onSceneEvent(int index) {
            
            // Event 10 ends the game on the final image and does not rebuild the grid.
            if (index==10) {
                  System.out.println("Hey! Everything done!");
                  finished=true;
                  level=9;
                  return;
            }
            
            /* Scene initialisation here */
            hardMode=false;
            cheatIndex=0;
            finished=false;
            // The super call is needed here. markDirty in this class re-enters onSceneEvent(-42).
            super.markDirty();
            startTime=System.currentTimeMillis();
            moveCount = 0;
            effects = new Vector();
            Hud.reset();
            score=0;
            viewport=new int[] { 0, 0, screenWidth, screenHeight };
            switch (index) {
                  case -42: /* Game modes outside the levels */
                        // In the free modes the number of kinds grows with difficulty, starting
                        // at 5.
                        kindCount=(short)(5+difficulty);
                        switch (gameMode) {
                              case 13:
                                    specialChance=-1; /* No special cells */
                                    break;
                              case 11:
                                    specialChance=4+difficulty;
                                    targetMoves=40;
                                    timeLimit=60*5; /* 5 minutes */
                                    break;
                              case 12:
                                    specialChance=-1;
                                    targetScore=600-difficulty*100;
                                    timeLimit=60*5; /* 5 minutes */
                                    break;
                        }
                        break;
                  case 0: configure(5,75,9,4); break;
                  case 1: configure(10,150,7,5); break;
                  case 2: configure(15,150,6,5); break;
                  case 3: configure(15,120,5,5); break;
                  case 4: configure(20,180,4,6); break;
                  case 5: configure(20,150,5,6); break;
                  case 6: configure(25,220,5,6); break;
                  case 7: configure(30,270,5,7); break;
                  case 8: configure(35,300,5,7); break;
                  case 9:
                        hardMode=true;
                        configure(40,350,6,7);
                        break;
            }
            // The grid is static and is replaced on every scene event. generateGrid fills it before
            // gridReady lets paintScene read it.
            grid = new Cell[10][10];
            maxColumnHeight=0;
            
            /* Reset stuff */
            cursorRow=cursorCol=0;
            generateGrid();
            state=0;
            gridReady=true;
            // One slide step is one cell. The sliding and gravity offsets are compared against
            // this value.
            slideLimit=cellSize;

      }
      
      public final void onHide() {
            pauseStart=System.currentTimeMillis();
            saveProgress();
      }
   
      public final void onReady() {
            // The pause time is added to startTime, so the timer does not count the time spent
            // hidden.
            startTime+=System.currentTimeMillis()-pauseStart;
            gridReady=true;
      }
      
      /* Draw the score */
      /* I duplicated this mwhaha */
      private void drawScore(Graphics g, long value, int col, int pos) {
            // pos is the minimum number of digits to draw. A value of 0 with pos 1 still draws a
            // single "0". Digits go right to left, 10 px apart. For example, 305 is drawn as 5 at
            // col, 0 at col-10 and 3 at col-20.
            if (value==0 && pos<=0) return;

            switch ((int)(value%10)) {
                  case 0: Sprites.drawSprite(g, 82,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 1: Sprites.drawSprite(g, 83,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 2: Sprites.drawSprite(g, 84,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 3: Sprites.drawSprite(g, 85,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 4: Sprites.drawSprite(g, 86,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 5: Sprites.drawSprite(g, 87,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 6: Sprites.drawSprite(g, 88,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 7: Sprites.drawSprite(g, 89,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 8: Sprites.drawSprite(g, 90,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 9: Sprites.drawSprite(g, 91,col,3,g.RIGHT|g.TOP,viewport, false); break;
            }
            pos--;
            // value/10 reaches 0 and pos drops below 1, so the recursion always ends. A negative
            // value matches no case, so its digits are skipped.
            drawScore(g, value/10, col-10, pos); /* Recursion over iteration */
      }
      
      /* Yes i should write a single method to cover both cases, brutha. */
      private void drawTimer(Graphics g) {
            // Whole seconds left. The seconds are drawn with two digits so that 125 shows as 2:05.
            long toDisplay = (timeLimit-(System.currentTimeMillis()-startTime)/1000);
            
            Sprites.drawSprite(g, 93,15,3,Graphics.TOP|Graphics.LEFT,viewport, false);
           
            drawDigits(g, toDisplay%60, 61,2); /* Seconds, always two digits */
            Sprites.drawSprite(g, 92,41,3,g.RIGHT|g.TOP,viewport, false);
            drawDigits(g, toDisplay/60, 37,1); /* Minutes place */
      }
 
      private void drawDigits(Graphics g, long value, int col, int pos) {
            if (value==0 && pos<=0) return;

            switch ((int)(value%10)) {
                  case 0: Sprites.drawSprite(g, 71,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 1: Sprites.drawSprite(g, 72,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 2: Sprites.drawSprite(g, 73,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 3: Sprites.drawSprite(g, 74,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 4: Sprites.drawSprite(g, 75,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 5: Sprites.drawSprite(g, 76,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 6: Sprites.drawSprite(g, 77,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 7: Sprites.drawSprite(g, 78,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 8: Sprites.drawSprite(g, 79,col,3,g.RIGHT|g.TOP,viewport, false); break;
                  case 9: Sprites.drawSprite(g, 80,col,3,g.RIGHT|g.TOP,viewport, false); break;
            }
            pos--;
            drawDigits(g, value/10, col-10, pos); /* Recursion over iteration */
      }
}
