package app.scene;

import app.facebook.Friend;
import app.facebook.Score;
import app.facebook.UserScoreEntry;

/**
 * A class which implements a score index.
 */
public final class EntryIndex {

    /** The label array (ranks). */
    private String[] labels;

    /** The name array. */
    private String[] values;

    /** The score value array. */
    private int[] keys;

    /** The entry count. */
    private int count;

    /**
     * Gets the entry count.
     * 
     * @return the entry count.
     */
    public final int getCount() {
        return count;
    }

    /**
     * Gets the specified entry label.
     * 
     * @param i the entry index. 
     * @return the entry label.
     */
    public final String getLabel(int i) {
        return labels[i];
    }

    /**
     * Populates the index with the specified entries.
     * 
     * @param entries the entries to use.
     */
    public final void populate(UserScoreEntry[] entries) {

        // Initialize entry count.
        count = 0;

        // An empty array leaves count at zero and keeps the arrays from any earlier populate call,
        // so only indices below getCount() are meaningful.
        if (entries.length > 0) {

            // Create arrays.
            labels = new String[entries.length];
            values = new String[entries.length];
            keys = new int[entries.length];

            // Iterate through entries.
            int lastValue = -1;
            // Entries whose score is not set are skipped, so the arrays are compacted and count
            // can end below entries.length.
            for (int i = 0; i < entries.length; i++) {

                // Get current user and score.
                Friend user = entries[i].getUser();
                Score score = entries[i].getScore();

                // If score is set.
                if (score.isSet()) {

                    // If value has changed.
                    if (lastValue != score.getValue()) {
                        // The rank is the 1-based position in the input, not in the compacted
                        // arrays, and only adjacent equal values count as ties. For values 90, 90
                        // and 80 the labels are "1", "" and "3".
                        lastValue = (int)(score.getValue());
                        labels[count] = "" + (i + 1);
                    }
                    else {
                        labels[count] = "";
                    }

                    // Set entry data.
                    keys[count] = (int)(score.getValue());
                    values[count] = user.getName();

                    // Increase entry count.
                    count++;
                }
            }
        }
    }

    /**
     * Gets the value of the specified entry.
     * 
     * @param i the entry index.
     * @return the entry value.
     */
    public final int getKey(int i) {
        return keys[i];
    }

    /**
     * Gets the name associated with the specified entry.
     * 
     * @param i the entry index.
     * @return the entry name.
     */
    public final String getValue(int i) {
        return values[i];
    }
}
