package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every animation frame in one 4444 ARGB short array. Frame n starts at n*w*h: with 16x16
 * frames, frame 3 starts at 768. This works only when the image is one frame wide, with the frames
 * stacked vertically.
 */
public class Sprite {
    
    // image data as array of pixels
    private short []pixels = null;
    
    // sprite info
    private byte frameWidth, frameHeight;
    
    // sprite position in world and on screen
    public byte offsetX, offsetY;
    public int posX, posY;
    
    // the frame
    private byte frame;
    
    // animation control
    private byte frameDelay, firstFrame, lastFrame;
    private byte tick;
    
    // if the sprite is active to draw
    private boolean active;

    // creates a sprite at specific position
    public Sprite(Image bitmap, Graphics context, byte w, byte h, int x, int y, byte offX, byte offY, byte delay) {
        
       frameWidth = w;
       frameHeight = h;
        
       posX = x;
       posY = y;
       
       offsetX = offX;
       offsetY = offY;
        
       frameDelay = delay;
        
       // retrieve the pixel data to draw efficiently
       DirectGraphics dg = DirectUtils.getDirectGraphics(context);
       
        // Pixels are read from context at its origin, not from bitmap. bitmap only supplies the
        // size, so context must already hold the image there.
        pixels = new short[bitmap.getWidth() * bitmap.getHeight()];
        dg.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), DirectGraphics.TYPE_USHORT_4444_ARGB);
               
        active = true;
        frame = 0;
    }   

    // draw
    public void draw(DirectGraphics dg) {
       
        if (active == false) return;

        try {
           // draw sprite
           dg.drawPixels(pixels, true, (frameWidth * frameHeight) * frame, frameWidth, posX + offsetX, posY + offsetY, frameWidth, frameHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception e) {
          System.out.println("draw sprite exception");
          // pixels is null after release
          if (pixels != null) System.out.println(pixels.length);
        }
        
        // The frame advances every frameDelay+1 draws. With delay 2, it changes on every third
        // draw.
        if (tick++ >= frameDelay) {
           tick = 0;
           frame++;
           if (frame > lastFrame) frame = firstFrame;
        }
    }

   // draw, deactivating the sprite once its frame passes 20
    public void drawOnce(DirectGraphics dg) {
       
        if (active == false) return;

        try {
           // draw sprite
           dg.drawPixels(pixels, true, (frameWidth * frameHeight) * frame, frameWidth, posX + offsetX, posY + offsetY, frameWidth, frameHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception e) {
          System.out.println("draw sprite exception");
          // pixels is null after release
          if (pixels != null) System.out.println(pixels.length);
        }
        
        if (tick++ >= frameDelay) {
           tick = 0;
           frame++;
           // A sprite stops only when it runs past a lastFrame of 20 or more. With range 15..25 it
           // stops after 25, while range 0..5 keeps looping.
           if (frame > lastFrame) {
              
              // end display if we're passed the lastframe
              if (frame > 20) {
                 active = false;
              } else {
                 frame = firstFrame;
              }
           }
        }
    }

    // set frame range
    public void setFrameRange(byte begin, byte end) {
       
        // tick is not reset, so the first change may come early.
        firstFrame = begin;
        lastFrame = end;
        frame = begin;
    }
    
    // set if sprite is active or not
    public void setActive(boolean a) {
    
       active = a; 
    }

    // get dimensions
    public int getFrameWidth() {
       return this.frameWidth;
    }
    
    public int getFrameHeight() {
       return this.frameHeight;
    }    

    public int getScreenX() {
       return posX + offsetX;
    }

    public int getScreenY() {
       return posY + offsetY;
    }    

    // release image
    public void release() {
       
       // Drawing after this throws. The exception is caught and printed in draw.
       pixels = null;
       
       // really important
       System.gc();
    }
}
