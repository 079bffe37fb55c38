package app.util;

/**
 * 48-bit LCG with java.util.Random's multiplier and increment.
 */
public final class LcgRandom {
    public static long seed;
    /**
     * Top 8 of the 48 bits, so 0..255. nextShort takes the top 16 bits, 0..65535.
     */
    public final static int nextByte() { seed = seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL; return (int) (seed >>> 40); }
    public final static int nextShort() { seed = seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL; return (int) (seed >>> 32); }
}
