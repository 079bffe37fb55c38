/*
 * Holds ten unlocked and ten seen flags; init() allocates both arrays, and clear(), which must
 * follow it, resets every entry to false.
 */
package app.sound3;

public final class Achievements {
    private static boolean[] unlocked;
    private static boolean[] seen;

    public static void init() {
        unlocked = new boolean[10];
        seen = new boolean[10];
        clear();
    }

    public static void clear() {
        for (int i = 0; i < 10; ++i) {
            unlocked[i] = false;
            seen[i] = false;
        }

    }
}
