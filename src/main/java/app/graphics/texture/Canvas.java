/*
 * Static drawing layer for a fixed 800x480 virtual screen. Most methods pass straight through to
 * PMGraphics, while drawText draws strings from the bitmap fonts that Font builds. Loading the
 * class loads the native rflib library. setGlContext stores the GL context and clears
 * blendSupported on PowerVR renderers, and drawText reads that flag when it picks a blend mode for
 * a font texture. drawText loads the font's texture through TextureManager, then walks the string,
 * turning each glyph's row and offset into texture coordinates and drawing it at the current pen
 * position.
 */
package app.graphics.texture;

import app.game.widget.ListContainer;

import dk.progressivemedia.android.PMGraphics;

import javax.microedition.khronos.opengles.GL10;

// Static wrapper around PMGraphics, plus bitmap font text drawing.
public final class Canvas {
    /**
     * Holds the context last passed to setGlContext; it stays null until then.
     */
    public static GL10 gl;

    public static boolean blendSupported;

    static {
        // Runs once when the class loads, before any method here can be called.
        System.loadLibrary("rflib");
        // Blend mode 1 is allowed by default; only setGlContext turns it off.
        Canvas.blendSupported = true;
    }

    public final static void initGraphics() {
        PMGraphics.init();
    }

    public final static void setColor(int c) {
        PMGraphics.setColor(c);
    }

    public final static void setClipRect(int x, int y, int w, int h) {
        PMGraphics.setClip(x, y, w, h);
    }

    public static final void drawImage(final int id, final int texIndex, final short width, final short height, final short sx, final short sy, final int sw, final int sh, final int tx, final int ty, int tw, int th, final boolean flipY, final int transOp, final int rgba, final int scaleX, final int scaleY) {
        PMGraphics.drawImage(id, texIndex, width, height, sx, sy, sw, sh, tx, ty, tw, th, flipY, transOp, rgba, scaleX, scaleY);
    }

    public static final void setScreen(final int w, final int h, final boolean keepRatio) {
        // Maps the fixed 800x480 layout onto the real w by h surface, passing keepRatio through.
        PMGraphics.setScreen(800, 480, w, h, keepRatio);
    }

    public static void setGlContext(GL10 ctx) {
        Canvas.gl = ctx;
        // The renderer name decides whether blend mode 1 is allowed.
        String info = ctx.glGetString(GL10.GL_RENDERER);
        // Checking if we are running on the PowerVR renderer
        if(info.contains("PowerVR")) {
            Canvas.blendSupported = false;
        }
        else if(!info.contains("PixelFlinger")) {
            info.contains("FIMG");
        }
    }

    public final static void drawText(int x, int y, String text, int fontId) {
        int len = text.length();
        int anchor = PMGraphics.getClipHeight();
        int clip = PMGraphics.getClipY();
        // Skips the whole string when its line lies outside the clip band vertically. For example,
        // clipY 100 with height 200 draws for y from 100-lineHeights up to 300.
        if(Font.lineHeights[fontId] + y >= clip && anchor + clip >= y) {
            // x == 32768 centres the text horizontally
            if(x == 32768) {
                // Centring uses the render target width, so a width of 800 and a measured text
                // width of 200 give x 300.
                x = (PMGraphics.getTargetWidth() - Font.measure(text, fontId)) / 2;
            }
            TextureManager.loadTexture(Font.fontIds[fontId]);
            short textureId = TextureManager.sprites[Font.fontIds[fontId]].textureIndex;
            int format = TextureManager.textureFormats[textureId];
            int blendMode = 0;
            // Only the low four bits of the texture format choose the mode: 0 and 12 use mode 2,
            // 13 uses mode 1 unless blendSupported is false, and every other format keeps mode 0.
            // The result goes to drawImage as its texIndex argument.
            switch(format & 0xF) {
                case 0:
                case 12:
                    blendMode = 2;
                    break;
                case 13:
                    blendMode = Canvas.blendSupported ? 1 : 2;
                    break;
                default:
                    break;
            }

            // Once the pen x passes the target width, the remaining characters are skipped, though
            // the loop still runs to the end.
            for(int i = 0; i < len; ++i) {
                // Only the low eight bits of each char index the 256-entry font tables, so codes
                // above 255 reuse lower entries.
                int ch = text.charAt(i) & 0xFF;
                // Character 15 is not drawn and does not advance
                if(x <= PMGraphics.getTargetWidth() && ch != 15) {
                    int glyph = Font.glyphIndexes[fontId][ch];

                    int nextX;
                    // The pen advances by the glyph width plus the font spacing, so width 10 and
                    // spacing 2 at x 50 give 62. The fixed advance applies only when the font has
                    // no width table.
                    if(Font.glyphWidths[fontId] == null) {
                        nextX = Font.advances[fontId] + x + Font.offsetX[fontId];
                    }
                    else {
                        nextX = Font.glyphWidths[fontId][ch] + x + Font.offsetX[fontId];
                    }

                    // Index -1 marks a code with no glyph; nothing is drawn, but the pen still
                    // advances by that code's width.
                    if(glyph != -1) {
                        int glyphHeight = Font.lineHeights[fontId];
                        int glyphWidth = Font.glyphWidths[fontId] == null ? Font.advances[fontId] :
                                Font.glyphWidths[fontId][ch];

                        Texture texture = TextureManager.textures[textureId];
                        // Pixel positions are shifted left by 16 before scaling by the texture's
                        // inverse size. The row y is line*(lineHeights+1), so row 2 with lineHeights 41
                        // starts at 84.
                        int srcX = ListContainer.fixedMul((Font.glyphOffsets[fontId][glyph] << 16), texture.invWidth);
                        int srcY = ListContainer.fixedMul((Font.glyphLines[fontId][glyph] * (Font.lineHeights[fontId] + 1) << 16), texture.invHeight);

                        // The far edge adds the glyph's own size in the same scaled units, so the
                        // source rectangle runs from srcX,srcY to dstX,dstY.
                        int dstX = srcX + ListContainer.fixedMul(glyphWidth << 16, texture.invWidth);
                        int dstY = srcY + ListContainer.fixedMul(glyphHeight << 16, texture.invHeight);
                        // Draws at the pen position x,y with no flip, transform 0, alpha 0xFF and
                        // 0x10000 (1 << 16) for both scales.
                        drawImage(texture.glTexture, blendMode, ((short)glyphWidth), ((short)glyphHeight), (short)0, (short)0, srcX, srcY, dstX, dstY,
                                x, y, false, 0, 0xFF, 0x10000, 0x10000);
                    }

                    x = nextX;
                }
            }
        }
    }

    public final static void beginFrame() {
        PMGraphics.beginFrame();
    }

    public final static void clear() {
        PMGraphics.clear();
    }

    public final static void flush() {
        PMGraphics.flush();
    }

    public final static void deinit() {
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

    public static final void setBlack() {
        PMGraphics.setColor(0, 0, 0);
    }

    public static final void clearScreen() {
        // Fills the whole fixed 800x480 area in the current colour, so calling setBlack first
        // gives a black screen.
        PMGraphics.fillRect(0, 0, 800, 480);
    }
}
