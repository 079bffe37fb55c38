/*
 * Wraps the native drawing layer for a fixed 960 by 540 logical screen and adds a bitmap text
 * renderer. bindGl stores the GL context and checks the renderer string to choose the blend mode
 * for one texture format. drawText walks a string, looks up each glyph in BitmapFont's tables and
 * FontTable's texture, and issues one drawImage per visible glyph. The native library is loaded
 * when the class initialises, before any method here runs.
 */
package app.graphics;

import app.facebook.ServicesLogout;

import dk.progressivemedia.android.PMGraphics;

import javax.microedition.khronos.opengles.GL10;

public final class Graphics
{
  public static GL10 gl;
  public static boolean useNativeBlend = true;

  public static final void init()
  {
    PMGraphics.init();
  }

  public static final void setColor(int paramInt)
  {
    PMGraphics.setColor(paramInt);
  }

  /**
   * Fills a full-height column of the 540-pixel screen, starting at x paramInt1 with width
   * paramInt2.
   */
  public static final void fillBar(int paramInt1, int paramInt2)
  {
    PMGraphics.fillRect(paramInt1, 0, paramInt2, 540);
  }

  public static final void setClip(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    PMGraphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * Draws the string at (paramInt1, paramInt2) in font slot paramInt3, which loadFont must have
   * filled. The whole line is skipped when it lies fully above or fully below the clip area.
   */
  public static void drawText(int paramInt1, int paramInt2, String paramString, int paramInt3)
  {
    int i = paramString.length();
    int k = paramInt2;
    int m = PMGraphics.getClipHeight();
    int n = PMGraphics.getClipY();
    if ((k + BitmapFont.baselines[paramInt3] < n) || (m + n < k))
      return;
    // 32768 centres the text horizontally
    if (paramInt1 == 32768)
      paramInt1 = (PMGraphics.getTargetWidth() - BitmapFont.measureText(paramString, paramInt3)) / 2;
    FontTable.ensureLoaded(BitmapFont.dataIds[paramInt3]);
    short s = FontTable.imageInfo[BitmapFont.dataIds[paramInt3]].textureIndex;
    int i1;
    // The low four bits of the texture format pick the blend mode passed to drawImage. Formats 0
    // and 12 use 2, format 13 uses 1 only while native blending is on, and any other format uses
    // 0.
    switch (FontTable.formats[s] & 0xF)
    {
    case 0:
    case 12:
      i1 = 2;
      break;
    case 13:
      i1 = useNativeBlend ? 1 : 2;
      break;
    default:
      i1 = 0;
      break;
    }
    int j = 0;
    while (j < i)
    {
      int i2 = (char)(paramString.charAt(j) & 0xFF);
      int i4;
      // Character 15, and any character starting beyond the right edge, draws nothing and leaves x
      // unchanged.
      if ((paramInt1 <= PMGraphics.getTargetWidth()) && (i2 != 15))
      {
        short s1 = BitmapFont.glyphIndex[paramInt3][i2];
        if (BitmapFont.glyphAdvances[paramInt3] == null)
          i4 = paramInt1 + BitmapFont.charWidths[paramInt3] + BitmapFont.charSpacing[paramInt3];
        else
          i4 = paramInt1 + BitmapFont.glyphAdvances[paramInt3][i2] + BitmapFont.charSpacing[paramInt3];
        if (s1 != -1)
        {
          int i5 = BitmapFont.baselines[paramInt3];
          int i6 = BitmapFont.glyphAdvances[paramInt3] == null ? BitmapFont.charWidths[paramInt3] : BitmapFont.glyphAdvances[paramInt3][i2];
          Particle localParticle1 = FontTable.textures[s];
          // The u coordinate starts at the glyph's pixel offset and v at its row times the row
          // height (baseline + 1). Both are shifted left 16 and scaled by the texture's uScale and
          // vScale. Row 2 with baseline 11 starts 24 pixels down.
          int i7 = ServicesLogout.multiplyFixed(BitmapFont.glyphOffsets[paramInt3][s1] << 16, localParticle1.uScale);
          int i8 = ServicesLogout.multiplyFixed(BitmapFont.glyphLines[paramInt3][s1] * (BitmapFont.baselines[paramInt3] + 1) << 16, localParticle1.vScale);
          // The far corner adds the glyph width and the baseline height in the same scaled way.
          int i9 = i7 + ServicesLogout.multiplyFixed(i6 << 16, localParticle1.uScale);
          int i10 = i8 + ServicesLogout.multiplyFixed(i5 << 16, localParticle1.vScale);
          drawImage(localParticle1.imageId, i1, (short)i6, (short)i5, (short)0, (short)0, i7 + 0, i8 + 0, i9 + 0, i10 + 0, paramInt1, k, false, 0, 255, 65536, 65536);
        }
      }
      else
        i4 = paramInt1;
      paramInt1 = i4;
      j++;
    }
  }

  public static final void drawImage(int paramInt1, int paramInt2, short paramShort1, short paramShort2, short paramShort3, short paramShort4, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, boolean paramBoolean, int paramInt9, int paramInt10, int paramInt11, int paramInt12)
  {
    PMGraphics.drawImage(paramInt1, paramInt2, paramShort1, paramShort2, paramShort3, paramShort4, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, paramInt8, paramBoolean, paramInt9, paramInt10, paramInt11, paramInt12);
  }

  /**
   * Maps the 960 by 540 logical screen onto the given output size.
   */
  public static final void setScreen(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    PMGraphics.setScreen(960, 540, paramInt1, paramInt2, paramBoolean);
  }

  /**
   * Call once the GL context exists. A renderer string containing the matched name turns native
   * blending off, so drawText uses blend mode 2 for format 13.
   */
  public static void bindGl(GL10 paramGL10)
  {
    gl = paramGL10;
    // 7937 is GL_RENDERER
    String str = paramGL10.glGetString(7937);
    if (str.contains("PowerVR"))
      useNativeBlend = false;
    else if (!str.contains("PixelFlinger"))
      str.contains("FIMG");
  }

  public static final void beginFrame()
  {
    PMGraphics.beginFrame();
  }

  public static final void clear()
  {
    PMGraphics.clear();
  }

  public static final void flush()
  {
    PMGraphics.flush();
  }

  public static final void deinit()
  {
    PMGraphics.deinit();
  }

  public static final int getClipX()
  {
    return PMGraphics.getClipX();
  }

  public static final int getClipY()
  {
    return PMGraphics.getClipY();
  }

  public static final int getClipWidth()
  {
    return PMGraphics.getClipWidth();
  }

  public static final int getClipHeight()
  {
    return PMGraphics.getClipHeight();
  }

  public static final void markClean()
  {
    PMGraphics.setDirty(false);
  }

  public static final void setBlack()
  {
    PMGraphics.setColor(0, 0, 0);
  }

  /**
   * Runs on first use of the class, so the native library is present before any PMGraphics call
   * made from here.
   */
  static
  {
    System.loadLibrary("rflib");
  }
}
