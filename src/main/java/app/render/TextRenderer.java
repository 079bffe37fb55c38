/*
 * Thin static layer over the native PMGraphics renderer that also draws bitmap-font text. drawText
 * skips lines outside the vertical clip and can centre the string. It then picks a blend mode from
 * the font texture's flags and, for each character, finds the glyph in FontData, works out its
 * source rectangle in the font sheet and draws it through drawImage. setGl reads the GL renderer
 * name and may turn off blendEnabled, which changes the blend mode for later text. The other
 * methods pass straight through to PMGraphics.
 */
package app.render;

import app.social.facebook2.LeaderboardRangeTask;

import dk.progressivemedia.android.PMGraphics;

import javax.microedition.khronos.opengles.GL10;

public final class TextRenderer {
    public static boolean blendEnabled;
    public static GL10 gl;

    static {
        // Runs on first use of the class; blending stays on until setGl sees a PowerVR renderer.
        System.loadLibrary("rflib");
        blendEnabled = true;
    }

    public static final void initGraphics() {
        PMGraphics.init();
    }

    public static final void setColor(int rgb) {
        PMGraphics.setColor(rgb);
    }

    public static final void fillBar(int x, int width) {
        // Draws a full-height column of 480 pixels, the same height setScreen passes.
        PMGraphics.fillRect(x, 0, width, 480);
    }

    public static final void setClip(int x, int y, int width, int height) {
        PMGraphics.setClip(x, y, width, height);
    }

    public static void drawText(int x, int y, String text, int fontIndex) {
        int len = text.length();
        int clipH = PMGraphics.getClipHeight();
        int clipY = PMGraphics.getClipY();
        // The whole string is skipped when its band from y to y + lineHeight lies entirely above
        // or below the clip; only vertical overlap is tested.
        if (FontData.lineHeight[fontIndex] + y >= clipY && clipH + clipY >= y) {
            // Si le texte est centré (x == 0x8000), on le centre horizontalement.
            if (x == 0x8000) {
                // 0x8000 is a centring sentinel: a target 854 wide and a 100-pixel string give x =
                // 377.
                x = (PMGraphics.getTargetWidth() - FontData.measureWidth(text, fontIndex)) / 2;
            }
            // Sélectionne la police
            Canvas.selectFont(FontData.fontIds[fontIndex]);
            // Index du sprite de la police
            short spriteIdx = Canvas.fontEntries[FontData.fontIds[fontIndex]].spriteIndex;
            int texFlags = Canvas.flags[spriteIdx];
            int blendMode = 0;
            // The low four bits of the texture flags choose the mode: 0 or 12 give 2, 13 gives 1
            // unless setGl turned blending off, and any other value leaves 0.
            switch (texFlags & 0xF) {
                case 0:
                case 12:
                    blendMode = 2;
                    break;
                case 13:
                    blendMode = blendEnabled ? 1 : 2;
                    break;
            }
            for (int ci = 0; ci < len; ci++) {
                char ch = (char) (text.charAt(ci) & 0xFF);
                // x never decreases, so once it passes the target width every later character is
                // skipped; a 0x0F character is dropped without moving x.
                if (x > PMGraphics.getTargetWidth() || ch == 0xF) continue;
                short glyphIdx = FontData.glyphIndex[fontIndex][ch];
                // Position x du caractère suivant.
                int advance;
                // Without per-character advances the average width is used; spacing is added after
                // every character, including unmapped ones.
                if (FontData.glyphAdvances[fontIndex] == null) {
                    advance = x + FontData.charWidth[fontIndex] + FontData.spacing[fontIndex];
                } else {
                    advance = x + FontData.glyphAdvances[fontIndex][ch] + FontData.spacing[fontIndex];
                }
                if (glyphIdx != -1) {
                    // The line height is passed to drawImage as the source height and the
                    // character's advance as the source width.
                    int glyphWidth = FontData.lineHeight[fontIndex];
                    int glyphHeight;
                    if (FontData.glyphAdvances[fontIndex] == null) {
                        glyphHeight = FontData.charWidth[fontIndex];
                    } else {
                        glyphHeight = FontData.glyphAdvances[fontIndex][ch];
                    }
                    int texGlyphIdx = spriteIdx;
                    GlyphSpec spec = Canvas.glyphSpecs[texGlyphIdx];
                    int srcX = LeaderboardRangeTask.multiplyFixed(FontData.glyphOffsets[fontIndex][glyphIdx] << 16, spec.scaleX);
                    // Rows sit lineHeight + 1 apart, matching the row pitch loadFont used, so with
                    // lineHeight 16 row 2 starts at 34; coordinates are shifted left 16 bits and
                    // scaled by the spec's factors through multiplyFixed.
                    int srcY = LeaderboardRangeTask.multiplyFixed((FontData.lineHeight[fontIndex] + 1) * FontData.glyphRows[fontIndex][glyphIdx] << 16, spec.scaleY);
                    int dstRight = srcX + LeaderboardRangeTask.multiplyFixed(glyphHeight << 16, spec.scaleX);
                    int dstBottom = srcY + LeaderboardRangeTask.multiplyFixed(glyphWidth << 16, spec.scaleY);
                    // Draws at (x, y) with no flip, zero rotation, alpha 0xFF and unit scale
                    // 0x10000.
                    drawImage(
                            spec.textureId, blendMode,
                            (short) glyphHeight, (short) glyphWidth,
                            (short) 0, (short) 0,
                            srcX + 0, srcY + 0, dstRight + 0, dstBottom + 0,
                            x, y,
                            false,
                            0, 0xFF, 0x10000, 0x10000
                    );
                }
                x = advance;
            }
        }
    }

    public static final void drawImage(
            int textureId,
            int blendMode,
            short srcWidth,
            short srcHeight,
            short xOffset,
            short yOffset,
            int destWidth,
            int destHeight,
            int destX,
            int destY,
            int originX,
            int originY,
            boolean flipH,
            int rotation,
            int alpha,
            int scaleX,
            int scaleY) {
        PMGraphics.drawImage(
                textureId,
                blendMode,
                srcWidth,
                srcHeight,
                xOffset,
                yOffset,
                destWidth,
                destHeight,
                destX,
                destY,
                originX,
                originY,
                flipH,
                rotation,
                alpha,
                scaleX,
                scaleY);
    }

    public static final void setScreen(int offsetX, int offsetY, boolean fill) {
        // The virtual screen is always 854×480; only its offset and the fill flag vary.
        PMGraphics.setScreen(854, 480, offsetX, offsetY, fill);
    }

    public static void setGl(GL10 gl2) {
        gl = gl2;
        // 7937 is GL_RENDERER, so this reads the renderer name; on PowerVR, fonts whose flags give
        // 13 are drawn with mode 2.
        String version = gl2.glGetString(7937);
        if (version.contains("PowerVR")) {
            blendEnabled = false;
        } else if (!version.contains("PixelFlinger")) {
            version.contains("FIMG");
        }
    }

    public static final void beginFrame() {
        PMGraphics.beginFrame();
    }

    public static final void clearFrame() {
        PMGraphics.clear();
    }

    public static final void flushFrame() {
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

    public static final void setBlack() {
        PMGraphics.setColor(0, 0, 0);
    }
}
