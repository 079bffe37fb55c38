/*
 * Keeps two ten-entry boolean arrays of key state; init allocates and clears them, and clear must
 * not run before init.
 */
package app.sound;

public final class KeyState {

    private static final int MAX_KEY_STATES = 0xa;

    private static boolean[] pressed;
    private static boolean[] held;

    public static void init() {
        pressed = new boolean[MAX_KEY_STATES];
        held = new boolean[MAX_KEY_STATES];
        clear();
    }

    public static void clear() {
        for (int i = 0; i < MAX_KEY_STATES; i++) {
            pressed[i] = false;
            held[i] = false;
        }
    }
}
