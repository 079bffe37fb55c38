/*
 * Two shared global offsets, both set back to zero by reset.
 */
package app.sound;

public final class Offsets
{
  public static int offsetX = 0;
  public static int offsetY = 0;

  public static void reset() {
    offsetX = 0;
    offsetY = 0;
  }
}
