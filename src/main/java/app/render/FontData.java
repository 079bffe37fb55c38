/*
 * Holds per-font metrics and glyph-sheet layout for up to three fonts, in parallel static arrays
 * indexed by font slot. init allocates the slots. loadFont fills one slot: it maps each character
 * code from 0 to 255 to its glyph, records that glyph's advance and packs the glyphs left to right
 * into rows as wide as the font sheet. measureWidth and the text renderer read these tables, and
 * measureWidth uses an average-width estimate until a slot is marked ready.
 */
package app.render;

public final class FontData {
    /**
     * Average glyph width: sheet width divided by glyph count.
     */
    public static int[] charWidth;
    public static int[] spacing;
    public static int[] lineHeight;
    public static int[] baseline;
    /**
     * Per slot, 256 entries from character code to glyph position, -1 when the font has no glyph
     * for that code.
     */
    public static short[][] glyphIndex;
    protected static int[] fontIds;
    protected static byte[][] glyphAdvances;
    /**
     * Row and x offset of each glyph in the sheet, indexed by glyph position rather than character
     * code.
     */
    protected static byte[][] glyphRows;
    protected static short[][] glyphOffsets;
    private static int[] cursor;
    private static boolean[] ready;

    /**
     * Calcule la largeur en pixels d'un texte pour la police donnée.
     */
    public static int measureWidth(String text, int fontIndex) {
        int width;
        if (!ready[fontIndex]) {
            // Police non prête : largeur approximative
            width = text.length() * (charWidth[fontIndex] + spacing[fontIndex]) - spacing[fontIndex];
        } else {
            int totalWidth = 0;
            int len = text.length();
            for (int i = 0; i < len; i++) {
                // Only the low byte of each char is kept, so codes above 255 wrap onto the
                // 256-entry tables.
                int ch = text.charAt(i) & 0xFF;
                totalWidth += glyphAdvances[fontIndex][ch];
            }
            // Spacing goes only between characters: advances 6, 7, 5 with spacing 2 give 18 + 4 =
            // 22.
            width = totalWidth + (len - 1) * spacing[fontIndex];
        }
        return width;
    }

    /**
     * Initialise les tables de données pour supporter jusqu'à 3 polices.
     */
    public static void init() {
        glyphIndex = new short[3][];
        charWidth = new int[3];
        lineHeight = new int[3];
        spacing = new int[3];
        baseline = new int[3];
        ready = new boolean[3];
        fontIds = new int[3];
        for (int i = 0; i < 3; i++) {
            fontIds[i] = -1; // -1 signifie "non défini"
        }
        cursor = new int[3];
        glyphOffsets = new short[3][];
        glyphAdvances = new byte[3][];
        glyphRows = new byte[3][];
    }

    /**
     * Charge une police.
     */
    public static void loadFont(int fontIndex, short id, short advId, byte defaultAdvance, short glyphsId, int spacingVal) {
        glyphIndex[fontIndex] = new short[256];   // supporte 256 caractères
        glyphAdvances[fontIndex] = new byte[256]; // avance par défaut
        byte[] advances = app.data.DataTables.loadByteTable(advId);
        short[] glyphs = app.data.DataTables.loadShortTable(glyphsId);
        int numGlyphs = glyphs.length;
        fontIds[fontIndex] = id;
        Canvas.selectFont(fontIds[fontIndex]);
        glyphOffsets[fontIndex] = new short[numGlyphs];
        glyphRows[fontIndex] = new byte[numGlyphs];
        short i = 0;
        // Every code starts unmapped with the default advance, so characters absent from the glyph
        // table still move the pen.
        while (i < 256) {
            glyphIndex[fontIndex][i] = -1;
            glyphAdvances[fontIndex][i] = defaultAdvance;
            i++;
        }
        int maxWidth = Canvas.getWidth(fontIds[fontIndex]);
        short xOffset = 0;
        int row = 0;
        for (i = 0; i < numGlyphs; i++) {
            short ch = glyphs[i];
            // Glyph table values are used as character codes, so each must lie in 0–255.
            glyphIndex[fontIndex][ch] = i;
            glyphAdvances[fontIndex][ch] = advances[i];
            // Glyphs are packed with a 1-pixel gap and wrap when the next would pass the sheet
            // width: with width 20 and advances 8, 8, 8 the offsets are 0 and 9 on row 0, then the
            // third wraps to offset 0 on row 1.
            if (advances[i] + xOffset > maxWidth) {
                xOffset = 0;
                row++;
            }
            glyphRows[fontIndex][i] = (byte) row;
            glyphOffsets[fontIndex][i] = xOffset;
            xOffset = (short) (xOffset + advances[i] + 1);
        }
        // Row pitch is sheet height over row count, one pixel of it being the gap: height 34 with
        // 2 rows gives 16.
        lineHeight[fontIndex] = Canvas.getHeight(fontIds[fontIndex]) / (row + 1) - 1;
        // An empty glyph table makes this division throw ArithmeticException.
        charWidth[fontIndex] = Canvas.getWidth(fontIds[fontIndex]) / numGlyphs;
        spacing[fontIndex] = spacingVal;
        cursor[fontIndex] = 0;
        ready[fontIndex] = true;
        if (!ready[fontIndex]) {
            charWidth[fontIndex] = 0;
        }
    }
}
