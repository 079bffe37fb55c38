/*
 * Plays sounds only when sound flag 1 is set, and loads or unloads a fixed group of 30 sound ids
 * as a unit. Bit 0 of activeChannels records whether the group is loaded, so repeated enable or
 * disable calls do nothing.
 */
package app.scene;

import app.audio.SoundManager;

public final class ChannelGroup {
  private static int activeChannels;
  private static final int[] channelOrder = { 20, 21, 22, 19, 16, 17, 18, 23, 28, 29, 30, 27, 24, 25, 26, 15, 4, 5, 6, 3, 0, 1, 2, 7, 13, 14, 11, 8, 9, 10 };

  public static int mapIndex(int requested) {
    // Returns the sound manager's result, or -1 when muted.
    return (BitFlags.isFlagSet(1)) ? SoundManager.playSound(requested) : -1;
  }

  public static void resetChannels() {
    activeChannels = 0;
  }

  public static void enableChannels() {
    if (!isChannelEnabled(0)) {
      activeChannels |= 1;
      for (int i = 0; i < 30; i++)
        SoundManager.loadSound(channelOrder[i]);
    }
  }

  private static boolean isChannelEnabled(int channel) {
    return (activeChannels & 1) != 0;
  }

  public static void disableChannels() {
    if (isChannelEnabled(0)) {
      activeChannels &= -2;
      for (int i = 0; i < 30; i++) {
        SoundManager.stopAllOf(channelOrder[i]);
        SoundManager.unloadSound(channelOrder[i]);
      }
    }
  }
}
