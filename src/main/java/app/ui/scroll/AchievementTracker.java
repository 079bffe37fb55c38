/*
 * Counts game events by index and grants a social achievement the first time an event's count
 * reaches its threshold, if the event maps to a slot. Each grant is recorded as a bit in
 * Counters.primary and announced with a FloatingLabel. The class also keeps the best and lowest
 * committed score: setPendingScore stores a value and commitScore folds it into both. init must
 * run before recordEvent, because it allocates counts.
 */
package app.ui.scroll;

import game.app.core.platform.social.GameState;
import game.app.core.platform.social.SocialService;
import app.locale2.StringTable;

public final class AchievementTracker {
    public static int[] unlocked;
    public static int[] counts;
    public static int bestScore;
    public static int lowScore;
    private static int pendingScore;
    /**
     * Count each event must reach before it can grant; indexed by event, parallel to slotMap.
     */
    private static int[] thresholds = {500, 200, 500, 100, 100, 100, 100, 200, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 1, 1, 1, 1, 1};
    /**
     * Achievement slot for each event, used as bit position and as index into the achievement ids;
     * -1 means the event grants nothing.
     */
    private static int[] slotMap = {0, 1, 2, 3, 4, 5, 6, -1, -1, -1, -1, -1, -1, 7, 8, -1, 9, -1, 10, 11, 12, 13, 14};

    public static void init() {
        counts = new int[thresholds.length];
        unlocked = new int[0];
        clearCounts();
    }

    /**
     * Returns true only when this call newly grants a slot. Event 0 grants slot 0 on its 500th
     * call, and every later call returns false. An out-of-range event is not counted.
     */
    public static boolean recordEvent(int event) {
        if (event < 0 || event >= counts.length) {
            return false;
        }
        counts[event]++;
        int slot = slotMap[event];
        int count = counts[event];
        int threshold = thresholds[event];
        if (slot >= 0 && count >= threshold) {
            boolean granted = false;
            int bit = 1 << slot;
            // The bit test keeps a slot from being unlocked or announced twice, even after
            // clearCounts zeroes the counts.
            if ((Counters.primary & bit) == 0) {
                Counters.primary |= bit;
                granted = true;
                SocialService.unlockAchievement(GameState.achievementIds[slot]);
            }
            if (granted) {
                // The message joins string 66 and the slot's own string, found at 36 + slot.
                FloatingLabel.spawn(StringTable.getString(66) + "\n" + StringTable.getString(slot + 36));
                return true;
            }
            return false;
        }
        return false;
    }

    public static void clearCounts() {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
        bestScore = 0;
        lowScore = 0;
    }

    public static void setPendingScore(int score) {
        pendingScore = score;
    }

    public static void commitScore() {
        // A best score of zero counts as no score yet, so the first commit sets both best and low.
        if (bestScore == 0) {
            lowScore = pendingScore;
            bestScore = pendingScore;
        } else {
            if (bestScore < pendingScore) {
                bestScore = pendingScore;
            }
            if (lowScore > pendingScore) {
                lowScore = pendingScore;
            }
        }
        // Cleared, so a second commit with no new setPendingScore folds in zero.
        pendingScore = 0;
    }

    public static int getBestScore() {
        return bestScore;
    }

    public static int getLowScore() {
        return lowScore;
    }
}
