/*
 * Wraps the platform graphics calls for a fixed 480×320 target and draws text glyph by glyph from
 * font bitmaps using Palette metrics. The static block loads the native library and sets
 * blendSupported to true. setGlContext may turn blending off depending on the GL string the
 * context reports, which changes the draw mode drawText picks for one bitmap format. drawText
 * skips strings that lie entirely above or below the clip area, centres text when x is 32768, and
 * advances x by each glyph's width plus spacing.
 */
package app.graphics2;

import app.game.widget.ListContainer;

import dk.progressivemedia.android.PMGraphics;

import javax.microedition.khronos.opengles.GL10;

public final class Screen {
    public static GL10 gl = null;
    public static boolean blendSupported;

    static {
        System.loadLibrary("rflib");
        blendSupported = true;
    }

    public Screen() {
    }

    public static final void initGraphics() {
        PMGraphics.init();
    }

    public static final void setColor(int color) {
        PMGraphics.setColor(color);
    }

    public static final void setClip(int x, int y, int w, int h) {
        PMGraphics.setClip(x, y, w, h);
    }

    public static void drawText(int x, int y, String text, int font) {
        int textlen = text.length();
        int clipHeight = PMGraphics.getClipHeight();
        int clipY = PMGraphics.getClipY();
        // Only vertical overlap with the clip area is tested. With clipY 0, a height of 16 and y =
        // −20, the text bottom is −4, so nothing is drawn.
        if (Palette.height[font] + y >= clipY && clipHeight + clipY >= y) {
            // An x of 32768 centres the text on the screen.
            if (x == 32768) {
                // On a 480-wide target, text 100 wide starts at (480−100)/2 = 190.
                x = (PMGraphics.getTargetWidth() - Palette.measureText(text, font)) / 2;
            }

            FixedMath.load(Palette.fontIndex[font]);
            short bmp = FixedMath.images[Palette.fontIndex[font]].bitmapIndex;
            // The low four bits of the bitmap format pick the mode: 0 and 12 give 2; 13 gives 1 if
            // blending is supported, otherwise 2; every other value gives 0.
            short idx = (short)(FixedMath.formats[bmp] & 15);
            int mode = 0;
            switch (idx) {
                case 0:
                case 12:
                    mode = 2;
                    break;
                case 13:
                    if (blendSupported) {
                        mode = 1;
                    } else {
                        mode = 2;
                    }
                    break;
                default:
                    mode = 0;
                    break;
            }

            for (int i = 0; i < textlen; i++) {
                // The low byte is used so the character indexes Palette's 256-entry tables.
                char ch = (char) (text.charAt(i) & 255);

                int nextX;
                // Once x passes the target width, and for the code 0xf, x stops advancing and
                // nothing is drawn.
                if (x <= PMGraphics.getTargetWidth() && ch != 0xf) {
                    short lookup = Palette.glyphLookup[font][ch];
                    nextX = x;
                    if (Palette.glyphWidth[font] == null) {
                        nextX += Palette.fixedWidth[font];
                    } else {
                        nextX += Palette.glyphWidth[font][ch];
                    }
                    nextX += Palette.spacing[font];

                    // An unmapped character still moves x by its width plus spacing but draws
                    // nothing.
                    if (lookup != -1) {
                        int height = Palette.height[font];
                        int width;
                        if (Palette.glyphWidth[font] == null) {
                            width = Palette.fixedWidth[font];
                        } else {
                            width = Palette.glyphWidth[font][ch];
                        }

                        particle particle = FixedMath.textures[bmp];
                        // Source coordinates are 16.16 fixed point: pixel offsets are shifted left
                        // by 16 and then scaled by the texture's factors.
                        int srcX = ListContainer.fixedMul(Palette.bitOffset[font][lookup] << 16, particle.scaleX);
                        // The row offset is row × (height + 1), which matches Palette's one-pixel
                        // gap: row 2 with height 15 starts at 32.
                        int srcY = ListContainer.fixedMul((Palette.glyphRow[font][lookup] * (Palette.height[font] + 1)) << 16, particle.scaleY);
                        int srcWidth = ListContainer.fixedMul(width << 16, particle.scaleX);
                        int srcHeight = ListContainer.fixedMul(height << 16, particle.scaleY);
                        drawImage(particle.textureId, mode, (short) width, (short) height, (short) 0, (short) 0, srcX + 0, srcY + 0, srcX + srcWidth + 0, srcY + srcHeight + 0, x, y, false, 0, 255, 65536, 65536);
                    }

                } else {
                    nextX = x;
                }

                x = nextX;
            }

        }
    }

    public static final void drawImage(int bitmapId, int nMat, short aSrcSize, short aSrcSize2, short aDestTL, short aDestTL2, int aSrcTL2, int aDestBR, int aSrcTL, int aDestBR2, int rotX, int rotY, boolean tintColor, int tintColor2, int a, int rotation, int alpha) {
        PMGraphics.drawImage(bitmapId, nMat, aSrcSize, aSrcSize2, aDestTL, aDestTL2, aSrcTL2, aDestBR, aSrcTL, aDestBR2, rotX, rotY, tintColor, tintColor2, a, rotation, alpha);
    }

    public static final void setScreen(int portrait, int landscape, boolean flip) {
        PMGraphics.setScreen(480, 320, portrait, landscape, flip);
    }

    public static void setGlContext(GL10 glContext) {
        gl = glContext;
        // Reads a GL string through a numeric query. If it contains the first name checked,
        // blending is turned off and drawText uses mode 2 for format-13 bitmaps; the other two
        // matches change nothing.
        String extensions = glContext.glGetString(7937);

        if (extensions.contains("PowerVR")) {
            blendSupported = false;
        } else if (extensions.contains("PixelFlinger")) {
            ;
        } else if (extensions.contains("FIMG")) {
            ;
        }

    }

    public static final void beginFrame() {
        PMGraphics.beginFrame();
    }
    public static final void clear() {
        PMGraphics.clear();
    }
    public static final void flush() {
        PMGraphics.flush();
    }
    public static final void deinitGraphics() {
        PMGraphics.deinit();
    }
    public static final int getClipX() {
        return PMGraphics.getClipX();
    }
    public static final int getClipY() {
        return PMGraphics.getClipY();
    }
    public static final int getClipWidth() {
        return PMGraphics.getClipWidth();
    }
    public static final int getClipHeight() {
        return PMGraphics.getClipHeight();
    }
    public static final void clearDirty() {
        PMGraphics.setDirty(false);
    }
    public static final void setColorBlack() {
        PMGraphics.setColor(0, 0, 0);
    }
    public static final void fillScreen() {
        // Fills the whole 480×320 area with the current colour.
        PMGraphics.fillRect(0, 0, 480, 320);
    }
}
