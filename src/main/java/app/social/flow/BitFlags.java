/*
 * Keeps one shared byte of on/off flags; setFlag sets or clears the bits of a mask and isSet
 * reports whether any of them is on.
 */
package app.social.flow;

public final class BitFlags {
    public static byte flags;
    public static byte savedFlags;
    public static byte tempFlags;

    public static void setFlag(int mask, boolean enabled) {
        if (enabled) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }

    }

    public static boolean isSet(int mask) {
        return (flags & mask) != 0;
    }
}
