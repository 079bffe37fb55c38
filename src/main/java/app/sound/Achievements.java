/*
 * Tracks per-event counters that unlock badges, plus a lowest and highest score range.
 * checkAchievement increments a counter; when an index that maps to a badge reaches its threshold,
 * it sets that badge's bit in Offsets.offsetX, unlocks the badge through AchievementManager and
 * queues a message. setPending stores a score that commitPending then folds into the range. init
 * must run first because it allocates the counters.
 */
package app.sound;

import app.social.facebook.AchievementData;
import app.social.facebook.AchievementManager;
import app.locale.StringTable;

public final class Achievements {

    public static int[] unlocked;
    public static int[] counters;
    public static int lowest;
    public static int highest;
    private static int pending;
    /**
     * Count needed for each event index; it runs parallel to badgeIds and has the same length.
     */
    private static int[] thresholds = new int[] {
            0x1f4,
            0xc8,
            0x1f4,
            0x64,
            0x64,
            0x64,
            0x64,
            0xc8,
            0x64,
            0x64,
            0x64,
            0x64,
            0x64,
            0x64,
            0x64,
            0x64,
            0x64,
            0x64,
            0x1,
            0x1,
            0x1,
            0x1,
            0x1
    };

    /**
     * Badge number for each event index, or -1 where the event unlocks nothing.
     */
    private static int[] badgeIds = new int[] {
            0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
            0x7, 0x8, 0xffffffff, 0x9, 0xffffffff, 0xa, 0xb, 0xc, 0xd, 0xe
    };

    public static void init() {
        counters = new int[thresholds.length];
        unlocked = new int[0x0];
        reset();
    }

    public static boolean checkAchievement(int index) {
        boolean sentAchievement = false;
        if (index >= 0 && index < counters.length) {
            counters[index]++;
            int achievementId = badgeIds[index];
            int currentProgress = counters[index];
            int threshold = thresholds[index];

            // Counters keep growing past the threshold, and the bit test below makes the unlock
            // happen once. Index 13 maps to badge 7 with threshold 100, so the 100th call unlocks
            // it.
            if (achievementId >= 0 && currentProgress >= threshold) {
                boolean usedAchievement = false;
                // one bit per unlocked badge
                int badgeOffset = 0x1 << achievementId;
                if ((Offsets.offsetX & badgeOffset) == 0) {
                    Offsets.offsetX |= badgeOffset;
                    AchievementManager.unlockAchievement(AchievementData.names[achievementId]);
                    usedAchievement = true;
                }
                if (usedAchievement) {
                    // The message is string 66, a newline, then the badge's own string at 36 +
                    // badge number.
                    String originalText = StringTable.getString(66) + "\n" +
                            StringTable.getString(36 + achievementId);
                    sentAchievement = true;
                    MessagePool.enqueue(originalText);
                }
            }
        }
        // True only for the call that newly unlocked a badge. Out-of-range indexes return false
        // without counting anything.
        return sentAchievement;
    }

    public static void reset() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        highest = 0;
        lowest = 0;
    }

    public static void setPending(int pendingValue) {
        pending = pendingValue;
    }

    public static void commitPending() {
        // A highest of 0 counts as no history, so the first committed value becomes both bounds,
        // for example 5000. A later 3000 then lowers lowest to 3000.
        if (highest == 0) {
            highest = pending;
            lowest = pending;
        } else {
            if (highest < pending) {
                highest = pending;
            }
            if (lowest > pending) {
                lowest = pending;
            }
        }
        // Cleared so that the same value is not folded in twice.
        pending = 0;
    }

    public static int getHighest() {
        return highest;
    }

    public static int getLowest() {
        return lowest;
    }
}
