/*
 * Holds bit flags in bytes; setFlag sets or clears mask bits in flagsA and isFlagSet tests them.
 */
package app.sound;

public final class Flags {

    public static byte flagsA;
    public static byte flagsB;
    public static byte flagsC;

    public static void setFlag(int mask, boolean enabled) {
        if (enabled) {
            flagsA |= mask;
        } else {
            flagsA &= ~mask;
        }
    }

    public static boolean isFlagSet(int mask) {
        return (flagsA & mask) != 0;
    }
}
