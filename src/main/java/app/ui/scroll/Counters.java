/*
 * Two globally shared static integer counters, with reset zeroing both.
 */
package app.ui.scroll;

public final class Counters {
    public static int primary = 0;
    public static int secondary = 0;
    
    public static void reset() {
        primary = 0;
        secondary = 0;
    }
}
