/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), written for the
 * emulator from the game's calls: 16-bit pixels, 4 bits a channel, read from and drawn to a
 * Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Reads the pixels under the graphics of a mutable image and packs them in format.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                          int width, int height, int format) {
        Image image;
        try {
            // the emulator's Graphics of a mutable image hands out that image
            image = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
        } catch (Exception e) {
            throw new IllegalArgumentException("no image under this graphics: " + e);
        }
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(),
                     width, height);
        int alphaMask = format == TYPE_USHORT_4444_ARGB ? 0xf000 : 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xf000) & alphaMask
                        | ((c >> 12) & 0x0f00) | ((c >> 8) & 0x00f0) | ((c >> 4) & 0x000f));
            }
        }
    }

    /**
     * Unpacks pixels of format and draws them at (x, y), clipped like any drawing; the alpha of
     * 4444 counts when transparency is true. manipulation is not used by the game (always 0).
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        // the emulator's drawRGB refuses a region outside its target: draw the clipped part
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
        int w = right - left;
        int[] argb = new int[w * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                int p = pixels[offset + (row - y) * scanlength + (col - x)];
                int a = alpha ? ((p >> 12) & 0xf) * 0x11 : 0xff;
                argb[(row - top) * w + (col - left)] = a << 24 | ((p >> 8) & 0xf) * 0x110000
                        | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        graphics.drawRGB(argb, 0, w, left, top, w, bottom - top, alpha);
    }
}
