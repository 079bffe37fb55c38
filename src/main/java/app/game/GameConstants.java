/*
 * Holds shared layout values, mostly in 16.16 fixed point, that init computes once. Fields stay
 * zero and columnX stays null until init runs, so getColumnX needs init first.
 */
package app.game;

import app.graphics.texture.TextureManager;

public final class GameConstants {
  public static int[] columnX;
  public static int worldLimit;
  public static int scrollMin;
  public static int scrollLimit;
  public static int frameScale;
  private static int unitScale;
  private static int baseline;
  private static int headerY;
  private static int footerY;
  private static int buttonY;
  private static int buttonOffset = 300;

  public static int getColumnX(int i) {
    // Indices outside 0..2 return 0 instead of throwing.
    if (i < 0 || i >= 3) return 0;
    return columnX[i];
  }

  public static int computeScore(int extra, int level) {
    // Level 3 with extra 50 gives 3 * 3 * 100 + 50 = 950.
    return level * level * 100 + extra;
  }

  // Integer square root, computed two decimal digits at a time.
  private static long fixedSqrt(long v) {
    long place = 0L;
    long power = 1L;
    long rest = v;
    // Finds the largest power of 100 not above v: for 1234, place ends at 100. For 0 the loop
    // never runs and the result is 0.
    while (rest > 0L) {
      long next = 100L * power;
      rest = v / next;
      place = power;
      power = next;
    }
    long root = 0L;
    for (; place > 0L; place /= 100L) {
      long quotient = v / place;
      long base = 10L * root;
      // Keeps the largest next digit whose extended root squared stays within the leading digit
      // pairs: for 1234 this gives 3 (9 <= 12), then 35 (1225 <= 1234).
      for (long digit = base; digit < 10L + base && digit * digit <= quotient; digit++) {
        root = digit;
      }
    }
    return root;
  }

  public static void init() {
    columnX = new int[3];
    int x = -74;
    for (int i = 0; i < 3; i++) {
      // Columns sit at -74, 0 and 74 units in 16.16 form.
      columnX[i] = x << 16;
      x += 74;
    }
    worldLimit = 500 << 16;
    scrollMin = -60 << 16;
    scrollLimit = 97 << 16;
    // Shifting the 16.16 span left by 16 before the root makes the root itself 16.16; the trailing
    // shifts then drop 8 fraction bits.
    unitScale = (int) (fixedSqrt(((long) (scrollLimit - scrollMin) << 16) / 100) << 8 >> 16);
    // With columnX[0] = -74 << 16 this evaluates to 34889728 / 20000 = 1744.
    baseline = (worldLimit - ((columnX[0] * 112) >> 8)) / 20000;
    headerY = 1000 - 564;
    footerY = 1136;
    buttonY = 409;
    // 800 in 16.16 divided by 144/256 of texture 1's width; a 1024-wide texture gives 800 * 65536
    // / 576 = 91022.
    frameScale = (int) (800 * 65536L / (TextureManager.getWidth(1) * 144 >> 8));
  }

  public static int getUnitScale() {
    return unitScale;
  }

  public static int getBaseline() {
    return baseline;
  }

  public static int getHeaderY() {
    return headerY + 1000;
  }

  public static int getFooterY() {
    return footerY;
  }

  public static int getButtonY() {
    return buttonY + buttonOffset;
  }
}
