/*
 * Draws HUD pieces from numbered textures on a fixed 480 by 320 screen. It also carries a labelled
 * integer value, which AchievementManager sets to 100 when an achievement unlocks. Bars and frames
 * are built from tiled middle textures plus end caps. sizeOfBar rounds lengths up to whole tiles
 * so the right cap lands flush after the last tile. Scaled draws pass 16.16 fixed-point factors to
 * TextureManager.
 */
package app.facebook;

import app.graphics.texture.TextureManager;
import app.graphics.texture.Canvas;

public final class HudDrawer {

    private int value;
    private String label;

    public HudDrawer () {
    }

    public HudDrawer (String label) {
        this.label = label;
    }

    // Rounds the length up to a whole number of middle tiles of the given bar set
    private static int sizeOfBar(int segmentCount, int occupying) {
        int barSpan = TextureManager.getWidth((segmentCount < 0 ? 0 : segmentCount) * 6 + 149);

        // Ceiling division example: with a tile width of 10 and occupying 25, (25+9)/10*10 gives
        // 30. A negative segment count falls back to set 0.
        return (occupying + barSpan - 1) / barSpan * barSpan;
    }

    public static void drawScaled(int x, int y, int width, int height) {
        // Scale factors are 16.16 fixed point
        TextureManager.draw(194,
                x, y, false, 0, 0xff,
                (int) (((float) width)  / TextureManager.getWidth(194)  * 65536.0F),
                (int) (((float) height) / TextureManager.getHeight(194) * 65536.0F));
    }

    /**
     * Each frame style owns 9 texture ids starting at frameNo * 9 + 129. The method fills the
     * interior, then draws the edges, then the corners, and changes the clip rectangle before each
     * pass.
     */
    public static void drawFrame(int frameNo, int x, int y, int width, int height) {
        int    x_base = frameNo * 9;
        int   tile_width = TextureManager.getWidth(x_base + 129);

        int   tiles_wide = (width  + tile_width - 1) / tile_width;
        // Rows are also counted with the fill tile's width.
        int  tiles_high  = (height +  tile_width - 1) / tile_width;

        // Interior tiles that overshoot the last partial row or column are cut off here.
        Canvas.setClipRect(x, y, width, height);

        int tmp_y = y;
        for (int i = 0; i < tiles_high; i++) {
            int tmp_x = x;
            for (int j = 0; j < tiles_wide; j++) {
                TextureManager.draw(x_base + 129, tmp_x, tmp_y);
                tmp_x += tile_width;
            }
            tmp_y += tile_width;
        }

        // Top and bottom edges are clipped to the frame's width but get the full screen height,
        // because the bottom edge sits at y + height.
        Canvas.setClipRect(x, 0, width, 320);

        int tmp_x = x;
        for (int i = 0; i < tiles_wide; i++) {
            TextureManager.draw(x_base + 137, tmp_x, y);
            TextureManager.draw(x_base + 130, tmp_x, y + height);
            tmp_x += tile_width;
        }

        // Left and right edges are clipped to the frame's height across the full screen width.
        Canvas.setClipRect(0, y, 480, height);

        tmp_y = y;
        for (int i = 0; i < tiles_high; i++) {
            TextureManager.draw(x_base + 131, x, tmp_y);
            TextureManager.draw(x_base + 134, x + width, tmp_y);
            tmp_y += tile_width;
        }

        // Corners go last with the whole screen as clip, so they cover the edge ends.
        Canvas.setClipRect(0, 0, 480, 320);

        TextureManager.draw(x_base + 133, x, y);
        TextureManager.draw(x_base + 136, x + width, y);
        TextureManager.draw(x_base + 132, x, y + height);
        TextureManager.draw(x_base + 135, x + width, y + height);

    }

    /**
     * Each set spans 6 texture ids: left cap, right cap and middle tile at +147, +148 and +149.
     * haveBarEnd selects the variant 3 ids later. Negative sets draw nothing.
     */
    public static void drawBar(int segmentBase, int x, int y, int length, boolean haveBarEnd, boolean centeredOnX) {
        if (segmentBase < 0) {
            return;
        }

        int barSegmentsCountAdjusted = sizeOfBar(segmentBase, length);

        int segmentIndex = segmentBase * 6;

        if (haveBarEnd) {
            segmentIndex += 3;
        }

        int     tile_width = TextureManager.getWidth(segmentIndex + 149);
        // A centred bar starts half the rounded length left of x. Otherwise it starts after a left
        // cap measured from texture 147, whatever the set.
        int     tmp_x      = centeredOnX ? (x - (barSegmentsCountAdjusted >> 1)) : (TextureManager.getWidth(147) + x);
        int     barStart   = tmp_x;

        // After this loop tmp_x is the first pixel past the last middle tile, which is where the
        // right cap goes.
        for (int i = 0; i < barSegmentsCountAdjusted; i += tile_width, tmp_x += tile_width) {
            TextureManager.draw(segmentIndex + 149, tmp_x, y);
        }

        // Caps are drawn after the middle tiles, so they lie on top.
        TextureManager.draw(segmentIndex + 147, barStart, y);
        TextureManager.draw(segmentIndex + 148, tmp_x, y);
    }

    /**
     * The marker sits at x plus half the rounded span; for example, a span of 30 gives x - 15 + 30
     * = x + 15. Texture 171 is layered over it for the player.
     */
    public static void drawMarker(int x, int y, int index, boolean player) {
        int barSpan    = sizeOfBar(0, index);
        int barStart   = (x - (barSpan >> 1)) + barSpan;

        TextureManager.draw(170, barStart, y);

        if (player) {
            TextureManager.draw(171, barStart, y);
        }
    }

    /**
     * Width left for a bar's middle once both caps of set 0 are taken off.
     */
    public static int centerOffset (int width) {
        return width - (TextureManager.getWidth(147) + TextureManager.getWidth(148));
    }

    /**
     * Like drawBar but always centred on x. Its caps come from 5 ids per set starting at 165: 168
     * and 165 normally, 169 and 166 for the player, and 167 drawn over the right cap when
     * normalStatus is set.
     */
    public static void drawBarEnds(int segmentIndex, int x, int y, int size, boolean player, boolean normalStatus) {
        if (segmentIndex < 0) {
            return;
        }
        int   barSpan = sizeOfBar(segmentIndex, size);
        int   segmentBase   = segmentIndex * 6;
        int   segmentMatrix  = segmentIndex * 5;

        if (player) {
            segmentBase += 3;
        }

        int     tile_width = TextureManager.getWidth(segmentBase + 149);

        int  yoffset   = barSpan >> 1;

        int     tmp_x      = x - yoffset;
        int     barStart   = tmp_x;

        for (int i = 0; i < barSpan; i += tile_width, tmp_x += tile_width) {
            TextureManager.draw(segmentBase + 149, tmp_x, y);
        }

        if (!player) {
            TextureManager.draw(segmentMatrix + 168, barStart, y);
            TextureManager.draw(segmentMatrix + 165, tmp_x, y);
        } else {
            TextureManager.draw(segmentMatrix + 169, barStart, y);
            TextureManager.draw(segmentMatrix + 166, tmp_x, y);
        }

        if (normalStatus) {
            TextureManager.draw(segmentMatrix + 167, tmp_x, y);
        }
    }

    public static int totalWidth (int barSegmentsCount) {
        return sizeOfBar(0, barSegmentsCount) + TextureManager.getWidth(147) + TextureManager.getWidth(148);
    }

    /**
     * Rounded length plus a fixed 44 pixels on each side.
     */
    public static int widthWithPadding(int textLen) {
        return sizeOfBar(0, textLen) + 44 + 44;
    }

    /**
     * Repeats texture 194 across the whole screen; the last row and column may run past the edge.
     */
    public static void fillTiles(int palette) {
        int tileX = TextureManager.getWidth(194);
        int tileY = TextureManager.getHeight(194);

        for (int y = 0; y < 320; y += tileY) {
            for (int x = 0; x < 480; x += tileX) {
                TextureManager.draw(194, x, y, 0, palette);
            }
        }
    }

    /**
     * Stretches texture 195 to exactly 480 by 320.
     */
    public static void drawBackground(int palette) {
        TextureManager.draw(195, 0, 0, false, 0, palette,
                (int) (((float) 480) / TextureManager.getWidth(195) * 65536.0F),
                (int) (((float) 320) / TextureManager.getHeight(195) * 65536.0F));
    }

    /**
     * Inserts a dot before each group of three digits counted from the right. For example, 1234567
     * has length 7, so inter = 2 and the head is "1", giving "1.234.567".
     */
    public static String formatThousands(int score) {
        String scoreNumber = score+"";
        String finalScore = "";

        if (scoreNumber.length() > 3) {
            // The minus sign is left out of the count: -1234 gives inter = 1 and "-1.234", while
            // -123 gives inter = 0 and stays unchanged.
            int inter = (scoreNumber.length() - (score < 0 ? 2 : 1)) / 3;

            if (inter < 0) inter = 0;

            int lenScoreNumber = scoreNumber.length() - inter * 3;
            finalScore = scoreNumber.substring(0, lenScoreNumber);

            for (int i=0;i<inter;i++) {
                finalScore += "."+scoreNumber.substring(lenScoreNumber,lenScoreNumber+3);
                lenScoreNumber += 3;
            }
            scoreNumber = finalScore;
        }

        return scoreNumber;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setValue(int v) {
        this.value = v;
    }

    public final int getValue() {
        return this.value;
    }

}
