/*
 * Holds glyph tables for three bitmap fonts, indexed by font slot, which Canvas.drawText and
 * measure read. initFonts must run first to allocate the per-slot arrays and mark each slot's
 * texture as -1. loadFont then fills one slot from two data tables: a byte width per glyph and the
 * character code of each glyph. It lays the glyphs left to right in rows that wrap at the texture
 * width. Each glyph records its row and its x offset, and the texture height divided across the
 * rows gives the line height.
 */
package app.graphics.texture;

import app.data.DataReader;

// Bitmap fonts whose glyphs are packed in rows on a texture.
public final class Font {
    public static int[] advances;
    public static int[] offsetX;
    public static int[] lineHeights;
    public static int[] fontHeight;

    protected static int[] fontIds;
    protected static short[][] glyphOffsets;
    protected static byte[][] glyphWidths;
    public static short[][] glyphIndexes;
    protected static byte[][] glyphLines;

    private static int[] cursors;
    private static boolean[] proportional;

    public static int measure(String text, int index) {
        int result = 0;
        int len;
        // Fixed-width fonts count each character as advance plus spacing and drop the trailing
        // spacing, so five characters at advance 10 and spacing 2 measure 58. An empty string
        // measures as minus the spacing in both branches.
        if(!Font.proportional[index]) {
            len = text.length();
            result = len * (Font.advances[index] + Font.offsetX[index]) - Font.offsetX[index];
        }
        else {
            len = text.length();
            for(int i = 0; i < len; ++i) {
                int code = text.charAt(i) & 0xFF;
                result += Font.glyphWidths[index][code];
            }
            result += Font.offsetX[index] * (len - 1);
        }

        return result;
    }

    public static void initFonts() {
        Font.glyphIndexes = new short[3][];
        Font.advances = new int[3];
        Font.lineHeights = new int[3];
        Font.offsetX = new int[3];
        Font.fontHeight = new int[3];
        Font.proportional = new boolean[3];
        fontIds = new int[3];
        for(int i = 0; i < 3; ++i) {
            Font.fontIds[i] = -1;
        }
        Font.cursors = new int[3];
        Font.glyphOffsets = new short[3][];
        Font.glyphWidths = new byte[3][];
        Font.glyphLines = new byte[3][];
    }

    public static void loadFont(int index, short textureId, short widthTable, byte defaultWidth,
                                short glyphTable, int spacing) {
        int lineCount = 0;
        Font.glyphIndexes[index] = new short[256];
        Font.glyphWidths[index] = new byte[256];
        byte[] widthArray = DataReader.readBytes(widthTable);
        short[] glyphArray = DataReader.readShorts(glyphTable);
        int glyphCount = glyphArray.length;
        Font.fontIds[index] = textureId;
        TextureManager.loadTexture(Font.fontIds[index]);
        Font.glyphOffsets[index] = new short[glyphCount];
        Font.glyphLines[index] = new byte[glyphCount];
        // Codes not listed in the glyph table keep index -1 and the default width, so drawText
        // skips them but still advances.
        for(short i = 0; i < 256; ++i) {
            Font.glyphIndexes[index][i] = -1;
            Font.glyphWidths[index][i] = defaultWidth;
        }
        int maxWidth = TextureManager.getWidth(Font.fontIds[index]);
        short cursor = 0;
        // Glyphs wrap to a new row once they would pass the texture width
        for(short i = 0; i < glyphCount; ++i) {
            short code = glyphArray[i];
            // Codes must fall in 0 to 255; when a code repeats, the later glyph's index and width
            // win.
            Font.glyphIndexes[index][code] = i;
            Font.glyphWidths[index][code] = widthArray[i];
            // With a 256-wide texture and three glyphs each 100 wide, the offsets are 0 and 101.
            // Then 202 plus 100 passes 256, so the third glyph starts row 1 at offset 0.
            if(cursor + widthArray[i] > maxWidth) {
                cursor = 0;
                ++lineCount;
            }
            Font.glyphLines[index][i] = (byte)lineCount;
            Font.glyphOffsets[index][i] = cursor;
            // Leaves a one-pixel gap after each glyph.
            cursor = (short)(cursor + widthArray[i] + 1);
        }
        // Each row spans lineHeights plus one pixels, so a 128-high texture with three rows gives
        // 128/3-1 = 41.
        Font.lineHeights[index] = TextureManager.getHeight(Font.fontIds[index]) / (lineCount + 1) - 1;
        // The fixed advance is the texture width shared evenly across all glyphs.
        Font.advances[index] = TextureManager.getWidth(Font.fontIds[index]) / glyphCount;
        Font.offsetX[index] = spacing;
        Font.cursors[index] = 0;
        Font.proportional[index] = true;
        if(!Font.proportional[index]) {
            Font.advances[index] = 0;
        }
    }
}
