/*
 * Holds static tuning values in 16.16 fixed point that init fills in and the rest of the game
 * reads: three lane offsets, height bounds, a world limit, a square-root-derived digit value, a
 * speed step and a pixel scale based on sprite size. init must run before laneOffset or any getter
 * is used, because laneOffsets is null until then and most fields stay zero. GameLogic's
 * constructor calls init first.
 */
package app.effects2;

import app.game.main.engine.graphics.SpriteRenderer;

public final class GameConfig {
    public static int pixelScale;
    public static int maxHeight;
    public static int minHeight;
    public static int[] laneOffsets;
    public static int worldLimit;
    private static int digits;
    private static int speedStep;
    private static int baseSpeed;
    private static int jumpHeight;
    private static int fallSpeed;
    private static int spawnDistance = 300;

    /**
     * Indices outside 0..2 yield 0 instead of throwing. laneOffsets must already have been built
     * by init.
     */
    public static int laneOffset(int index) {
        return index >= 0 && index < 3 ? laneOffsets[index] : 0;
    }

    /**
     * Grows with the square of level. For example, base 500 at level 3 gives 500 + 900 = 1400.
     */
    public static int scoreFor(int base, int level) {
        return base + level * level * 100;
    }

    public static void init() {
        laneOffsets = new int[3];
        int offset = -74;
        // Lanes sit at -74, 0 and 74 whole units, and each is shifted into 16.16 fixed point.
        for(int lane = 0; lane < 3; ++lane) {
            laneOffsets[lane] = offset << 16;
            offset += 74;
        }

        worldLimit = 32768000;
        minHeight = -3932160;
        maxHeight = 6356992;
        // Integer square root of gate, found two decimal digits at a time
        long gate = ((long)(6356992 - minHeight) << 16) / 100L;
        long topPower = 0L;
        long number = 1L;
        long i = gate;

        // Finds the largest power of 100 that is not above gate, which sets where digit-pair
        // extraction starts. For gate 500 the loop ends with topPower 100.
        while(i > 0L) {
            long next = 100L * number;
            i = gate / next;
            topPower = number;
            number = next;
        }

        long root = 0L;
        // For each power, part is gate truncated to the digit pairs seen so far, and the inner
        // loop raises root to the largest ten-times-root-plus-digit whose square still fits in
        // part. For gate 500: part 5 gives root 2, then part 500 gives root 22, since 22*22 = 484
        // and 23*23 = 529.
        for(; topPower > 0L; topPower /= 100L) {
            long part = gate / topPower;
            long maxNumber = 10L * root;

            for(long testNum = maxNumber; testNum < 10L + maxNumber && testNum * testNum <= part; testNum = 1L + testNum) {
                root = testNum;
            }
        }

        // Shifting left 8 and then right 16 keeps root / 256 and drops the remainder.
        digits = (int)(root << 8 >> 16);
        speedStep = (worldLimit - (laneOffsets[0] * 112 >> 8)) / 20000;
        baseSpeed = 436;
        jumpHeight = 1136;
        fallSpeed = 409;
        // 83886080 is 1280 << 16, so pixelScale is 1280 divided by sprite 1's size scaled by
        // 144/256, kept as a 16.16 value.
        pixelScale = (int)(83886080L / (SpriteRenderer.getSize(1) * 144 >> 8));
    }

    public static int getDigits() {
        return digits;
    }

    public static int getSpeedStep() {
        return speedStep;
    }

    public static int getTopSpeed() {
        return baseSpeed + 1000;
    }

    public static int getJumpHeight() {
        return jumpHeight;
    }

    public static int getFallLimit() {
        return fallSpeed + spawnDistance;
    }
}
