/*
 * Holds two ten-entry flag arrays that init allocates and clear sets back to false, so init must
 * run before clear.
 */
package app.ui.scroll;

public final class FlagBank {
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
