/*
 * Keeps feature bits in a static byte: setFlag sets or clears the given mask, and isFlagSet
 * reports whether any bit of the mask is on.
 */
package app.ui.scroll;

public final class FlagRegister {
    /** Bitmask of enabled features (1 = sound effects, 2 = music). */
    public static byte flags;
    public static byte flagsB;
    public static byte flagsC;

    public static void setFlag(int bit, boolean value) {
        if (value) {
            flags = (byte) (flags | bit);
        } else {
            flags = (byte) (flags & ~bit);
        }
    }

    public static boolean isFlagSet(int bit) {
        return (flags & bit) != 0;
    }
}
