/*
 * Counts awards per index, and when a count first reaches its threshold it unlocks the mapped bit
 * in Offsets.first, shows that bit's notification icon and spawns a banner with its text.
 * Separately it keeps the best and worst scores: setPending() stores a score and commit() folds it
 * in. reset() clears the counters and scores but leaves the unlock bits.
 */
package app.sound3;

import app.facebook.Notifications;
import app.facebook.Resources;
import app.tables.StringTable;

public final class Scores {
    public static int[] tokens;
    public static int[] counters;
    public static int bestScore;
    public static int worstScore;
    private static int pendingScore;
    private static int[] thresholds = new int[]{500, 200, 500, 100, 100, 100, 100, 200, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 1, 1, 1, 1, 1};
    private static int[] indexMap = new int[]{0, 1, 2, 3, 4, 5, 6, -1, -1, -1, -1, -1, -1, 7, 8, -1, 9, -1, 10, 11, 12, 13, 14};

    public static void init() {
        counters = new int[thresholds.length];
        tokens = new int[0];
        reset();
    }

    /**
     * Indexes whose map entry is −1 only count. For example, index 13 maps to bit 7 with threshold
     * 100, so the 100th award sets 1 << 7, shows icon 7 and spawns string 66 followed by string
     * 43. Later awards keep counting and return false because the bit is already set.
     */
    public static boolean award(int index) {
        if (index < 0 || index >= counters.length) {
            return false;
        }

        ++counters[index];
        int mapped = indexMap[index];
        int count = counters[index];
        int need = thresholds[index];
        boolean newly;
        if (mapped >= 0 && count >= need) {
            int bit = 1 << mapped;
            if ((Offsets.first & bit) == 0) {
                Offsets.first |= bit;
                Notifications.show(Resources.icons[mapped]);
                newly = true;
            } else {
                newly = false;
            }
        } else {
            newly = false;
        }

        if (newly) {
            String message = StringTable.getString(66);
            int textId = mapped + 36;
            BannerPool.spawn(message + "\n" + StringTable.getString(textId));
            return true;
        } else {
            return false;
        }
    }

    public static void reset() {
        for (int i = 0; i < counters.length; ++i) {
            counters[i] = 0;
        }

        bestScore = 0;
        worstScore = 0;
    }

    public static void setPending(int pending) {
        pendingScore = pending;
    }

    public static void commit() {
        // A best score of 0 is taken as no score yet, so the first commit seeds both. Pending 300
        // gives best and worst 300, and a later 100 lowers only worst.
        if (bestScore == 0) {
            worstScore = pendingScore;
            bestScore = pendingScore;
        } else {
            if (bestScore < pendingScore) {
                bestScore = pendingScore;
            }

            if (worstScore > pendingScore) {
                worstScore = pendingScore;
            }
        }

        // The pending score is consumed, so a second commit without setPending() folds in 0.
        pendingScore = 0;
    }

    public static int getBestScore() {
        return bestScore;
    }

    public static int getWorstScore() {
        return worstScore;
    }
}
