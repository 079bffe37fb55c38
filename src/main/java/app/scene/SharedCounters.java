/*
 * Keeps two public static counters shared by callers, plus a method that zeroes both.
 */
package app.scene;

public final class SharedCounters {

    public static int frameCounter;

    public static int eventCounter;

    public static void resetCounters() {
        frameCounter = 0;
        eventCounter = 0;
    }
}
