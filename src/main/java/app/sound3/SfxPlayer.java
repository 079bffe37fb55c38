/*
 * Loads and unloads the fixed list of sound ids as one group, tracked by bit 1 of flags, so
 * repeated load() or unload() calls do nothing. lookupSound() plays a raw sound only while
 * BitFlags bit 1 is set, and returns −1 otherwise.
 */
package app.sound3;

import app.sound2.SoundEngine;

public final class SfxPlayer {
    private static int flags;
    private static final int[] soundIds = new int[]{20, 21, 22, 19, 16, 17, 18, 23, 28, 29, 30, 27, 24, 25, 26, 15, 4, 5, 6, 3, 0, 1, 2, 7, 13, 14, 11, 8, 9, 10};

    public static int lookupSound(int i) {
        return BitFlags.isFlagSet(1) ? SoundEngine.playRaw(i) : -1;
    }

    public static void reset() {
        flags = 0;
    }

    public static void load() {
        if (!isLoaded(0)) {
            flags |= 1;

            for (int i = 0; i < soundIds.length; ++i) {
                SoundEngine.loadSound(soundIds[i]);
            }
        }

    }

    private static boolean isLoaded(int i) {
        return (flags & 1) != 0;
    }

    public static void unload() {
        if (isLoaded(0)) {
            flags &= ~1;

            // Each sound's group is stopped before the sound is unloaded.
            for (int i = 0; i < soundIds.length; ++i) {
                SoundEngine.stopSoundGroup(soundIds[i]);
                SoundEngine.unloadSound(soundIds[i]);
            }
        }

    }
}
