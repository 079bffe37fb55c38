/*
 * Builds parallel name, label and value arrays from score items, keeping only the ranked items.
 * Because of that, getCount and the indexed getters cover only the filtered entries.
 */
package app.sound3;

import app.facebook.ItemInfo;
import app.facebook.ItemValue;
import app.facebook.ScoreItem;

public final class ScoreTable {
    private String[] names;
    private String[] labels;
    private int[] values;
    private int count;

    public final int getCount() {
        return count;
    }

    public final String getName(int i) {
        return names[i];
    }

    public final int getValue(int i) {
        return values[i];
    }

    public final String getLabel(int i) {
        return labels[i];
    }

    /**
     * count is cleared first. With an empty array, the old arrays are kept but count stays 0, so
     * no entries can be read.
     */
    public final void load(ScoreItem[] items) {
        count = 0;
        if (items.length > 0) {
            names = new String[items.length];
            labels = new String[items.length];
            values = new int[items.length];

            int lastRank = -1;

            for (int i = 0; i < items.length; ++i) {
                ItemInfo info = items[i].getInfo();
                ItemValue value = items[i].getValue();

                if (value.isRanked()) {
                    // An item whose rank equals the previous ranked item's rank gets an empty
                    // name. Otherwise its name is its 1-based position in the input, not its rank:
                    // ranks 1, 1, 3 become "1", "", "3".
                    if (lastRank != value.getRank()) {
                        lastRank = (int)value.getRank();
                        names[count] = "" + (i + 1);
                    } else {
                        names[count] = "";
                    }
                    values[count] = (int)value.getRank();
                    labels[count] = info.getName();
                    ++count;
                }
            }
        }
    }
}
