/*
 * Holds glyph metrics for three fonts in parallel arrays indexed by font number. init allocates
 * the arrays and marks each font unloaded with a fontIndex of -1. loadFont reads the character
 * widths and character codes from the bit stream, maps each code to a glyph index, and packs the
 * glyphs left to right into rows of the font bitmap. measureText reads these widths, and
 * Screen.drawText reads the same arrays to cut glyphs out of the bitmap. Call init, then loadFont
 * for each font, before measuring or drawing.
 */
package app.graphics2;

import app.data.BitStream;

public final class Palette {
  private static boolean[] variableWidth;
  protected static int[] fontIndex;
  private static int[] cursor;
  protected static short[][] bitOffset;
  protected static byte[][] glyphWidth;
  protected static byte[][] glyphRow;
  public static short[][] glyphLookup;
  public static int[] fixedWidth;
  public static int[] height;
  public static int[] spacing;
  public static int[] ascent;

  public Palette() {
  }

  public static int measureText(String text, int font) {
    int width;
    // Fixed width is (width + spacing) × length − spacing: width 8, spacing 1 and "abc" give 9×3−1
    // = 26. For empty text both branches return −spacing.
    if (!variableWidth[font]) {
      width = fixedWidth[font];
      width += spacing[font];
      width *= text.length();
      width -= spacing[font];
    } else {
      width = 0;
      int length = text.length();
      int index = 0;

      for(int idx = length; index < idx; ++index) {
        char ch = text.charAt(index);
        // Only the low byte of each character indexes the 256-entry tables.
        int nowidth = ch & 255;
        width += glyphWidth[font][nowidth];
      }

      // Spacing is added only between glyphs, so "ab" with widths 5 and 6 and spacing 1 measures
      // 12.
      width += spacing[font] * (length - 1);
    }

    return width;
  }

  public static void init() {
    glyphLookup = new short[3][];
    fixedWidth = new int[3];
    height = new int[3];
    spacing = new int[3];
    ascent = new int[3];
    variableWidth = new boolean[3];
    fontIndex = new int[3];

    for(int incrementer = 0; incrementer < 3; ++incrementer) {
      fontIndex[incrementer] = -1;
    }

    cursor = new int[3];
    bitOffset = new short[3][];
    glyphWidth = new byte[3][];
    glyphRow = new byte[3][];
  }

  public static void loadFont(int font, short bitmapId, short shortId, byte byteId, short particleId, int bitwidth) {
    glyphLookup[font] = new short[256];
    glyphWidth[font] = new byte[256];
    byte[] charWidths = BitStream.readBytes(shortId);
    short[] glyph = BitStream.readShorts(particleId);
    int count = glyph.length;
    fontIndex[font] = bitmapId;
    FixedMath.load(fontIndex[font]);
    bitOffset[font] = new short[count];
    glyphRow[font] = new byte[count];

    short y;
    for(y = 0; y < 256; ++y) {
      glyphLookup[font][y] = -1;
      // An unmapped code keeps a lookup of -1 and the default width byteId, so it is measured and
      // advanced over but never drawn.
      glyphWidth[font][y] = byteId;
    }

    int maxWidth = FixedMath.getWidth(fontIndex[font]);
    short x = 0;
    int row = 0;

    // Glyphs are laid out left to right, wrapping to a new row at the bitmap's width.
    for(int i = 0; i < count; ++i) {
      short lookup = glyph[i];
      glyphLookup[font][lookup] = (short)i;
      glyphWidth[font][lookup] = charWidths[i];
      // With a bitmap width of 64, a glyph 6 wide at x = 60 would end at 66, so it starts a new
      // row at x = 0.
      if(charWidths[i] + x > maxWidth) {
        x = 0;
        ++row;
      }

      glyphRow[font][i] = (byte) row;
      bitOffset[font][i] = x;
      // Each step advances by the glyph width plus 1, which leaves a one-pixel gap between glyphs.
      x = (short) (x + charWidths[i] + 1);
    }

    // Row height is bitmap height ÷ rows − 1, the 1 being the gap row; a 64-pixel bitmap with 4
    // rows gives 15. drawText uses height + 1 as the row pitch.
    height[font] = FixedMath.getHeight(fontIndex[font]) / (row + 1) - 1;
    fixedWidth[font] = FixedMath.getWidth(fontIndex[font]) / count;
    spacing[font] = (bitwidth);
    cursor[font] = 0;
    // Marks the font as variable width, so measureText sums each glyph's width.
    variableWidth[font] = true;
    if(!variableWidth[font]) {
      fixedWidth[font] = 0;
    }

  }
}
