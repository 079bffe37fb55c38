/*
 * Holds 360-entry sine and cosine tables indexed by whole degrees, read once from a resource with
 * each value shifted left by two.
 */
package app.util;

import app.io.ResourceReader;

public final class TrigTables {
    private static int[] cosTable;
    private static int[] sinTable;

    public static int sin(int angle) { return sinTable[angle]; }

    public static void initTables() {
        if (sinTable == null) {
            cosTable = new int[360];
            sinTable = new int[360];
            ResourceReader.open((short) 31687);
            for (int i = 0; i < 360; i++) {
                sinTable[i] = ResourceReader.readShort() << 2;
                // The cosine table is the sine table rotated by 90 entries, so cosTable[90] holds
                // sinTable[0].
                cosTable[(i + 90) % 360] = sinTable[i];
            }
        }
    }

    public static int cos(int angle) { return cosTable[angle]; }
}
