/*
 * Manages eight MediaPlayer slots that play tracks from the app's raw resources. The slot number
 * that loadTrack returns is the handle for every other call. pauseAll records which slots were
 * playing and resumeAll restarts only those. init must run before any other call.
 */
package app.audio3;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.progressivemedia.android.PMActivity;

public final class MediaPlayerPool {
  private static MediaPlayer[] players;
  // Remembers which players were playing when the pool was paused.
  private static boolean[] paused;

  public static int loadTrack(String name, int loopCount) {
    // Takes the first empty slot and returns -1 when all eight are in use.
    for (int slot = 0; slot < 8; ++slot) {
      if (players[slot] == null) {
        // 47 is the code for '/'. For "music/Theme.mp3" the text after the last slash is
        // "Theme.mp3"; dropping the last four characters and lowercasing gives "theme".
        int attr = name.lastIndexOf(47);
        name = name.substring(attr + 1, name.length() - 4).toLowerCase();
        Uri resource = Uri.parse("android.resource://game.app.example/raw/" + name);
        players[slot] = MediaPlayer.create(PMActivity.instance, resource);
        // A loopCount of -1 loops forever; any other value plays once.
        players[slot].setLooping(loopCount == -1);
        return slot;
      }
    }
    return -1;
  }

  public static void init() {
    players = new MediaPlayer[8];
    paused = new boolean[8];
  }

  public static void play(int index) {
    players[index].start();
  }

  public static void setVolume(int index, int level) {
    // level is 16.16 fixed point: 65536 gives 1.0 and 32768 gives 0.5.
    float volume = level / 65536.0F;
    players[index].setVolume(volume, volume);
  }

  public static void pauseAll() {
    if (players != null) {
      for (int slot = 0; slot < 8; ++slot) {
        if (players[slot] != null) {
          // Every pauseAll overwrites these flags, so resumeAll reflects only the most recent
          // pause.
          paused[slot] = isPlaying(slot);
          if (paused[slot])
            players[slot].pause();
        }
      }
    }
  }

  public static void pause(int index) {
    players[index].pause();
  }

  public static void resumeAll() {
    if (players != null) {
      for (int slot = 0; slot < 8; ++slot) {
        if (players[slot] != null && paused[slot])
          players[slot].start();
      }
    }
  }

  public static boolean isPlaying(int index) {
    return players[index].isPlaying();
  }

  public static void releaseAll() {
    for (int slot = 0; slot < 8; ++slot) {
      if (players[slot] != null) {
        players[slot].release();
        // Nulling the slot lets loadTrack reuse it.
        players[slot] = null;
      }
    }
  }

  public static void rewind(int index) {
    players[index].seekTo(0);
  }
}
