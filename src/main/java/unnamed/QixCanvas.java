/*
 * Runs one region-claiming game on a grid of byte cells that mirrors a 16-bit screen pixel buffer.
 * loadLevel builds each level's screen buffer, picture, two-ring border grid, qix, cursor and
 * enemies. It then starts a thread whose run loop forces a repaint about every 100 ms. paint is
 * the game tick: it restores the background under moving sprites, runs the timed state changes,
 * moves the cursor, lays trail or closes a region with floodFill and scores it, steps enemies and
 * the qix, and redraws the HUD image. Key handlers only set keyDirection, keyHeld and state for
 * the next tick; trail pixels are recorded in three parallel arrays so a lost life can undo them,
 * and when the game ends run stores the high score and switches screens.
 */
package unnamed;

import chix.Chix;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class QixCanvas extends FullCanvas implements Runnable
{
   private static final int ZERO_MARK = 0;

   /**
    * Rebuilds all per-level state from level and starts a new game loop thread; the constructor
    * calls it, and so does keyPressed after a won level. The screen buffer is built before the
    * grid, and the grid is built before the qix is seeded into it. The thread starts last, after
    * every field that paint reads has been set.
    */
   private void loadLevel()
   {
      // Clearing running ends the current loop at its next check. The thread started at the end
      // replaces that loop; on the final level, the loop's exit path shows the end screen instead.
      running       = false;

      // Reaching MAX_LEVEL ends the game. level steps back to the last level played, which run
      // stores with the high score, and no new thread is started.
      if(level == MAX_LEVEL)
      {
         level--;
         state = STATE_ENDING;
         running = false;

         return;
      }

      percentClaimed = 0;

      Image image   = null;
      Graphics g    = null;
      Image temp    = null;

      // CLEANUP
      screenPixels          = null;
      pictureTile           = null;
      savedPixels           = null;
      qix                   = null;
      cursor                = null;
      grid                  = null;

      // enemyCount still holds the previous level's count here. On the first call it is 0, so the
      // still-null enemies array is never touched.
      for(int i = 0; i < enemyCount; i++)
      {
         enemies[i].release();
         enemies[i] = null;
      }
      enemies = null;
      enemyCount = 0;
      System.gc(); 

      try
      {
         // The background is drawn once into a full-screen image and also into the HUD image
         // shifted left by 70. The HUD therefore shows the same background as screen columns 70
         // onward, which is where paint places it.
         image          = DirectUtils.createImage(GameContext.WIDTH, GameContext.HEIGHT, 0);
         temp           = Image.createImage(GameContext.RES_PATH + "gs.jpg");

         g              = image.getGraphics();
         g.drawImage(temp, 0, 0, 0);
         hudGraphics.drawImage(temp, -70, 0, 0);

         g.setColor(COLOR_WHITE);
         // drawRect covers x to x + w, so the white frame runs from (5,0) to (68,64): one pixel
         // outside the 62 by 63 field, which starts at screen (6,1).
         g.drawRect(5, 0, 1 + FIELD_WIDTH, 1 + FIELD_HEIGHT);

         temp           = null;

         DirectGraphics gsi = DirectUtils.getDirectGraphics(g);
         // screenPixels holds one 16-bit pixel per screen point, 96 per row. COLOR_BORDER and
         // COLOR_TRAIL are stored straight into it, unlike the 24-bit COLOR_WHITE used through
         // Graphics.
         screenPixels   = new short[GameContext.WIDTH * GameContext.HEIGHT];

         gsi.getPixels(screenPixels, 0, GameContext.WIDTH, 0, 0, GameContext.WIDTH, GameContext.HEIGHT, DirectGraphics.TYPE_USHORT_4444_ARGB);

         image = null;

         System.gc();

         image          = DirectUtils.createImage(FIELD_WIDTH, FIELD_HEIGHT, 0);
         // level % imageCount cycles through the numbered pictures: level 0 loads 0.jpg, and the
         // list repeats after imageCount levels.
         temp           = Image.createImage(GameContext.RES_PATH + level % context.imageCount + ".jpg");

         g              = image.getGraphics();
         g.drawImage(temp, 0, 0, 0);

         temp           = null;

         gsi = DirectUtils.getDirectGraphics(g);

         // pictureTile holds the level picture, one pixel per field cell, row-major with
         // FIELD_WIDTH pixels per row; claiming a cell blends its pixel into the screen buffer.
         pictureTile    = new short[FIELD_WIDTH * FIELD_HEIGHT];

         gsi.getPixels(pictureTile, 0, FIELD_WIDTH, 0, 0, FIELD_WIDTH, FIELD_HEIGHT, DirectGraphics.TYPE_USHORT_4444_ARGB);

         image = null;

         System.gc();
      }
      catch( Exception e )
      {
      }
      // A cell's index is x + y * GRID_WIDTH, for all grid code in this class.
      grid = new byte[GRID_WIDTH * GRID_HEIGHT];

      for(int i = 0; i < GRID_WIDTH*GRID_HEIGHT; i++)
      {
         grid[i] = CELL_EMPTY;
      }

      // Paint borders:
      fillBox(0, 0, GRID_WIDTH - 1, GRID_HEIGHT - 1, CELL_BORDER);
      fillBox(1, 1, GRID_WIDTH - 2, GRID_HEIGHT - 2, CELL_BORDER);


      //The Level Engine
      if(qix == null)
      {
         qix         = new QixEngine();
      }

      qix.consumeHit();
      qix.seedPosition(grid);
      qix.setLevelScale(level);

      try
      {
         // The player strip is 8 pixels wide. Frame ranges 8 to 15, 0 to 7 and 16 to 29 are used
         // below and in paint for the waiting, normal and hit phases.
         image          = DirectUtils.createImage(8, 240,0);
         temp           = Image.createImage(GameContext.RES_PATH + "player.png");
         g              = image.getGraphics();
         g.drawImage(temp, 0, 0, 0);

         temp = null;
         //Release memory used by image data
         System.gc();
      }
      catch (Exception e)
      {
      }
      cursor            = new Sprite(image, g, (byte) 8, (byte) 8, 0, 0, (byte) 0, (byte) -5, (byte) 1);
      cursor.setFrameRange((byte) 8, (byte)15);

      temp = null;
      //Release memory used by image data
      System.gc();

      // The cursor starts mid-bottom on the outer ring. On the first playing frame, paint's clamp
      // moves it onto the inner ring row GRID_HEIGHT-2.
      cursor.posX       = GRID_WIDTH / 2;
      cursor.posY       = GRID_HEIGHT - 1;


      //The enemies
      for(int i = 0; i < 4; i++)
      {
         if(levelEnemies[level][i] != 0)
         {
            enemyCount++;
         }
      }

      enemies = new MazeWalker[4];

      //Load images - they are reusable
      int enemyType, lastEnemyLoaded = -1;

      String[] img  = {"enemy_atom.png", "enemy_cuboid.png", "enemy_gears.png"};
      int        startX = 0, startY = 0;
      Random rand = new Random();
      image       = null;
      temp        = null;

      for(int i = 0; i < enemyCount; i++)
      {
         enemyType = levelEnemies[level][i];

         if(enemyType != 0)
         {
            // Start on the left, right or top edge
            switch(Math.abs(rand.nextInt() % 3))
            {
               case 0:
                  startX = 0;
                  startY = Math.abs(rand.nextInt() % 65);
                  break;

               case 1:
                  startX = 64;
                  startY = Math.abs(rand.nextInt() % 65);
                  break;

               case 2:
                  startX = Math.abs(rand.nextInt() % 64);
                  startY = 0;
                  break;
            }

            if(startX == 0)
            {
               startX++;
            }
            else if(startX == 65)
            {
               startX--;
            }

            if(startY == 0)
            {
               startY++;
            }
            else if(startY == 66)
            {
               startY--;
            }

            if(lastEnemyLoaded != enemyType)
            {
               lastEnemyLoaded = enemyType;
               try
               {
                  image       = null;
                  System.gc();
                  image       = DirectUtils.createImage(8, 128, 0);
                  temp        = Image.createImage(GameContext.RES_PATH + img[enemyType - 1]);
                  g           = image.getGraphics();
                  g.drawImage(temp, 0, 0, 0);
                  temp        = null;
                  System.gc();
               }
               catch (Exception e)
               {
               }
            }

            // Each enemy gets the strip for its type; types 1 to 3 index img as type - 1.
            enemies[i]   = new MazeWalker(image, g, startX, startY, (byte)enemyType);
         }
      }

      image = null;
      temp  = null;
      System.gc();

      // (1,1) is the inner ring's top-left corner. A lost life returns the cursor here until a
      // border step records a newer cell.
      safeX                = 1;
      safeY                = 1;
      state                = STATE_START;
      fullRedraw            = true;

      System.gc();

      stateStartTime       = System.currentTimeMillis();
      cursor.setFrameRange((byte) 8, (byte)15);
      waitingRestart       = true;
      // savedPixels pairs by index with savedPos and savedIndex, which the constructor allocates.
      // All three hold 2000 entries, and savedCount is how many are in use.
      savedPixels       = new short[2000];
      savedCount        = 0;

      System.out.println("Mem last = " + Runtime.getRuntime().freeMemory());

      System.out.println("End of nextLevel");
      savedCount        = 0;
      // All three HUD flags are set so that the first frame redraws the score, level, lives and
      // percent blocks.
      hudDirty          = true;
      livesDirty        = true;
      scoreDirty        = true;
      
      startThread();
   }

   //Text
   public void drawHud(Graphics g, int x, int y)
   {
      drawNumber(g, percentClaimed, x, 5);
      x += 8;

      // glyph 11 of the digits strip
      g.setClip(x, 5, 3, 5);
      g.drawImage(digitsImage, x - 11 * 3, 5, 0);

      x += 4;
      drawNumber(g, targetPercent[level % 4], x, 5);
      x += 8;

      // glyph 10 of the digits strip
      g.setClip(x, 5, 3, 5);
      g.drawImage(digitsImage, x - 10 * 3, 5, 0);

      //Restore original clip rectangle
      g.setClip(0, 0, GameContext.WIDTH, GameContext.HEIGHT);
   }


   /**
    * Glyph k of the digits strip sits at x offset k * 3, so a 3 by 5 clip at the target, with the
    * strip drawn k * 3 to the left, shows just that glyph. The tens digit is skipped when it is
    * zero: 7 appears only in the right slot at x + 4, and 42 draws 4 at x and 2 at x + 4.
    */
   public void drawNumber(Graphics g, int n, int x, int y)
   {
      int    j  = n / 10;
      int    a  = n % 10;

      if(j > 0)
      {
         g.setClip(x, y, 3, 5);
         g.drawImage(digitsImage, x - j * 3, y, 0);
      }
      x += 3 + 1;
      g.setClip(x, y, 3, 5);
      g.drawImage(digitsImage, x - a * 3, y, 0);

      //Restore original clip rectangle
      g.setClip(0, 0, GameContext.WIDTH, GameContext.HEIGHT);
   }

   /**
    * Six digit slots are placed 4 pixels apart. Leading zeros stay blank; once any digit is drawn,
    * hide is false and every later digit is drawn, and the last digit is drawn in all cases. For
    * 3050, k and j are 0 and skipped, then 3, 0, 5 and 0 fill slots three to six.
    */
   public void drawScore(Graphics g, int n, int x, int y)
   {
      boolean hide   = true;

      int k = n / 100000;
      int j = n % 100000 / 10000;
      int a = n % 10000 / 1000;
      int b = n % 1000 / 100;
      int c = n % 100 / 10;
      int d = n % 10;

      if(k > 0)
      {
         hide        = false;
         g.setClip(x, y, 3, 5);
         g.drawImage(digitsImage, x - k * 3, y, 0);
      }

      x += 3 + 1;

      if(j > 0 || hide == false)
      {
         hide = false;
         g.setClip(x, y, 3, 5);
         g.drawImage(digitsImage, x - j * 3, y, 0);
      }

      x += 3 + 1;

      if(a > 0 || hide == false)
      {
         hide = false;
         g.setClip(x, y, 3, 5);
         g.drawImage(digitsImage, x - a * 3, y, 0);
      }

      x += 3 + 1;

      if(b > 0 || hide == false)
      {
         hide = false;
         g.setClip(x, y, 3, 5);
         g.drawImage(digitsImage, x - b * 3, y, 0);
      }

      x += 3 + 1;

      if(c > 0 || hide == false)
      {
         hide = false;
         g.setClip(x, y, 3, 5);
         g.drawImage(digitsImage, x - c * 3, y, 0);
      }

      x += 3 + 1;

      g.setClip(x, y, 3, 5);
      g.drawImage(digitsImage, x - d * 3, y, 0);

      //Restore original clip rectangle
      g.setClip(0, 0, GameContext.WIDTH, GameContext.HEIGHT);
   }

   /**
    * Letters come from lettersImage by the same clip method as the digits. Subtracting 97 makes
    * 'a' glyph 0, so only lowercase letters map into the strip.
    */
   public void drawText(Graphics g, String str, int x, int y)
   {
      for(int i = 0; i < str.length(); i++)
      {
         int a = str.charAt(i) - 97;

         g.setClip(x, y, 3, 5);
         g.drawImage(lettersImage, x - a * 3, y, 0);
         x += 3 + 1;
      }

      //Restore original clip rectangle
      g.setClip(0, 0, GameContext.WIDTH, GameContext.HEIGHT);
   }

   /**
    * Each repaint that run forces runs this once, so one call is one game tick. It erases the last
    * frame's sprites, runs the state timers, moves the cursor, lays trail or closes a region,
    * moves enemies and the qix, updates the HUD, and then draws the sprites again.
    */
   public void paint(Graphics g)
   {
      if(state >= STATE_LEVEL_WON)
         return; //this means no more painting or updating is allowed

      DirectGraphics dg = DirectUtils.getDirectGraphics(g);


      //Redraw whole screen
      if( fullRedraw )
      {
         // Paint whole table
         dg.drawPixels(screenPixels, false, 0, GameContext.WIDTH, 0, 0, GameContext.WIDTH, GameContext.HEIGHT, 0, DirectGraphics.TYPE_USHORT_444_RGB);

         fullRedraw = false;

         // The full blit also covers the HUD columns, so both HUD blocks have to be redrawn over
         // it.
         livesDirty = true;
         scoreDirty = true;
      }

      else
      {
         // Reblit visible cursor:
         try
         {
            // Rather than a full blit, only the rectangles under last frame's cursor, enemies and
            // qix are copied back from screenPixels, erasing the sprites before they are drawn at
            // new positions. The source index screenX + WIDTH * screenY is the rectangle's
            // top-left cell in the buffer.
            int screenX = cursor.getScreenX();
            int screenY = cursor.getScreenY();
            int frameHeight = cursor.getFrameHeight();

            // Only vertical overhang is trimmed. A sprite at screenY -3 with height 8 copies 5
            // rows starting at row 0, and a sprite past the bottom is cut to the rows that remain.
            if( screenY < 0 )
            {
               frameHeight += screenY;
               screenY = 0;
            }
            else if( screenY + frameHeight > GameContext.HEIGHT)
            {
               frameHeight = GameContext.HEIGHT - screenY;
            }
            dg.drawPixels(screenPixels, false, screenX + GameContext.WIDTH * screenY, GameContext.WIDTH, screenX, screenY, cursor.getFrameWidth(), frameHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
         }
         catch(Exception e)
         {
            System.out.println("err player");
         }
         // und die enays
         try
         {
            for(int i = 0; i < enemyCount; i++)
            {
               Sprite sprite = enemies[i];
               int screenX = sprite.getScreenX();
               int screenY = sprite.getScreenY();
               int frameHeight = sprite.getFrameHeight();

               if( screenY < 0 )
               {
                  frameHeight += screenY;
                  screenY = 0;
               }
               else if( screenY + frameHeight > GameContext.HEIGHT)
               {
                  frameHeight = GameContext.HEIGHT - screenY;
               }
               dg.drawPixels(screenPixels, false, screenX + GameContext.WIDTH * screenY, GameContext.WIDTH, screenX, screenY, sprite.getFrameWidth(), frameHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
         }
         catch(Exception e)
         {
            System.out.println("err tooth");
         }

         // und der Qix
         try
         {
            // The qix box is clamped into the screen by writing the qix's own min fields. It is
            // then widened by 5 and cut at the right and bottom edges; for example, minX 10 and
            // maxX 20 give w = 16.
            if(qix.minX < 0)
            {
                qix.minX = 0;
            }

            if(qix.minY < 0)
            {
                qix.minY = 0;
            }

            if(qix.minX >= GameContext.WIDTH) //+point size
            {
               qix.minX = GameContext.WIDTH-1;
            }

            if(qix.minY >= GameContext.HEIGHT) //+point size
            {
               qix.minY = GameContext.HEIGHT-1;
            }

            int w = (qix.maxX-qix.minX)+5;
            int h = (qix.maxY-qix.minY)+5;

            if(qix.minX + w > GameContext.WIDTH)
            {
                w = GameContext.WIDTH-qix.minX;
            }

            if(qix.minY + h > GameContext.HEIGHT)
            {
                h = GameContext.HEIGHT-qix.minY;
            }

            // The HUD image starts at screen x 70, so a qix box reaching that far draws over it.
            if(qix.maxX + 6 > 70) //+point size
            {
               hudDirty = true; //redraw the HUD to clean pixel trails left by qix
            }

            dg.drawPixels(screenPixels, false, qix.minX + GameContext.WIDTH * qix.minY, GameContext.WIDTH, qix.minX, qix.minY, w, h, 0, DirectGraphics.TYPE_USHORT_444_RGB);
         }
         catch(Exception e)
         {
            System.out.println("err qix");
         }
      }

      // After 3 seconds in the start phase, play begins.
      if(state == STATE_START && System.currentTimeMillis()-stateStartTime > 3000)
      {
         waitingRestart = true;
         cursor.setFrameRange((byte) 8, (byte)15);
         state = STATE_PLAYING;
      }


      int newX, newY; //positions for qix and jumpers

      newX        = 0;
      newY        = 0;


      // clear saved pixels and update screen and grid accordingly after player lost

      if(state == STATE_LIFE_LOST && System.currentTimeMillis()-stateStartTime > 3000)
      {
         lives--;
         livesDirty = true;

         if(lives == 0)
         {
            state = STATE_OVER;

            running        = false;

            return;
         }

         waitingRestart       = true;

            newX              = 0;
            newY              = 0;

         try
         {
            for(int j = 0; j < savedCount; j++)
            {
               if(grid[savedPos[j]] != CELL_BORDER)
               {
                  grid[savedPos[j]] = CELL_EMPTY;
                  screenPixels[savedIndex[j]]   = savedPixels[j];
               }
            }

         }
         catch(Exception e)
         {
         }

         // The records are used up. The cursor returns to the last border cell it stood on, and a
         // full redraw shows the restored pixels.
         savedCount        = 0;

         state             = STATE_PLAYING;
         cursor.posX       = safeX;
         cursor.posY       = safeY;
         cursor.setFrameRange((byte) 8, (byte)15);
         cursor.setActive(true);
         stateStartTime    = System.currentTimeMillis();
         qix.consumeHit(); //drop a pending qix hit
         fullRedraw        = true;
      }

      // An enemy hit or an abort also waits 3 seconds and costs a life. An abort ends the game
      // however many lives remain.
      if(state == STATE_ENEMY_HIT || state == STATE_ABORTED )
      {
         if(System.currentTimeMillis()-stateStartTime > 3000)
         {
            waitingRestart = true;
            cursor.setFrameRange((byte) 8, (byte)15);
            cursor.setActive(true);
            stateStartTime = System.currentTimeMillis();
            qix.consumeHit();

            lives--;
            livesDirty = true;

            if(lives == 0 || state == STATE_ABORTED)
            {
               state       = STATE_OVER;
               running     = false;

               return;
            }

            fullRedraw  = true;
            state = STATE_PLAYING;
         }
      }

      // if no longer waiting for restart. switch to normal close frames
      if( waitingRestart &&
            System.currentTimeMillis() - stateStartTime > 3000 )
      {
         waitingRestart = false;
         cursor.setFrameRange((byte) 0, (byte)7);

      }

      // A cursor left on a cell that is neither trail nor border, such as one just claimed, is put
      // back in the middle of the inner ring's bottom row, cell (33,65).
      if(grid[cursor.posX + cursor.posY * GRID_WIDTH] != CELL_TRAIL && grid[cursor.posX + cursor.posY * GRID_WIDTH] != CELL_BORDER)
      {
         cursor.posX = GRID_WIDTH / 2;
         cursor.posY = GRID_HEIGHT - 2;
      }

      // Read keyboard events
      int dx = 0;
      int dy = 0;
      int hit;
      // Only a held key moves the cursor, two cells per frame. FIRE and the soft keys set
      // keyDirection but give no step.
      if( keyHeld )
      {
         switch(keyDirection)
         {
            case Canvas.LEFT:
               dx = -2;
               break;

            case Canvas.RIGHT:
               dx = +2;
               break;

            case Canvas.UP:
               dy = -2;
               break;

            case Canvas.DOWN:
               dy = +2;
               break;
         }
      }
      newX = cursor.posX + dx;
      newY = cursor.posY + dy;

      // The clamp runs every frame, with or without a key. It keeps targets within columns 1 to 64
      // and rows 1 to 65, so the outer ring is never entered.
      if(newX < 1)
      {
         newX = 1;
      }
      else if(newX > FIELD_WIDTH + 2)
      {
         newX = FIELD_WIDTH + 2;
      }

      if(newY < 1)
      {
         newY = 1;
      }
      else if(newY > FIELD_HEIGHT + 2)
      {
         newY = FIELD_HEIGHT + 2;
      }

      if( state == STATE_PLAYING )
      {
         // allowed, fillType and paintColor start as a border step; the branches below change them
         // according to the target cell.
         int allowed = 1;
         byte fillType = CELL_BORDER;

         byte oldCell = grid[cursor.posX + cursor.posY * GRID_WIDTH];
         byte newCell = grid[newX + newY * GRID_WIDTH];


         short paintColor = COLOR_BORDER;

         // A two-cell step that ends on a claimed cell is shortened to one cell. Moving right from
         // x 20 onto a claimed x 22 ends at 21, and the branches below then judge cell 21.
         if(newCell == CELL_CLAIMED)
         {
            if(dx > 0)
            {
               newX--;
            }
            else if(dx < 0)
            {
               newX++;
            }
            else if(dy > 0)
            {
               newY--;
            }
            else if(dy < 0)
            {
               newY++;
            }
            newCell = grid[newX + newY * GRID_WIDTH];
         }

         if(newCell == CELL_EMPTY)
         {
            // Entering an empty cell lays trail painted in COLOR_TRAIL. Moves along the border
            // paint COLOR_BORDER.
            paintColor = COLOR_TRAIL;
            fillType = CELL_TRAIL;
         }

         else if(newCell == CELL_BORDER && oldCell == CELL_TRAIL)
         {
            //closed

            savedCount = 0;
            // Reaching border from trail closes a region, and the trail's undo records are dropped
            // because it is being committed. The final segment is marked trail so floodFill treats
            // it as a wall; the move step below rewrites it as border, keeping existing border
            // cells.
            fillGridLine(cursor.posX, cursor.posY, newX, newY, CELL_TRAIL);

            fillType = CELL_BORDER;
            paintColor = COLOR_BORDER;

            //Find an empty cell beside the last trail point
            int fx = -1, fy = -1;

            // The seed is a side neighbour of the last trail cell, across the step's direction:
            // above or below after a horizontal step, left or right after a vertical one. It stays
            // at -1 when neither neighbour is empty, and then nothing is filled.
            if(dx != 0)
            {
               fx = cursor.posX;

               if(grid[cursor.posX + (cursor.posY-1) * GRID_WIDTH] == CELL_EMPTY)
               {
                  fy = cursor.posY-1;
               }
               else if(grid[cursor.posX + (cursor.posY+1) * GRID_WIDTH] == CELL_EMPTY)
               {
                  fy = cursor.posY+1;
               }
            }
            else
            {
               fy = cursor.posY;

               if(grid[cursor.posX-1 + cursor.posY * GRID_WIDTH] == CELL_EMPTY)
               {
                  fx = cursor.posX-1;
               }
               else if(grid[cursor.posX+1 + cursor.posY * GRID_WIDTH] == CELL_EMPTY)
               {
                  fx = cursor.posX+1;
               }
            }

            // Fill area not containing qix
            if(fx > 0 && fy > 0)
            {
               //erst fuellen und spaeter testen wo qix steckt
               floodFill(fx, fy, CELL_FLOODED);

               // floodFill has marked the seed's side CELL_FLOODED, and the qix cell decides which
               // side survives. If the qix is on the flooded side, flooded cells return to empty
               // and every cell still empty is claimed. Otherwise the flooded cells are claimed.
               int startVictim, startFiller;

               if(grid[qix.getPosX() + qix.getPosY() * GRID_WIDTH] == CELL_FLOODED)
               {
                  startFiller = CELL_FLOODED;
                  startVictim = CELL_EMPTY;
               }
               else
               {
                  startFiller = CELL_EMPTY;
                  startVictim = CELL_FLOODED;
               }

               int emptyCount = 0;

               // The loops cover the interior only: i runs over 62 columns and j over 63 rows,
               // mapped to grid cell (i + 2, j + 2).
               for(int i = 0; i < FIELD_WIDTH; i++)
               {
                  for(int j = 0; j < FIELD_HEIGHT; j++)
                  {
                     // Inside one cell the victim test must run before the filler test. When the
                     // qix lies in the flood-filled part, the filler is CELL_FLOODED and the
                     // victim is CELL_EMPTY. Turning filler cells back to empty first would let
                     // the victim test mark the qix side too.
                     int offs = i + 2 + (j + 2) * GRID_WIDTH;

                     if(grid[offs] == CELL_EMPTY)
                     {
                        emptyCount++;
                     }

                     // the area without the qix gets claimed and shows the picture
                     if(grid[offs] == startVictim)
                     {
                        // The claimed cell's picture pixel is blended in at screen index i + 6 +
                        // (j + 1) * 96.
                        grid[offs] = CELL_CLAIMED;

                        if(i == 108)
                        {
                           screenPixels[i + 2 + 4 + (j + 2 -1) * GameContext.WIDTH] = GameUtil.blendColors(screenPixels[i + 2+4+(j+2-1)*GameContext.WIDTH], pictureTile[i - 1     + j * FIELD_WIDTH]);
                        }
                        else
                        {
                           screenPixels[i + 2 + 4 + (j + 2 -1) * GameContext.WIDTH] = GameUtil.blendColors(screenPixels[i + 2+4+(j+2-1)*GameContext.WIDTH], pictureTile[i     + j * FIELD_WIDTH]);
                        }
                     }

                     // the area holding the qix is empty again
                     if(grid[offs] == startFiller)
                     {
                        grid[offs] = CELL_EMPTY;
                     }

                     // the trail becomes border
                     if(grid[offs] == CELL_TRAIL)
                     {
                        // The screen pixel becomes COLOR_BORDER directly, without an undo record.
                        grid[offs] = CELL_BORDER;
                        screenPixels[i + 2 + 4 + (j + 2 -1) * GameContext.WIDTH] = COLOR_BORDER;
                     }
                  }
               }
               // This copies screen columns 4 to 69 of rows 1 to 63, the whole field with its
               // edges, so the claimed area shows at once.
               dg.drawPixels(screenPixels, false, 4+ GameContext.WIDTH * (1), GameContext.WIDTH, 4, 1, GRID_WIDTH, FIELD_HEIGHT, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }

            // This count covers the whole grid, but border rings are never empty, so only interior
            // cells count against the FIELD_WIDTH * FIELD_HEIGHT total.
            int emptyCount = 0;
            int total   = GRID_WIDTH*GRID_HEIGHT;

            for(int n = 0; n < total; n++)
            {
               if(grid[n] == CELL_EMPTY)
               {
                  emptyCount++;
               }
            }

            //Count remaining perc
            int newPercent = 100 - (emptyCount *100 / (FIELD_WIDTH * FIELD_HEIGHT));
            // Claimed percent is 100 minus the empty share rounded down, so it rounds up. For
            // example, 1000 empty cells of 3906 give 100 - 25 = 75. percentGained is the gain since
            // the previous closure.
            int percentGained = newPercent - percentClaimed;

            percentClaimed = (byte) newPercent;


            // The score adds 10 per percent, plus 500 for each whole ten percent gained in this
            // closure. A gain of 23 scores 230 + 2 * 500 = 1230, and a gain of 9 scores 90.
            score += percentGained*10 + percentGained/10*500;

            scoreDirty = true;

            // Winning compares against the target for level % 4, and every fourth cleared level
            // gives an extra life while lives is under 10. The whole picture is drawn over the
            // field at (6,1) and the frame returns; later paints return at once until keyPressed
            // starts the next level.
            if(percentClaimed >= targetPercent[level % 4])
            {
               context.playSound(GameContext.SOUND_WIN);
               state       = STATE_LEVEL_WON;
               levelsCleared++;

               if( levelsCleared % 4 == 0 && lives < 10 )
               {
                  lives++;
               }

               dg.drawPixels(screenPixels, false, 0, GameContext.WIDTH, 0, 0, GameContext.WIDTH, GameContext.HEIGHT, 0, DirectGraphics.TYPE_USHORT_444_RGB);
               dg.drawPixels(pictureTile, false, 0, FIELD_WIDTH, 6, 1, FIELD_WIDTH, FIELD_HEIGHT, 0, DirectGraphics.TYPE_USHORT_444_RGB);

               stateStartTime = System.currentTimeMillis();

               return;
            }

            // A closure that misses the target plays SOUND_LOSE, and play goes on.
            context.playSound(GameContext.SOUND_LOSE);
         }

         else if(newCell == CELL_BORDER)
         {
            //move on border

            // No trail is open while the cursor walks the border, so the saved pixels start over
            // and a long walk cannot fill the buffer.
            savedCount = 0;

            // A border cell for which GameUtil.isSurrounded returns true is refused. Any other
            // border cell becomes the cell a lost life returns to.
            if(GameUtil.isSurrounded(grid, newX, newY))
            {
               allowed = 0;
            }
            else
            {
               safeX = newX;
               safeY = newY;
            }
         }
         else if(newCell == CELL_CLAIMED)
         {
            // Can't step onto a claimed cell
            allowed = 0;
         }
         else if(oldCell == CELL_TRAIL && newCell == CELL_TRAIL)
         {
            allowed = 1;
         }


         // Trail as a target is refused after all the branches above, so the cursor never steps
         // onto its own open trail, even when moving from trail.
         if(newCell == CELL_TRAIL)
         {
            allowed = 0;
         }


         // An accepted step writes the grid line, keeping border cells, and paints the matching
         // screen line, where grid (x,y) is screen (x + 4, y - 1). paintLine also records each
         // replaced pixel for undo.
         if(allowed != 0)
         {
            if(cursor.posX != newX || cursor.posY != newY)
            {
               if(state != STATE_LEVEL_WON)
               {
                  fillGridLineIfNot(cursor.posX, cursor.posY, newX, newY, fillType, CELL_BORDER);
                  paintLine(4 + cursor.posX, -1 + cursor.posY, 4 + newX, -1 + newY, paintColor);
               }

               cursor.posX = newX;
               cursor.posY = newY;
            }
         }

         if(waitingRestart == false)
         {
            // A qix hit counts only outside the grace period. It starts the life-lost pause with
            // hit frames and, if vibration is on, vibrates.
            if(qix.consumeHit())
            {
               state       = STATE_LIFE_LOST;
               context.playSound(GameContext.SOUND_HIT);
               cursor.setFrameRange((byte) 16, (byte)29);
               waitingRestart = true;
               stateStartTime = System.currentTimeMillis();
               try
               {
                  //Vibe when player dies if vibration is on
                  if(context.vibrationOn)
                     DeviceControl.startVibra(100, 500);
               }
               catch(Exception e) {}
            }
         }
      }

      // Enemies move in every state except start and pause, including during the hit pauses. Each
      // enemy takes getMode() steps this frame, and a hit is checked after every step.
      if(state != STATE_PAUSED && state != STATE_START)
      {
         hit = 0;
         for(int i = 0; i < enemyCount; i++)
         {
            for(int j = enemies[i].getMode() ; j > 0 ; j--)
            {
               enemies[i].step(grid);
               // Clearing bit 0 compares 2 by 2 blocks: cursor (21,40) and enemy (20,41) both
               // become (20,40), which is a hit.
               hit |= ((cursor.posX & ~1) == (enemies[i].posX & ~1) && (cursor.posY & ~1) == (enemies[i].posY & ~1)) ? 1 : 0;
            }
         }

         // An enemy hit during the grace period is ignored.
         if(hit != 0)
         {
            if(waitingRestart == false)
            {
               state       = STATE_ENEMY_HIT;
               context.playSound(GameContext.SOUND_HIT);
               cursor.setFrameRange((byte) 16, (byte)29);
               waitingRestart = true;
               stateStartTime = System.currentTimeMillis();
               try
               {
                  //Vibe when player dies if vibration is on
                  if(context.vibrationOn)
                     DeviceControl.startVibra(100, 500);
               }
               catch(Exception e) {}
            }
         }
      }

      if(scoreDirty)
      {
         // Copies screenPixels from screen column 70, rows 5 to 44, into the HUD image at (0,5) to
         // erase the old digits. The texts are then drawn in HUD coordinates, which are screen x
         // minus 70.
         hudDirect.drawPixels(screenPixels, false, 70 + GameContext.WIDTH * 5, GameContext.WIDTH, 0, 5, 25, 40, 0, DirectGraphics.TYPE_USHORT_444_RGB);

         drawHud(hudGraphics, 2, 5);
         drawText(hudGraphics, "level", 5, 15);
         drawNumber(hudGraphics, level, GameContext.WIDTH - 15 - 70, 22);
         drawText(hudGraphics, "score", 4, 32);
         drawScore(hudGraphics, score, GameContext.WIDTH - 24 - 70, 39);

         scoreDirty =false;
         hudDirty = true;
      }

      if(livesDirty)
      {
         // Same as the score block, for the lives block in rows 49 to 61.
         hudDirect.drawPixels(screenPixels, false, 70 + GameContext.WIDTH * 49, GameContext.WIDTH, 0, 49, 25, 13, 0, DirectGraphics.TYPE_USHORT_444_RGB);

         drawText(hudGraphics, "lives", 4, 49);
         drawNumber(hudGraphics, lives, GameContext.WIDTH - 18 - 70, 56);
         livesDirty = false;
         hudDirty = true;
      }

      //Let's blit the area on screen!
      if(hudDirty)
      {
         g.drawImage(hudImage, 70, 0, 0);
         hudDirty = false;
      }

      //Blit the cursor
      cursor.drawOnce(dg);

      // Enemies are drawn after the cursor, over the background restored at the top of this frame.
      for(int i = 0; i < enemyCount; i++)
      {
         enemies[i].draw(dg);
      }

      // advance gets true only in the start and paused states, which are below STATE_PLAYING;
      // states from STATE_LEVEL_WON upward have returned before this point.
      if(state > STATE_PAUSED)
      {
         qix.advance(grid, false);
      }
      else
      {
         qix.advance(grid, true);
      }

      qix.draw(g,grid);

      // The pause label is centred over the field at x = FIELD_WIDTH / 2 + 6 = 37.
      if(state == STATE_PAUSED)
      {
         g.setColor(0, 0, 0);
         g.setFont(context.boldFont);
         g.drawString("Pause", FIELD_WIDTH / 2 + 6, 10, Graphics.HCENTER | Graphics.TOP);
      }
   }

   /**
    * Drops every per-game array and object so they can be collected; run calls this once the game
    * has ended, before switching screens. enemyCount still matches the last level's enemies array
    * here.
    */
   private void releaseResources()
   {
      //This method is used to clean the resources in order for the GC to collect them

      grid = null;

      if(qix != null)
      {
         qix.release();
         qix = null;
      }

      for(int i = 0; i < enemyCount; i++)
      {
         enemies[i].release();
         enemies[i] = null;
      }

      enemies = null;

      if(cursor != null)
      {
         cursor.release();
         cursor = null;
      }

      savedPixels          = null;
      screenPixels   = null;
      pictureTile          = null;
      savedPos          = null;
      savedIndex          = null;

      targetPercent  = null;
      levelEnemies   = null;
      lettersImage   = null;
      hudImage       = null;

      System.gc();
   }

   /**
    * Key events only set keyDirection, keyHeld and state, and paint reads them on the next frame.
    * While a key is held, further presses return early, so one key steers at a time.
    */
   public void keyPressed(int keyCode)
   {
      int keyGame = getGameAction(keyCode);

      if(keyHeld)
      {
         return;
      }

      keyDirection = 0;
      if(state == STATE_PLAYING)
      {
         switch(keyCode)
         {
            case FullCanvas.KEY_SOFTKEY2: //right soft key aborts the game
               // Holding the right soft key only marks it as held; keyReleased turns its release
               // during play into an abort.
               keyDirection = FullCanvas.KEY_SOFTKEY2;
               keyHeld         = true;
               break;

            case FullCanvas.KEY_SOFTKEY1: //left soft key pauses
               keyDirection = FullCanvas.KEY_SOFTKEY1;
               state           = STATE_PAUSED;
               break;

            case Canvas.KEY_NUM2:
               keyDirection = Canvas.UP;
               keyHeld         = true;
               break;

            case Canvas.KEY_NUM4:
               keyDirection = Canvas.LEFT;
               keyHeld         = true;
               break;

            case Canvas.KEY_NUM5:
               keyDirection = Canvas.FIRE;
               keyHeld         = true;
               break;

            case Canvas.KEY_NUM6:
               keyDirection = Canvas.RIGHT;
               keyHeld         = true;
               break;

            case Canvas.KEY_NUM8:
               keyDirection = Canvas.DOWN;
               keyHeld         = true;
               break;

            // Keys without a number mapping fall back to their game action, and GAME_A acts as UP.
            default:

               switch(keyGame)
               {
                  case Canvas.UP:
                  case Canvas.DOWN:
                  case Canvas.LEFT:
                  case Canvas.RIGHT:
                  case Canvas.FIRE:
                     keyDirection = keyGame;
                     keyHeld         = true;
                     break;

                  case Canvas.GAME_A:
                     keyDirection = Canvas.UP;
                     keyHeld         = true;
                     break;
               }
               break;
         }
      }
      else if(state == STATE_PAUSED)
      {
         // While paused, only the left soft key has an effect: it resumes play with a full redraw
         // of the buffer.
         if(keyCode == FullCanvas.KEY_SOFTKEY1)
         {
            state          = STATE_PLAYING;
            fullRedraw     = true;
         }
      }
      else if(state == STATE_LEVEL_WON)
      {
            // After a won level, any key pressed more than 1.5 seconds later advances to the next
            // level.
            if(System.currentTimeMillis()-stateStartTime > 1500)
            {
               level++;
               loadLevel();
               return;
            }
      }
   }

   public void keyReleased(int keyCode)
   {
      // Any release stops movement, whichever key was held.
      keyHeld = false;

      if(keyCode == FullCanvas.KEY_SOFTKEY2) //right soft key aborts the game
      {
         // Releasing the right soft key during play starts the abort pause, and paint ends the
         // game 3 seconds later.
         if(state == STATE_PLAYING)
         {
            state          = STATE_ABORTED;
            context.playSound(GameContext.SOUND_HIT);
            cursor.setFrameRange((byte) 16, (byte)29);
            waitingRestart = true;
            stateStartTime = System.currentTimeMillis();
         }
      }
   }

   /**
    * Paints the screen row from one end to the other, excluding the start column: a forward span
    * drops minX, and a swapped span drops the old start, which is now maxX. From column 20 to 22
    * it paints 21 and 22; from 22 to 20 it paints 20 and 21. Each old pixel is saved with its grid
    * and screen index for undo.
    */
   private void paintRowSpan(int row, int minX, int maxX, short color)
   {
      // Paint columns minX..maxX of the screen row
      int gridOffset = ((row + CELL_BORDER) * GRID_WIDTH);
      int screenOffs = row * GameContext.WIDTH;

      int tmp;

      if(minX > maxX)
      {
         tmp = maxX;
         maxX = minX;
         minX = tmp;

         maxX--;
      }
      else
      {
         minX++;
      }

      for(int i = minX; i <= maxX; i++)
      {
         savedPixels[savedCount]          = screenPixels[screenOffs + i];
         // row is a screen row (grid y - 1) and i is a screen column (grid x + 4). gridOffset
         // adds CELL_BORDER's value 1 to the row, and this line subtracts BORDER_SIZE's 4 to get
         // the grid index back. Changing either constant shifts the recorded cells.
         savedPos[savedCount]          = gridOffset + i - BORDER_SIZE;
         savedIndex[savedCount++] = screenOffs + i;
         screenPixels[screenOffs + i]   = color;
      }
   }

   /**
    * Column form of paintRowSpan, with the same start-excluded rule and the same undo records;
    * both offsets advance by one row per step.
    */
   private void paintColumnSpan(int col, int minY, int maxY, short color)
   {
      // Paint rows minY..maxY of the screen column col
      int tmp;

      if(minY > maxY)
      {
         tmp = maxY;
         maxY = minY;
         minY = tmp;
         maxY--;
      }
      else
      {
         minY++;
      }

      int screenOffset, gridOffset;

      screenOffset = minY * GameContext.WIDTH;
      gridOffset   = (minY + CELL_BORDER) * GRID_WIDTH;

      for(int i = minY; i <= maxY; i++)
      {
         savedPixels[savedCount]              = screenPixels[screenOffset + col];
         // This is the same conversion as in paintRowSpan: the row gets CELL_BORDER (1) added
         // and the screen column loses BORDER_SIZE (4).
         savedPos[savedCount]              = gridOffset + col - BORDER_SIZE;
         savedIndex[savedCount++]     = screenOffset + col;
         screenPixels[screenOffset + col]       = color;

         screenOffset += GameContext.WIDTH;
         gridOffset += GRID_WIDTH;
      }
   }

   /**
    * A move along x calls paintRowSpan, which paints a stretch of one screen row given by its
    * first argument. A move along y calls paintColumnSpan, which paints a stretch of one screen
    * column. Moves are straight, so one coordinate always matches.
    */
   private void paintLine(int startX, int startY, int endX, int endY, short color)
   {
      if(startX != endX)
      {
         paintRowSpan(startY, startX, endX, color);
      }
      else
      {
         paintColumnSpan(startX, startY, endY, color);
      }
   }

   /**
    * row picks a grid row and minX..maxX run along x. Both ends are filled, in either order.
    */
   private void fillGridRow(int row, int minX, int maxX, byte fillType)
   {
      // Fill cells minX..maxX of the row with fillType
      int index = row * GRID_WIDTH;

      int tmp;

      if(minX > maxX)
      {
         tmp = maxX;
         maxX = minX;
         minX = tmp;
      }

      for(int i = minX; i <= maxX; i++)
      {
         grid[i + index] = fillType;
      }
   }

   /**
    * col picks a grid column and minY..maxY are rows, both ends inclusive.
    */
   private void fillGridColumn(int col, int minY, int maxY, byte fillType)
   {
      // Fill cells minY..maxY of column col with fillType
      int tmp;

      if(minY > maxY)
      {
         tmp = maxY;
         maxY = minY;
         minY = tmp;
      }

      int offset = minY * GRID_WIDTH;

      for(int i = minY; i <= maxY; i++)
      {
         grid[col + offset] = fillType;
         offset += GRID_WIDTH;
      }
   }

   /**
    * Works like paintLine, but on grid coordinates and with both ends filled.
    */
   private void fillGridLine(int startX, int startY, int endX, int endY, byte fillType)
   {
      if(startX != endX)
      {
         fillGridRow(startY, startX, endX, fillType);
      }
      else
      {
         fillGridColumn(startX, startY, endY, fillType);
      }
   }

   /**
    * Works like fillGridRow, but cells already equal to keepType keep their value.
    */
   private void fillGridRowIfNot(int row, int minX, int maxX, byte fillType, byte keepType)
   {
      // Fill cells minX..maxX of the row with fillType
      int index = row * GRID_WIDTH;

      int tmp;

      if(minX > maxX)
      {
         tmp = maxX;
         maxX = minX;
         minX = tmp;
      }

      for(int i = minX; i <= maxX; i++)
      {
         if(grid[i + index] != keepType)
         {
            grid[i + index] = fillType;
         }
      }
   }

   /**
    * Column form of fillGridRowIfNot: cells equal to keepType keep their value.
    */
   private void fillGridColumnIfNot(int col, int minY, int maxY, byte fillType, byte keepType)
   {
      // Fill cells minY..maxY of column col with fillType
      int tmp;

      if(minY > maxY)
      {
         tmp = maxY;
         maxY = minY;
         minY = tmp;
      }

      int offset = minY * GRID_WIDTH;

      for(int i = minY; i <= maxY; i++)
      {
         if(grid[col + offset] != keepType)
         {
            grid[col + offset] = fillType;
         }
         offset += GRID_WIDTH;
      }
   }

   /**
    * paint passes CELL_BORDER as keepType, so a move along or onto the edge never turns border
    * cells into trail.
    */
   private void fillGridLineIfNot(int startX, int startY, int endX, int endY, byte fillType, byte keepType)
   {
      if(startX != endX)
      {
         fillGridRowIfNot(startY, startX, endX, fillType, keepType);
      }
      else
      {
         fillGridColumnIfNot(startX, startY, endY, fillType, keepType);
      }
   }

   /**
    * Scanline fill of the area connected to the seed that shares the seed's value. It walks left
    * to the start of the run, fills rightwards, then recurses into every cell above and below the
    * run that still has the old value. There is no bounds check; the outer border ring is never
    * empty, so it stops every walk inside the array. fillType must differ from the seed's value,
    * or recursion would keep revisiting filled rows.
    */
   private void floodFill(int atX, int atY, byte fillType)
   {
      //Flood fill routine - fill a 'bubble' of equal-colored cells recursively

      // Special case for looking up surroundings:
      int offset     = atX + atY * GRID_WIDTH;
      int findType   = grid[offset];

      // Find start of line:
      while(grid[offset - 1] == findType)
      {
         offset--;
         atX--;
      }

      int runWidth   = 0;

      // Fill line rightwards:
      while(grid[offset + runWidth] == findType)
      {
         grid[offset + runWidth] = fillType;
         runWidth++;
      }

      // Fill upwards line:
      for(int i = 0; i < runWidth; i++)
      {
         // Cells filled by an earlier recursive call no longer match, so each cell is filled once.
         if(grid[offset + i - GRID_WIDTH] == findType)
         {
            floodFill(atX + i, atY - 1, fillType);
         }
      }

      // Fill downwards line:
      for(int i = 0; i < runWidth; i++)
      {
         if(grid[offset + i + GRID_WIDTH] == findType)
         {
            floodFill(atX + i, atY + 1, fillType);
         }
      }
   }
   /**
    * Outlines the rectangle with fillType, corners included, and leaves the inside alone.
    */
   private void fillBox(int minX, int minY, int maxX, int maxY, byte fillType)
   {
      fillGridRow(minY, minX, maxX, fillType);
      fillGridRow(maxY, minX, maxX, fillType);

      fillGridColumn(minX, minY, maxY, fillType);
      fillGridColumn(maxX, minY, maxY, fillType);
   }

   public void setPaused(boolean flag)
   {
      // Only the start phase and play pause, so a lost life, an abort, a won level or the game's
      // end keeps its state while hidden.
      if( flag )
      {
         if( state <= STATE_PLAYING )
            state = STATE_PAUSED;
      }
      else
         state = STATE_PLAYING;
   }

   /**
    * Loads the digit and letter strips and makes the 26-pixel-wide HUD image that paint draws at
    * screen x 70. It then sets the game counters and the undo index arrays and calls loadLevel,
    * which starts the game thread.
    */
   public QixCanvas(byte level)
   {
      context     = GameContext.getInstance();

      try
      {
         digitsImage    = Image.createImage(GameContext.RES_PATH + "cif.png");
         lettersImage   = Image.createImage(GameContext.RES_PATH + "letters.png");

         hudImage      = Image.createImage(26, GameContext.HEIGHT);
         hudGraphics   = hudImage.getGraphics();
         hudDirect    = DirectUtils.getDirectGraphics(hudGraphics);
      }
      catch( Exception e )
      {
      }

      this.level  = level;
      lives       = 3;


      score       = 0;
      spareByte   = 0;
      phase       = 0;

      moveCount      = 0;
      keyDirection   = 0;
      keyHeld        = false;

      levelsCleared  = 0;

      savedIndex     = new int[2000];
      savedPos       = new int[2000];

      DeviceControl.setLights(0, 100);

      loadLevel();
   }

   public void showNotify()
   {

   }

   /**
    * Hiding the canvas pauses play. showNotify does nothing, so play resumes only through the left
    * soft key.
    */
   public void hideNotify()
   {
      setPaused(true);
   }

   //Reference to the game context
   public GameContext context;

   /**
    * running keeps the game loop going; paint and loadLevel clear it to end the loop.
    */
   private boolean running;
   private boolean threadAlive;

   //Game state holder variables
   private int keyDirection;
   private boolean keyHeld;

   /**
    * Holds one of the STATE_ values. Checks in paint, setPaused and run rely on their numeric
    * order.
    */
   private byte state;

   /**
    * The cursor's posX and posY are grid coordinates.
    */
   private Sprite cursor;

   private byte lives;
   private byte spareByte;
   private int score;


   private int moveCount;

   /**
    * Percent of the field claimed, from 0 to 100.
    */
   private byte percentClaimed;
   private byte phase;
   private byte levelsCleared;
   private boolean waitingRestart;

   // Level specific
   private byte level;
   /**
    * A strip of 3-pixel-wide glyphs, with glyph k at x offset k * 3.
    */
   private Image digitsImage;

   private Image lettersImage;

   /**
    * CELL_FLOODED exists only during a closure, and CELL_OPEN shares the value 0 with CELL_EMPTY.
    */
   public final static byte CELL_EMPTY    = 0;
   public final static byte CELL_BORDER    = 1;
   public final static byte CELL_TRAIL = 2;
   public final static byte CELL_FLOODED   = 3;
   public final static byte CELL_OPEN  = 0;
   public final static byte CELL_CLAIMED     = 5;

   /**
    * The grid adds two cells on each side of the field for the two border rings: 62 + 4 = 66 and
    * 63 + 4 = 67.
    */
   public final static int FIELD_WIDTH    = 62;
   public final static int FIELD_HEIGHT   = 63;
   public final static int GRID_WIDTH = 66;
   public final static int GRID_HEIGHT = 67;

   /**
    * BORDER_SIZE is the screen column of grid column 0, so grid (x,y) is screen (x + 4, y - 1).
    */
   public final static byte BORDER_SIZE   = 4;

   public final static byte NO_DIRECTION     = -1;
   private static final int COLOR_BORDER  = 0x0fff;
   private static final int COLOR_TRAIL = 0x0363;
   private static final int COLOR_WHITE = 0xffffff;
   private static final int COLOR_BACKGROUND = 0xa3a3a3;

   private byte[] grid;           //the grid
   private MazeWalker[] enemies;
   /**
    * Number of slots in use at the front of enemies.
    */
   private byte enemyCount;

   /**
    * The last border cell the cursor stood on, where a lost life returns it.
    */
   private int safeX;
   private int safeY;

   private boolean fullRedraw;

   /**
    * Start time of the current timed phase; the 3-second pauses and the 1.5-second wait after a
    * won level count from it.
    */
   private long stateStartTime;

   private QixEngine qix;

   private final static byte STATE_START    = 0;
   private final static byte STATE_PAUSED    = 1;
   private final static byte STATE_PLAYING   = 2;
   private final static byte STATE_LIFE_LOST    = 3; //Losing live
   private final static byte STATE_ENEMY_HIT  = 4; //Hit by an enemy
   private final static byte STATE_ABORTED   = 5; //User aborted
   private final static byte STATE_LEVEL_WON  = 6; //Level completed
   private final static byte STATE_ENDING   = 7; //Last level completed
   private final static byte STATE_OVER     = 8; //Game over


   /**
    * Undo records for the open trail: the old pixel, grid index and screen index of each painted
    * pixel, with savedCount entries in use.
    */
   private short[] savedPixels;
   private short[] screenPixels;
   private short[] pictureTile;
   private int[] savedIndex;
   private int[] savedPos;
   private int savedCount;

   private int totalElapsed; //For debugging

   private int frameCount; //For debugging

   private Image hudImage;
   private Graphics hudGraphics;
   private DirectGraphics hudDirect;


   /**
    * scoreDirty and livesDirty mark which HUD block needs redrawing, and hudDirty makes paint draw
    * the HUD image.
    */
   private boolean livesDirty, scoreDirty, hudDirty;

   /**
    * Target percent per level, chosen by level % 4.
    */
   private byte[] targetPercent = {70, 75, 80, 85};
   /**
    * One row per level with up to four enemy types. Types 1 to 3 choose an image from loadLevel's
    * list, and 0 means no enemy.
    */
   private byte[][] levelEnemies =
   {
      {1, 0, 0, 0},
      {1, 0, 0, 0},
      {2, 0, 0, 0},

      {1, 1, 0, 0},
      {2, 1, 0, 0},
      {2, 2, 0, 0},
      {2, 2, 0, 0},
      {2, 2, 0, 0},
      {2, 2, 0, 0},

      {3, 1, 0, 0},
      {3, 1, 0, 0},
      {3, 1, 0, 0},
      {3, 1, 0, 0},


      {3, 2, 0, 0},
      {3, 2, 0, 0},
      {3, 2, 0, 0},
      {3, 2, 0, 0},
      {3, 3, 0, 0},
      {3, 3, 0, 0},
      {3, 3, 0, 0},
      {3, 3, 0, 0},
      {2, 2, 1, 0},
      {2, 2, 1, 0},
      {2, 2, 1, 0},
      {2, 2, 1, 0},
      {2, 2, 2, 0},
      {2, 2, 2, 0},
      {2, 2, 2, 0},
      {2, 2, 2, 0},
      {3, 2, 2, 0},
      {3, 2, 2, 0},
      {3, 2, 2, 0},
      {3, 2, 2, 0},
      {3, 2, 1, 1},
      {3, 2, 1, 1},
      {3, 2, 1, 1},
      {3, 2, 1, 1},
      {3, 3, 2, 2},
      {3, 3, 2, 2},
      {3, 3, 2, 2},
      {3, 3, 2, 2},
   };

   /**
    * loadLevel ends the game when level reaches this value.
    */
   private static final byte MAX_LEVEL = 40;

   //Timer
   private Thread gameThread;

   /**
    * Starts the game loop thread.
    */
   public void startThread()
   {
      // gameThread is replaced on each start; an older loop sees the change and ends.
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Main loop: repaints about every 100 ms while running, then ends the
    * game and returns to the menu when the game is over.
    */
   public void run()
   {
      running = true;
      threadAlive = true;

      long frameStart;

      int waitTime = 100;
      frameCount = 0;
      totalElapsed = 0;
      // A loop whose thread a new level has replaced ends, even when the new one set running.
      while(running && gameThread == Thread.currentThread())
      {
         frameStart = System.currentTimeMillis();

         try
         {
            repaint();
            serviceRepaints();
         }
         catch(Exception e) {}

         int timeElapsed   = (int)(System.currentTimeMillis() - frameStart);
         totalElapsed  += timeElapsed;

         // Sleeping for the rest of the 100 ms keeps a steady tick. A frame that took 30 ms sleeps
         // 70, and a frame over 100 ms does not sleep.
         if(timeElapsed < waitTime && running)
         {
            try
            {
               Thread.sleep(waitTime - timeElapsed);
            }
            catch (Exception e)
            {
               System.out.println("ex");
            }
         }
      }
      threadAlive = false;

      // Only the current loop clears gameThread, so a replaced loop leaves the new thread's
      // reference alone.
      if(gameThread == Thread.currentThread())
         gameThread = null;
      System.gc();

      System.out.println("END THREAD");

      System.out.println("before end game");

      // Only STATE_ENDING and STATE_OVER end the game. A loop stopped by a level change arrives
      // here in a lower state and just ends.
      if(state >= STATE_ENDING)
      {
            releaseResources();

            // The high score store records the level reached. The final score then goes to the app
            // before the end screen is shown.
            HighScores hs = new HighScores();
            hs.setStoredLevel(level);
            hs.setRecord(22, String.valueOf(level));
            hs.close();
            hs = null;

            context.app.score = score;
            context.app.finishGame();

            System.out.println("before returning to menu");

            if(state == STATE_ENDING)
               context.app.showScreen(Chix.SCREEN_WON);
            else
               context.app.showScreen(Chix.SCREEN_GAME_OVER);

            try
            {
               Thread.sleep(100);
            }
            catch(Exception ex)
            {
            }
      }

   }


}
