/*
 * Keeps two sets of ten boolean flags; init() allocates them and must precede clear().
 */
package app.scene;

public final class SlotFlags {
  private static boolean[] flagsA;
  private static boolean[] flagsB;

  public static void init() {
    flagsA = new boolean[10];
    flagsB = new boolean[10];
    clear();
  }

  public static void clear() {
    for (int i = 0; i < 10; i++) {
      flagsA[i] = false;
      flagsB[i] = false;
    }
  }
}
