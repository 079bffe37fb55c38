/*
 * Two shared static counters, which reset sets back to zero.
 */
package app.sound3;

public final class Offsets {
    public static int first;
    public static int second;

    public static void reset() {
        first = 0;
        second = 0;
    }
}
