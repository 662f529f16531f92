// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, built on MIDP 2.0:
// ARGB colour, 4444 pixel arrays read and drawn, images drawn flipped and rotated.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Only the RGB bits reach the Graphics colour, so the alpha byte is dropped, whereas Nokia's
     * DirectGraphics also takes the alpha for later drawing from this value.
     */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xffffff);
    }

    /** Flips first, then rotates counter-clockwise, as a MIDP Sprite transform. */
    private static int toSpriteTransform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = (manipulation & 0x1ff) % 360;
        if (flipH && flipV) {
            flipH = flipV = false;
            rotation = (rotation + 180) % 360;
        }
        if (flipV) {
            flipH = true;
            rotation = (rotation + 180) % 360;
        }
        // Sprite rotations turn clockwise; Nokia's turn counter-clockwise.
        if (!flipH) {
            return rotation == 90 ? Sprite.TRANS_ROT270 : rotation == 180 ? Sprite.TRANS_ROT180
                    : rotation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        }
        return rotation == 90 ? Sprite.TRANS_MIRROR_ROT270 : rotation == 180 ? Sprite.TRANS_MIRROR_ROT180
                : rotation == 270 ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_MIRROR;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (anchor == 0) {
            anchor = Graphics.LEFT | Graphics.TOP;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toSpriteTransform(manipulation), x, y, anchor);
    }

    /** Draws 4444 ARGB pixels; without transparency every pixel is opaque. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // The format argument is ignored and every call reads the pixels as 4444 ARGB, while
        // Nokia's DirectGraphics also handles its other pixel formats.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12 & 15) * 17 : 255;
                argb[row * width + col] = a << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        Image image = Image.createRGBImage(argb, width, height, true);
        g.drawRegion(image, 0, 0, width, height, toSpriteTransform(manipulation), x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Reads the pixels of the image this graphics draws on, as 4444 ARGB. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        // The format argument is ignored here too: pixels always come back as 4444 ARGB.
        int[] argb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8 | (p >> 12 & 15) << 4 | (p >> 4 & 15));
            }
        }
    }
}
