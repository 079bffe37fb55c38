/*
 * Turns user score entries into parallel rank label, name and level arrays for a ranking list,
 * skipping entries whose score is not set. count is the number of kept rows, and the getters read
 * only indices below it.
 */
package app.sound;

import app.facebook.Friend;
import app.facebook.Score;
import app.facebook.UserScoreEntry;

public final class RankTable
{
  private String[] labels;
  private String[] texts;
  private int[] levels;
  private int count;

  public final int getCount()
  { return count; }

  public final String getLabel(int index) {
    return this.labels[index];
  }

  public final void load(UserScoreEntry[]  entries)
  {
    this.count = 0;

    // With an empty array, count becomes 0 and arrays from an earlier load are left in place.
    if (entries.length > 0) {
      this.labels = new String[entries.length];
      this.texts = new String[entries.length];
      this.levels = new int[entries.length];

      // -1 as the starting value ensures the first set score gets a label unless that score is -1.
      int previousValue = -1;
      for (int i = 0; i < entries.length; i++) {
        Friend user = entries[i].getUser();
        Score score = entries[i].getScore();

        if (score.isSet()) {
          // entries sharing the previous value get an empty rank label
          if (previousValue != score.getValue()) {
            previousValue = (int)score.getValue();
            // The label uses the input position, not count, so skipped entries still use up a
            // rank: scores 50, 50, unset, 40 give labels "1", "", "4".
            this.labels[this.count] = ("" + (i + 1));
          } else {
            this.labels[this.count] = "";
          }
          this.levels[this.count] = (int)score.getValue();
          this.texts[this.count] = user.getName();

          this.count += 1;
        }

      }

    }

  }

  public final int getLevel(int index)
  {
    return this.levels[index];
  }

  public final String getText(int index) {
    return this.texts[index];
  }
  public RankTable()
  {
  }
}
