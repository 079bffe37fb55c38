package app.sound;

import app.facebook.Friend;
import app.facebook.Score;
import app.facebook.UserScoreEntry;

/**
 * Rows built from score entries. Only entries with a valid level become rows, so count can be
 * smaller than the input length.
 */
public final class RankTable
{
  private String[] labels;
  private String[] texts;
  private int[] levels;
  private int count;

  public final int getCount()
  { return count; }

  public final String getLabel(int i0) {
    return this.labels[i0];
  }

  public final void load(UserScoreEntry[]  param)
  {
    this.count = 0;

    // An empty input sets count to 0 and leaves the previous arrays in place.
    if (param.length > 0) {
      this.labels = new String[param.length];
      this.texts = new String[param.length];
      this.levels = new int[param.length];

      int i0 = -1;
      for (int i1 = 0; i1 < param.length; i1++) {
        Friend localScore = param[i1].getUser();
        Score localFixedMath = param[i1].getScore();

        if (localFixedMath.isSet()) {
          // entries sharing the previous value get an empty rank label
          if (i0 != localFixedMath.getValue()) {
            i0 = (int)localFixedMath.getValue();
            // The label is the 1-based input position, and invalid entries still use up a
            // position. For example, a tie at positions 1 and 2 followed by another level gives
            // "1", "", "3".
            this.labels[this.count] = ("" + (i1 + 1));
          } else {
            this.labels[this.count] = "";
          }
          this.levels[this.count] = (int)localFixedMath.getValue();
          this.texts[this.count] = localScore.getName();

          this.count += 1;
        }

      }

    }

  }

  public final int getLevel(int i0)
  {
    return this.levels[i0];
  }

  public final String getText(int i0) {
    return this.texts[i0];
  }
  public RankTable()
  {
  }
}
