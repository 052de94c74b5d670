/*
 * A sprite that walks one cell per call to step() along the cells of a byte maze that hold 1,
 * where a cell's index is x + y * QixCanvas.GRID_WIDTH. step() keeps the current direction while
 * the next cell is open, in bounds and not reported by GameUtil.isSurrounded. Otherwise it turns
 * perpendicular, and as a last resort it draws random directions. Exceptions in both movement
 * methods are caught and ignored, so an error leaves the position unchanged for that call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MazeWalker extends Sprite
{

    /**
     * After randomizeDirection, one of these is 0 and the other is +1 or -1.
     */
    private int dx, dy;
    /**
     * Only stored by the constructor and returned by getMode.
     */
    private byte mode;
    
    public MazeWalker(Image img, Graphics g, int x, int y, byte m)
    {
        super(img,g,(byte)8,(byte)8,0,0,(byte)0,(byte)-5,(byte)1);
        super.setFrameRange((byte)0, (byte)15);
        mode = m;
        super.posX = x;
        super.posY = y;
        // Runs after posX and posY are set, because the choice of axis depends on the position.
        randomizeDirection();
    }
    
    /**
     * Moves horizontally when posX is neither 0 nor 65 and either a coin flip says so or posY is
     * row 0 or row 66; otherwise it moves vertically.
     */
    private void randomizeDirection()
    {
        try
        {
            Random rn = new Random();
        
            if((super.posX != 0) && (super.posX != 65) && ((Math.abs(rn.nextInt()%2) == 1) || (super.posY == 0) || (super.posY == 66)))
            {
                // rn.nextInt()%2 is -1, 0 or 1. For example, dx = 1 and a remainder of 1 gives dx
                // = -1, and any other remainder gives dx = 1.
                if(dx == (rn.nextInt()%2))
                    dx = -1;
                else
                    dx = 1;
                dy = 0;
            }
            else
            {
                dx = 0;
                // With abs the remainder is 0 or 1, so a current dy of 0 becomes -1 only when the
                // remainder is 0.
                if(dy == Math.abs(rn.nextInt()%2))
                    dy = -1;
                else
                    dy = 1;
            } // end if
        }
        catch(Exception e)
        {
            /* Just don't crash if we get an error */
        }
    }
    
    public void step(byte[] maze)
    {
        try
        {
            int oldDx, oldDy, newindex;
            
            oldDx = dx;
            oldDy = dy;
            
            newindex = super.posX + dx + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
            // When the current cell is surrounded, the walker tries down, then up, or right, then
            // left, and reverts to the old direction if the target is not 1 or drops below 1. It
            // then moves and returns without running the later checks.
            if(GameUtil.isSurrounded(maze, super.posX, super.posY))
            {   // flip-flop...maybe it can escape eventually.
                if(dx != 0)
                {
                    dx = 0; 
                    dy = 1;
                    newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
                    if(maze[newindex] != 1 || super.posY == 65)
                    {
                        dy = -1;
                        newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
                    }
                }
                else
                {
                    dy = 0; 
                    dx = 1;
                    newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
                    if(maze[newindex] != 1 || super.posX == 64)
                    {
                        dx = -1;
                        newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
                    }
                }
                
                if(maze[newindex] != 1 ||
                   (super.posX + dx < 1 || super.posY + dy < 1 ))
                {
                    dx = oldDx;
                    dy = oldDy;
                }
                super.posX += dx;
                super.posY += dy;
                return;
            }
            
            boolean boundaryFlag = false;
            // The next cell must keep x within 1..64 and y within 1..65.
            if(super.posX + dx < 1 || super.posX + dx > 64 || super.posY + dy < 1 || super.posY + dy > 65)
                boundaryFlag = true;
            // check to see if the road was closed behind us or we hit a wall
            if(boundaryFlag == true || maze[newindex] != 1 || GameUtil.isSurrounded(maze,super.posX + dx, super.posY+dy))
            {
                if(dx != 0)
                {
                    dx = 0;
                    dy = 1;
                    newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
               
                    if(maze[newindex] != 1 || GameUtil.isSurrounded(maze,super.posX + dx, super.posY+dy))
                    {
                        dy = -dy;
                        newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
                    }
                }
                else
                {
                    dy = 0; 
                    dx = 1;
                    newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
                    if(maze[newindex] != 1 || GameUtil.isSurrounded(maze,super.posX + dx, super.posY+dy))
                    {
                        dx = -dx;
                        newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
                    }
                }
                // If the perpendicular cell is also surrounded and no boundary was hit, the walker
                // keeps its old heading.
                if(boundaryFlag == false && GameUtil.isSurrounded(maze,super.posX + dx, super.posY+dy))
                {   
                    dx = oldDx;
                    dy = oldDy;
                    newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
                }
            }
            // keep picking new directions until the next square is open
            while(maze[newindex] != 1)
            {
                randomizeDirection();
                newindex = (super.posX + dx) + ((super.posY + dy) * QixCanvas.GRID_WIDTH);
            }
            super.posX += dx;
            super.posY += dy;
        }
        catch(Exception e)
        {
            // no crashes!!!
        }
    }
    
    public byte getMode()
    {
        return mode;
    }
    
    public void release()
    {
        super.release();
        // Asks for garbage collection after Sprite's own release.
        System.gc();
    }
}
