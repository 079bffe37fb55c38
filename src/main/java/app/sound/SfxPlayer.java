/*
 * Plays sound effects through Network while flag 0x1 is set, and loads or unloads a fixed list of
 * sound ids. enable loads each listed id once and disable stops and unloads them, while the
 * private flags bit records whether the list is loaded.
 */
package app.sound;

import app.net.Network;

public final class SfxPlayer {

    private static final int FLAG_ENABLED = 0x1;
    private static final int[] SFX_IDS = {20, 21, 22, 19, 16, 17, 18, 23, 28, 29, 30, 27, 24, 25, 26, 15, 4, 5, 6,
            3, 0, 1, 2, 7, 13, 14, 11, 8, 9, 10};

    private static int flags;

    public static int findSound(int soundId) {
        int sfxId = -1;
        // Returns -1 when sound is off; otherwise returns whatever Network.playSound returns.
        if (Flags.isFlagSet(0x1)) {
            sfxId = Network.playSound(soundId);
        }
        return sfxId;
    }

    public static void reset() {
        // Clears the loaded bit without unloading, so the next enable loads the list again.
        flags = 0;
    }

    public static void enable() {
        if (!isEnabled(0)) {
            flags |= FLAG_ENABLED;
            for (int i = 0; i < SFX_IDS.length; i++) {
                Network.loadSound(SFX_IDS[i]);
            }
        }
    }

    private static boolean isEnabled(int unused) {
        return (flags & FLAG_ENABLED) != 0;
    }

    public static void disable() {
        if (isEnabled(0)) {
            flags &= ~FLAG_ENABLED;
            for (int i = 0; i < SFX_IDS.length; i++) {
                Network.stopAllInstances(SFX_IDS[i]);
                Network.unloadSound(SFX_IDS[i]);
            }
        }
    }
}
