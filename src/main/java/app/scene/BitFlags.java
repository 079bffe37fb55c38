/*
 * Holds three byte-sized flag sets; only flagsA is read or written here.
 */
package app.scene;

public final class BitFlags {
  public static byte flagsA;
  public static byte flagsB;
  public static byte flagsC;

  public static void setFlag(int mask, boolean isOn) {
    if (isOn)
      flagsA = ((byte)(flagsA | mask));
    else
      flagsA = ((byte)(flagsA & -mask - 1));
  }

  public static boolean isFlagSet(int mask) {
    return (flagsA & mask) != 0;
  }
}
