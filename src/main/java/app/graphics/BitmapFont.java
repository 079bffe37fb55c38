/*
 * Holds up to three bitmap fonts in parallel static arrays indexed by font slot, and measures
 * strings drawn in them. init allocates the arrays and must run before loadFont. loadFont reads a
 * glyph code table and advance widths, packs the glyphs into rows across the font image, and
 * derives the row height. Graphics.drawText then reads the same arrays to cut each glyph out of
 * the texture.
 */
package app.graphics;

import app.data.DataCodec;

public final class BitmapFont
{
  public static short[][] glyphIndex;
  public static int[] charWidths;
  public static int[] baselines;
  public static int[] extraSpacing;
  public static int[] charSpacing;
  /**
   * Image id of each slot's font texture in FontTable, and -1 until loadFont sets it.
   */
  protected static int[] dataIds;
  private static int[] cursors;
  protected static short[][] glyphOffsets;
  protected static byte[][] glyphAdvances;
  protected static byte[][] glyphLines;
  private static boolean[] proportional;

  /**
   * Returns the width in pixels. Fixed-width fonts use length times (width + spacing), minus the
   * trailing spacing. Proportional fonts sum each character's advance, looked up by its low 8
   * bits, and add spacing between neighbours: advances 5 and 6 with spacing 1 give 12. An empty
   * string yields minus the spacing.
   */
  public static int measureText(String paramString, int paramInt)
  {
    int i;
    if (!proportional[paramInt])
      i = paramString.length() * (charWidths[paramInt] + charSpacing[paramInt]) - charSpacing[paramInt];
    else
    {
      int k = paramString.length();
      int j = 0;
      i = 0;
      while (j < k)
      {
        i += glyphAdvances[paramInt][(paramString.charAt(j) & 0xFF)];
        j++;
      }
      i += (k - 1) * charSpacing[paramInt];
    }

    return i;
  }

  public static void init()
  {
    glyphIndex = new short[3][];
    charWidths = new int[3];
    baselines = new int[3];
    charSpacing = new int[3];
    extraSpacing = new int[3];
    proportional = new boolean[3];
    dataIds = new int[3];
    for (int i = 0; i < 3; i++)
      dataIds[i] = -1;
    cursors = new int[3];
    glyphOffsets = new short[3][];
    glyphAdvances = new byte[3][];
    glyphLines = new byte[3][];
  }

  /**
   * Fills slot paramInt1 with image id paramShort1, advances from data paramShort2, glyph codes
   * from paramShort3, default advance paramByte and spacing paramInt2. Each code must be 0 to 255,
   * since it indexes the 256-entry tables.
   */
  public static void loadFont(int paramInt1, short paramShort1, short paramShort2, byte paramByte, short paramShort3, int paramInt2)
  {
    glyphIndex[paramInt1] = new short[256];
    glyphAdvances[paramInt1] = new byte[256];
    byte[] arrayOfByte = DataCodec.loadBytes(paramShort2);
    short[] arrayOfShort = DataCodec.loadShorts(paramShort3);
    int j = arrayOfShort.length;
    dataIds[paramInt1] = paramShort1;
    FontTable.ensureLoaded(dataIds[paramInt1]);
    glyphOffsets[paramInt1] = new short[j];
    glyphLines[paramInt1] = new byte[j];
    int i = 0;
    while (i < 256)
    {
      // Characters with no glyph keep index -1. drawText skips drawing them but still moves right
      // by the default advance.
      glyphIndex[paramInt1][i] = -1;
      glyphAdvances[paramInt1][i] = paramByte;
      i = (short)(i + 1);
    }
    int m = FontTable.getWidth(dataIds[paramInt1]);
    short n = 0;
    int k = 0;
    i = 0;
    // Lay the glyphs out in rows no wider than the font image
    while (i < j)
    {
      short s = arrayOfShort[i];
      glyphIndex[paramInt1][s] = (short)i;
      glyphAdvances[paramInt1][s] = arrayOfByte[i];
      // Wraps when this glyph would pass the image width. With width 64 and advances 30, 30, 30,
      // the offsets are 0 and 31 on row 0, then 0 on row 1.
      if (n + arrayOfByte[i] > m)
      {
        n = 0;
        k++;
      }
      glyphLines[paramInt1][i] = (byte)k;
      glyphOffsets[paramInt1][i] = n;
      // Leaves a one-pixel gap after each glyph.
      n = (short)(1 + (n + arrayOfByte[i]));
      i = (short)(i + 1);
    }
    // Row height is image height divided by row count. Storing it minus one matches drawText,
    // which steps rows by baseline + 1.
    baselines[paramInt1] = (FontTable.getHeight(dataIds[paramInt1]) / (k + 1) - 1);
    charWidths[paramInt1] = (FontTable.getWidth(dataIds[paramInt1]) / j);
    charSpacing[paramInt1] = paramInt2;
    cursors[paramInt1] = 0;
    proportional[paramInt1] = true;
    if (!proportional[paramInt1])
      charWidths[paramInt1] = 0;
  }
}
