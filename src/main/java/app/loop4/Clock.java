/*
 * Reports wall-clock milliseconds passed since this class was first loaded.
 */
package app.loop4;

public final class Clock {
    private static long startMillis = System.currentTimeMillis();
    public static long elapsedMillis() { return System.currentTimeMillis() - startMillis; }
}
