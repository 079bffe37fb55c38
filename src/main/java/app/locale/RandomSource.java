package app.locale;

/**
 * 48-bit LCG with java.util.Random's multiplier and increment.
 */
public final class RandomSource {
    public static long seed;
    /**
     * nextShort returns the top 8 of the 48 bits, so 0..255 despite its name. nextWord takes the top 16 bits, 0..65535.
     */
    public final static int nextShort() { seed = seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL; return (int) (seed >>> 40); }
    public final static int nextWord() { seed = seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL; return (int) (seed >>> 32); }
}
