/*
 * Holds two 10-entry flag arrays, seen and shown; init allocates and clears them, and clear must
 * not run before init.
 */
package app.social.flow;

public final class Unlocks {
    private static boolean[] seen;
    private static boolean[] shown;

    public static void init() {
        seen = new boolean[10];
        shown = new boolean[10];
        clear();
    }

    public static void clear() {
        for (int index = 0; index < 10; ++index) {
            seen[index] = false;
            shown[index] = false;
        }

    }
}
