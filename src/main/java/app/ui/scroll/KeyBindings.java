/*
 * Plays, loads and unloads sound effects. lookup plays an effect only while feature bit 1 is set.
 * activate loads every id in slotOrder, and deactivate stops and unloads them; bit 1 of
 * activeFlags stops either from running twice in a row.
 */
package app.ui.scroll;

import game.app.core.platform.audio.Effects;

public final class KeyBindings {
    private static int activeFlags;
    private static final int[] slotOrder = new int[]{20, 21, 22, 19, 16, 17, 18, 23, 28, 29, 30, 27, 24, 25, 26, 15, 4, 5, 6, 3, 0, 1, 2, 7, 13, 14, 11, 8, 9, 10};

    public static int lookup(int keyCode) {
        // Returns -1 when sound is off, otherwise what Effects.play returns.
        return FlagRegister.isFlagSet(1) ? Effects.play(keyCode) : -1;
    }

    public static void reset() {
        activeFlags = 0;
    }

    public static void activate() {
        if (!isActive(0)) {
            activeFlags |= 1;
            for (int i = 0; i < slotOrder.length; i++) {
                Effects.load(slotOrder[i]);
            }
        }
    }

    private static boolean isActive(int flag) {
        return (activeFlags & 1) != 0;
    }

    public static void deactivate() {
        if (isActive(0)) {
            activeFlags &= -2;
            for (int i = 0; i < slotOrder.length; i++) {
                Effects.stop(slotOrder[i]);
                Effects.unload(slotOrder[i]);
            }
        }
    }
}
