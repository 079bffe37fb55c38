/*
 * Counts game events per counter and unlocks an achievement when a counter reaches its threshold,
 * showing a banner for each new unlock. It also keeps the highest and lowest committed results.
 * init must run before unlock or reset, since both use counts.
 */
package app.social.flow;

import app.game.engine.system.services.Achievements;
import app.game.engine.system.services.GameState;
import app.util.StringTable;

public final class Score {
    public static int maxValue;
    public static int minValue;
    public static int[] counts;
    public static int[] achievements;
    private static int pendingValue;
    private static int[] thresholds = new int[]{500, 200, 500, 100, 100, 100, 100, 200, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 1, 1, 1, 1, 1};
    /**
     * Maps each counter to an achievement bit, or to -1 when the counter has no achievement.
     */
    private static int[] thresholdIndex = new int[]{0, 1, 2, 3, 4, 5, 6, -1, -1, -1, -1, -1, -1, 7, 8, -1, 9, -1, 10, 11, 12, 13, 14};

    public static void init() {
        counts = new int[thresholds.length];
        achievements = new int[0];
        reset();
    }

    public static boolean unlock(int counter) {
        boolean unlocked = false;
        // Example: counter 3 maps to achievement 3 with threshold 100, so the hundredth call
        // unlocks it; counter 18 unlocks achievement 10 on its first call; counter 7 is only
        // counted.
        if (counter >= 0 && counter < counts.length) {
            ++counts[counter];
            int achievement = thresholdIndex[counter];
            int count = counts[counter];
            int threshold = thresholds[counter];
            if (achievement >= 0 && count >= threshold) {
                int mask = 1 << achievement;
                unlocked = false;
                // The bit in ViewOffsets.offsetX marks the achievement as already unlocked, so it
                // is reported only once even though its count keeps rising.
                if ((ViewOffsets.offsetX & mask) == 0) {
                    ViewOffsets.offsetX |= mask;
                    Achievements.unlock(GameState.achievementIds[achievement]);
                    unlocked = true;
                }

                if (unlocked) {
                    // The banner is string 66 followed by the achievement's own string, numbered
                    // from 36.
                    String message = StringTable.getString(66);
                    message = message + "\n" + StringTable.getString(36 + achievement);
                    BannerQueue.enqueue(message);
                    return true;
                }
            }
        }

        return false;
    }

    public static void reset() {
        for (int index = 0; index < counts.length; ++index) {
            counts[index] = 0;
        }

        maxValue = 0;
        minValue = 0;
    }

    public static void setPending(int value) {
        pendingValue = value;
    }

    public static void commit() {
        // A maxValue of 0 means nothing is recorded yet, so the first result sets both ends.
        if (maxValue == 0) {
            minValue = pendingValue;
            maxValue = pendingValue;
        } else {
            // Example: with min 100 and max 200, a pending 300 raises max to 300 and leaves min
            // alone.
            if (maxValue < pendingValue) {
                maxValue = pendingValue;
            }

            if (minValue > pendingValue) {
                minValue = pendingValue;
            }
        }

        pendingValue = 0;
    }

    public static int getMax() {
        return maxValue;
    }

    public static int getMin() {
        return minValue;
    }
}
