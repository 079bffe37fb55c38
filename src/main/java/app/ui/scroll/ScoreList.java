/*
 * Turns a leaderboard entry array into parallel arrays of labels, names and scores, keeping only
 * entries whose score is valid. count says how many slots are filled; the arrays are sized to the
 * input, so slots at or past count hold null or 0. An empty input sets count to 0 and keeps the
 * earlier arrays.
 */
package app.ui.scroll;

import game.app.core.platform.social.Achievement;
import game.app.core.platform.social.LeaderboardEntry;
import game.app.core.platform.social.ScoreValue;

public final class ScoreList {
    private int count;
    private String[] labels;
    private String[] names;
    private int[] scores;

    public final int getCount() {
        return count;
    }

    public final String getLabel(int index) {
        return this.labels[index];
    }

    public final void load(LeaderboardEntry[] entries) {
        this.count = 0;
        if (entries.length > 0) {
            this.labels = new String[entries.length];
            this.names = new String[entries.length];
            this.scores = new int[entries.length];
            int lastRank = -1;
            for (int i = 0; i < entries.length; i++) {
                Achievement achievement = entries[i].getAchievement();
                ScoreValue value = entries[i].getScore();
                if (value.isValid()) {
                    // Equal scores share a rank, so only the first gets a label
                    if (lastRank != value.getValue()) {
                        lastRank = (int) value.getValue();
                        // The label is the entry's 1-based position in the input, and skipped
                        // invalid entries still count: scores 90, 90, 80 give the labels "1", ""
                        // and "3".
                        this.labels[this.count] = "" + (i + 1);
                    } else {
                        this.labels[this.count] = "";
                    }
                    this.scores[this.count] = (int) value.getValue();
                    // The name comes from the entry's achievement object.
                    this.names[this.count] = achievement.getName();
                    this.count++;
                }
            }
        }
    }

    public final int getScore(int index) {
        return this.scores[index];
    }

    public final String getName(int index) {
        return this.names[index];
    }
}
