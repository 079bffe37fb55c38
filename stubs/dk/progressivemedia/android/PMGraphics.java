package dk.progressivemedia.android;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Stands in for the native renderer (librflib). Plain Java: it keeps the target size, clip and
 * colour, and paints filled rectangles and the destination rectangle of each image draw into an
 * image the size of the virtual screen, one colour per GL texture name.
 */
public final class PMGraphics {
    private static BufferedImage image;
    private static int targetWidth, targetHeight;
    private static int clipX, clipY, clipWidth, clipHeight;
    private static int color;

    public static void init() {
    }

    public static void deinit() {
    }

    /** Sets the virtual screen size (the offsets place it on the surface); resets the clip to it. */
    public static void setScreen(int virtualW, int virtualH, int offsetX, int offsetY, boolean highRes) {
        if (image == null || targetWidth != virtualW || targetHeight != virtualH) {
            image = new BufferedImage(virtualW, virtualH, BufferedImage.TYPE_INT_RGB);
        }
        targetWidth = virtualW;
        targetHeight = virtualH;
        setClip(0, 0, virtualW, virtualH);
    }

    public static int getTargetWidth() {
        return targetWidth;
    }

    public static void beginFrame() {
    }

    /** Fills the whole target with the current colour. */
    public static void clear() {
        paint(0, 0, targetWidth, targetHeight, color, 255, false);
    }

    public static void flush() {
    }

    public static void setDirty(boolean dirty) {
    }

    public static void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    public static void setColor(int r, int g, int b) {
        color = (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }

    /** Fills the rectangle, cut to the clip, with the current colour. */
    public static void fillRect(int x, int y, int w, int h) {
        paint(x, y, w, h, color, 255, true);
    }

    public static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    public static int getClipX() {
        return clipX;
    }

    public static int getClipY() {
        return clipY;
    }

    public static int getClipWidth() {
        return clipWidth;
    }

    public static int getClipHeight() {
        return clipHeight;
    }

    /**
     * Paints the destination rectangle: w x h scaled by the 16.16 scales, with the anchor point at
     * (x, y), cut to the clip, in the texture's colour at the given alpha (0..255).
     */
    public static void drawImage(int glTexture, int blendMode, short w, short h, short anchorX, short anchorY,
                                 int u0, int v0, int u1, int v1, int x, int y, boolean flipX, int angleDeg,
                                 int alpha, int scaleX, int scaleY) {
        int dw = (int) ((long) w * scaleX >> 16);
        int dh = (int) ((long) h * scaleY >> 16);
        int rgb = Color.HSBtoRGB(glTexture * 0.618034f % 1f, 0.7f, 0.95f);
        paint(x - (int) ((long) anchorX * scaleX >> 16), y - (int) ((long) anchorY * scaleY >> 16), dw, dh, rgb, alpha, true);
    }

    /** The painted target, for saving as PNG; null before setScreen. */
    public static BufferedImage getImage() {
        return image;
    }

    private static void paint(int x, int y, int w, int h, int rgb, int alpha, boolean clipped) {
        if (image == null || alpha <= 0) {
            return;
        }
        Graphics2D g = image.createGraphics();
        if (clipped) {
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(alpha, 255) / 255f));
        g.setColor(new Color(rgb & 0xFFFFFF));
        g.fillRect(x, y, w, h);
        g.dispose();
    }
}
