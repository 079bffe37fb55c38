/*
 * Gates a fixed list of codes through the Saves class. enable passes each code to Saves.load once,
 * and disable stops and unloads each one. Bit 0 of lockBits records which of the two ran last, so
 * a repeated call does nothing.
 */
package app.social.flow;

import app.game.engine.system.audio.Saves;

public final class Joypad {
    private static final int[] buttonCodes = new int[]{20, 21, 22, 19, 16, 17, 18, 23, 28, 29, 30, 27, 24, 25, 26, 15, 4, 5, 6, 3, 0, 1, 2, 7, 13, 14, 11, 8, 9, 10};
    private static int lockBits;

    /**
     * Returns -1 without calling Saves while BitFlags bit 1 is clear.
     */
    public static int readButton(int button) {
        return BitFlags.isSet(1) ? Saves.play(button) : -1;
    }

    public static void reset() {
        lockBits = 0;
    }

    public static void enable() {
        if (!isEnabled(0)) {
            lockBits |= 1;

            for (int index = 0; index < buttonCodes.length; ++index) {
                Saves.load(buttonCodes[index]);
            }
        }

    }

    private static boolean isEnabled(int bit) {
        return (lockBits & 1) != 0;
    }

    public static void disable() {
        if (isEnabled(0)) {
            lockBits &= -2;

            for (int index = 0; index < buttonCodes.length; ++index) {
                Saves.stop(buttonCodes[index]);
                Saves.unload(buttonCodes[index]);
            }
        }

    }
}
