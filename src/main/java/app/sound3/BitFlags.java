/*
 * Keeps three byte-wide flag sets, of which setFlag() and isFlagSet() use only flagsA, treating
 * bit as a mask to set, clear or test.
 */
package app.sound3;

public final class BitFlags {
    public static byte flagsA;
    public static byte flagsB;
    public static byte flagsC;

    public static void setFlag(int bit, boolean on) {
        if (on) {
            flagsA |= bit;
        } else {
            flagsA &= ~bit;
        }

    }

    public static boolean isFlagSet(int bit) {
        return (flagsA & bit) != 0;
    }
}
