/*
 * Plays one music track at a time from a set chosen by mode (1 title, 2 in-game), fading out the
 * current track when a new one is requested while it is audible. setMode() creates players through
 * MediaPlayerPool. play() either starts a track or begins a fade, and fade() must be called
 * repeatedly to lower the volume and then start the requested track. refresh() follows BitFlags
 * mask 2 as the sound switch: it pauses when the switch turns off and replays the queued track
 * when it turns on.
 */
package app.scene;

import app.audio.MediaPlayerPool;

public final class MusicPlayer {
  private static int baseVolume;
  private static int[] trackHandles;
  private static int playingIndex;
  private static int queuedIndex;
  private static int fadeCounter;
  private static boolean fading;
  private static int resumeIndex;
  private static int maxVolume;
  private static int currentVolume;
  private static boolean soundOn;
  private static String[] titles = { "Title.mp3" };
  private static boolean[] titleLoops = { true };
  private static String[] musicFiles = { "Music01.mp3" };
  private static boolean[] musicLoops = { true };
  private static int musicMode = 0;

  public static void unloadTracks() {
    if ((trackHandles != null) && (musicMode > 0)) {
      for (int i = 0; i < trackHandles.length; i++)
        MediaPlayerPool.pause2(trackHandles[i]);
      MediaPlayerPool.releaseAll();
      musicMode = 0;
      trackHandles = null;
      // -1 matches no mode, so the next setMode() call reloads tracks.
      musicMode = -1;
    }
  }

  public static void setMode(int mode) {
    baseVolume = 32768;
    maxVolume = 65536;
    soundOn = BitFlags.isFlagSet(2);
    // Tracks are loaded only when the mode changes; mode 0 or an unknown value leaves trackHandles
    // as it was.
    if (musicMode != mode) {
      playingIndex = -1;
      fading = false;
      switch (mode) {
        case 1:
          loadTracks(titles, titleLoops);
        break;
        case 2:
          loadTracks(musicFiles, musicLoops);
      }
      musicMode = mode;
    }
  }

  private static void loadTracks(String[] files, boolean[] loops) {
    trackHandles = new int[files.length];
    for (int i = 0; i < files.length; i++) {
      // A looping file gets loop count -1, any other gets 0.
      int loopCount = loops[i] ? -1 : 0;
      trackHandles[i] = MediaPlayerPool.createPlayer("audio/music/" + files[i], loopCount);
    }
  }

  public static void refresh() {
    if (BitFlags.isFlagSet(2)) {
      if (!soundOn) {
        soundOn = true;
        if (queuedIndex >= 0)
          play(queuedIndex);
      }
    }
    else if (soundOn) {
      if ((trackHandles != null) && (playingIndex >= 0)) {
        MediaPlayerPool.pause2(trackHandles[playingIndex]);
        playingIndex = -1;
      }
      soundOn = false;
    }
  }

  public static void play(int index) {
    if (trackHandles != null) {
      // Only an audible track is faded out; otherwise the switch is immediate and at full volume.
      if ((playingIndex >= 0) && (soundOn) && (isPlaying())) {
        fading = true;
        fadeCounter = 0;
        resumeIndex = index;
      }
      else {
        fading = false;
        playingIndex = index;
        queuedIndex = playingIndex;
        currentVolume = 65536;
        if (soundOn) {
          applyVolume(playingIndex);
          MediaPlayerPool.rewind(trackHandles[playingIndex]);
          MediaPlayerPool.play(trackHandles[playingIndex]);
        }
      }
    }
  }

  public static void stop() {
    if ((trackHandles != null) && (playingIndex >= 0) && (soundOn))
      MediaPlayerPool.pause2(trackHandles[playingIndex]);
  }

  public static void fade(int factor) {
    if ((musicMode > 0) && (fading)) {
      // Starting from full volume 65536 and dropping 140 per unit of factor, it takes 469 units to
      // reach zero.
      currentVolume -= factor * 140;
      if ((currentVolume > 0) && (isTrackPlaying(playingIndex))) {
        if (soundOn)
          applyVolume(playingIndex);
      }
      else {
        if (playingIndex >= 0) {
          MediaPlayerPool.pause2(trackHandles[playingIndex]);
          playingIndex = -1;
        }
        if (fading) {
          // fadeCounter is zeroed when the fade starts, so any positive factor starts resumeIndex
          // on the first call after the old track stops.
          fadeCounter -= factor;
          if (fadeCounter < 0)
            play(resumeIndex);
        }
      }
    }
  }

  public static void resume() {
    if ((BitFlags.isFlagSet(2)) && (trackHandles != null) && (playingIndex >= 0) && (!isTrackPlaying(playingIndex)))
      MediaPlayerPool.play(trackHandles[playingIndex]);
  }

  private static void applyVolume(int i) {
    if ((trackHandles != null) && (playingIndex >= 0)) {
      // This multiplies three 16.16 values and shifts back by 32; with these settings, full
      // currentVolume gives 65536*65536*32768>>32 = 32768.
      int volume = (int)((long)maxVolume * currentVolume * baseVolume >> 32);
      MediaPlayerPool.setVolume2(trackHandles[i], volume);
    }
  }

  public static boolean isPlaying() {
    return (playingIndex >= 0) ? isTrackPlaying(playingIndex) : false;
  }

  private static boolean isTrackPlaying(int i) {
    if (trackHandles == null)
      return false;
    // Only the current index can report playing, and never while sound is off.
    return (soundOn) && (playingIndex >= 0) && (playingIndex == i) ? MediaPlayerPool.isPlaying2(trackHandles[i]) : false;
  }
}
