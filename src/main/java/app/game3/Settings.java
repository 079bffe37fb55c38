/*
 * Holds static game3 tuning values that init() computes once; until it runs, lanePositions is null
 * and the derived values are zero. Lanes sit at -74, 0 and 74 in 16.16, and digitScale, stepSize
 * and speed are derived from these constants.
 */
package app.game3;

import app.math.FixedMath;

public final class Settings {
    public static int speed;
    public static int maxHeight;
    public static int minHeight;
    public static int[] lanePositions;
    public static int topLimit;
    private static int digitScale;
    private static int stepSize;
    private static int baseWidth;
    private static int baseHeight;
    private static int baseDepth;
    private static int depthBias = 300;

    public static int getLanePosition(int i) {
        // Out-of-range indices return 0, the same value as the centre lane.
        if (i < 0 || i >= 3) return 0;
        return lanePositions[i];
    }

    public static int computeScore(int base, int level) {
        return base + level * level * 100;
    }

    public static void init() {
        lanePositions = new int[3];
        int lane = -74;
        for (int i = 0; i < 3; ++i) {
            lanePositions[i] = lane << 16;
            lane += 74;
        }
        topLimit = 32768000;
        minHeight = -3932160;
        maxHeight = 6356992;
        // integer square root, worked out two decimal digits at a time
        long radicand = ((long)(6356992 - minHeight) << 16) / 100L;
        long place = 0L;
        long next = 1L;
        long quotient = radicand;
        // Finds the largest power of 100 not above the radicand; for 500 the second loop then
        // gives 2 from prefix 5 and 22 from prefix 500, the floor of its root.
        while (quotient > 0L) {
            long scaled = 100L * next;
            quotient = radicand / scaled;
            place = next;
            next = scaled;
        }
        long root = 0L;
        for (; place > 0L; place /= 100L) {
            long prefix = radicand / place;
            long base = 10L * root;
            for (long digit = base; digit < 10L + base && digit * digit <= prefix; digit = 1L + digit) {
                root = digit;
            }
        }
        // (root << 8) >> 16 is root / 256 for non-negative roots.
        digitScale = (int)((root << 8) >> 16);
        // Lane 0 is -4,849,664, scaled by 112/256 to -2,121,728, so stepSize is 34,889,728 / 20000
        // = 1744.
        stepSize = (topLimit - (lanePositions[0] * 112 >> 8)) / 20000;
        baseWidth = 436;
        baseHeight = 1136;
        baseDepth = 409;
        speed = (int)(31457280L / (FixedMath.getWidth(1) * 144 >> 8));
    }

    public static int getDigitScale() {
        return digitScale;
    }

    public static int getStepSize() {
        return stepSize;
    }

    public static int getBaseWidth() {
        return baseWidth + 1000;
    }

    public static int getBaseHeight() {
        return baseHeight;
    }

    public static int getBaseDepth() {
        return baseDepth + depthBias;
    }
}
