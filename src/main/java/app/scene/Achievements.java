/*
 * Counts events and turns them into one-time achievement awards, and tracks the highest and lowest
 * committed score. init() must run first, since it allocates counters. Each unlock() bumps a
 * counter. When the counter reaches its threshold, the slot table picks a bit in
 * SharedCounters.frameCounter; that bit marks the award as given, so it is reported and announced
 * through EffectPool only once.
 */
package app.scene;

import app.data.StringTable;
import app.facebook.AchievementData;
import app.facebook.AchievementManager;

public final class Achievements {
  public static int[] unlocked;
  public static int[] counters;
  public static int maxValue;
  public static int minValue;
  private static int pending;
  private static int[] thresholds = { 500, 200, 500, 100, 100, 100, 100, 200, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 1, 1, 1, 1, 1 };
  /**
   * Achievement bit for each event index, parallel to thresholds; -1 means the event is counted
   * but never awarded, as for index 7.
   */
  private static int[] slots = { 0, 1, 2, 3, 4, 5, 6, -1, -1, -1, -1, -1, -1, 7, 8, -1, 9, -1, 10, 11, 12, 13, 14 };

  public static void init() {
    counters = new int[thresholds.length];
    unlocked = new int[0];
    clear();
  }

  public static boolean unlock(int index) {
    if ((index < 0) || (index >= counters.length))
      return false;
    counters[index]++;
    int threshold = slots[index];
    int key = counters[index];
    int val = thresholds[index];
    if ((threshold >= 0) && (key >= val)) {
      boolean newAchievement = false;
      int bit = 1 << threshold;
      if ((SharedCounters.frameCounter & bit) == 0) {
        newAchievement = true;
        SharedCounters.frameCounter |= bit;
        AchievementManager.unlockAchievement(AchievementData.achievementIds[threshold]);
      }
      if (newAchievement) {
        EffectPool.spawn(StringTable.getString(66) + "\n" + StringTable.getString(36 + threshold));
        return true;
      }
    }
    return false;
  }

  public static void clear() {
    for (int i = 0; i < counters.length; i++)
      counters[i] = 0;
    maxValue = 0;
    minValue = 0;
  }

  public static void setPending(int score) {
    pending = score;
  }

  public static void commit() {
    // A zero max means nothing has been committed yet, so committing 1200 then 800 gives max 1200
    // and min 800.
    if (maxValue == 0) {
      minValue = pending;
      maxValue = pending;
    }
    else {
      if (maxValue < pending)
        maxValue = pending;
      if (minValue > pending)
        minValue = pending;
    }
    pending = 0;
  }

  public static int getMaxValue() {
    return maxValue;
  }

  public static int getMinValue() {
    return minValue;
  }
}
