/*
 * Holds shared track geometry as static 16.16 fixed-point fields set by init, which Game's
 * constructor calls before creating Player and the sprite systems that read groundLevel and
 * laneOffsets. The derived values accelFactor and laneSpacing are worked out once from the fixed
 * lane and level constants.
 */
package app.effects;

import app.render.Canvas;

public final class GameConfig {
    private static int accelFactor;
    private static int laneSpacing;
    private static int playerHeight;
    private static int pitHeight;
    private static int horizonStart;
    private static int trackSpawnOffset = 300;
    
    public static int speedScale;
    public static int[] laneOffsets;
    public static int viewDistance;
    public static int ceilingLevel;
    public static int groundLevel;

    public static int laneOffset(final int idx) {
        // Out-of-range lanes map to 0; laneOffsets is null until init has run.
        return (idx >= 0 && idx < 3) ? laneOffsets[idx] : 0;
    }

    public static int scoreFor(final int base, final int level) {
        // For example base 10 at level 3 gives 10 + 9*100 = 910.
        return base + level * level * 100;
    }

    public static void init() {
        // Computes lane positions at horizon distance
        laneOffsets = new int[3];
        int x = 0xFFFFFFB6; // -74; lanes 74 apart: -74, 0, +74
        for (int i = 0; i < 3; i++) {
            laneOffsets[i] = x << 16;
            x += 74;
        }
        // Z distances
        viewDistance  = 32768000;
        ceilingLevel  = -3932160;
        groundLevel   = 6356992;
        // (6356992 + 3932160) << 16 / 100 = 6743098654.
        long factor = ((long)(groundLevel - ceilingLevel) << 16) / 100L;
        // largest power of 100 not above factor
        long place = 0L;
        long power = 1L;
        long rest = factor;
        while (rest > 0L) {
            long next = 100L * power;
            rest = factor / next;
            place = power;
            power = next;
        }
        // integer square root, one decimal digit per pass
        long root = 0L;
        // Builds floor(sqrt(factor)) one decimal digit per power of 100; for this factor root is
        // 82116, and 82116 >> 8 makes accelFactor 320.
        for (; place > 0L; place /= 100L) {
            long scaled = factor / place;
            long interm = 10L * root;
            for (long i = interm; i < interm + 10L && i * i <= scaled; i++) {
                root = i;
            }
        }
        accelFactor = (int)(root << 8 >> 16);
        // laneOffsets[0] * 112 >> 8 is -2121728, so laneSpacing = 34889728 / 20000 = 1744.
        laneSpacing = (viewDistance - (laneOffsets[0] * 112 >> 8)) / 20000;
        playerHeight = 436;
        pitHeight    = 1136;
        horizonStart = 409;
        speedScale  = (int)(55967744L /(Canvas.lookupScaleFactor(1) * 144 >> 8 )); 
    }

    public static int getAccelFactor()  { return accelFactor; }
    public static int getLaneSpacing()  { return laneSpacing; }
    /**
     * 436 + 1000 = 1436.
     */
    public static int getStandingY()    { return playerHeight + 1000; }
    public static int getPitHeight()    { return pitHeight; }
    /**
     * 409 + 300 = 709.
     */
    public static int getSpawnDistance(){ return horizonStart + trackSpawnOffset; }
}
