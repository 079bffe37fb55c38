/*
 * Keeps 360-entry sine and cosine tables, filled once from a keyed BitStream and then read by
 * whole degree.
 */
package app.locale2;

import app.game.engine.core.resource.BitStream;

public final class TrigTables {
    private static int[] sinTable;
    private static int[] cosTable;

    /**
     * Accepts only 0 to 359, and init must be called first because the arrays are null until then.
     */
    public static int sin(int angleDegrees) {
        return sinTable[angleDegrees];
    }

    public static int cos(int angleDegrees) {
        return cosTable[angleDegrees];
    }

    public static void init() {
        if (sinTable != null) return;
        cosTable = new int[360];
        sinTable = new int[360];
        BitStream.open((short) 31687);
        for (int i = 0; i < 360; i++) {
            sinTable[i] = BitStream.readShort() << 2;
            // Each cosine entry copies the sine value 90 entries earlier, wrapping around, so
            // cos(0) reads sinTable[270].
            cosTable[(i + 90) % 360] = sinTable[i];
        }
    }
}
