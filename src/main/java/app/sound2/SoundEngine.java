/*
 * Streams mixed sound effects to an AudioTrack. init opens a 22050 Hz 16-bit stereo streaming
 * track, starts the native mixing library with a package file, and launches a MixerThread.
 * pushBuffer pulls one buffer of mixed samples from the library and writes it to the track. Sounds
 * are addressed by index into the id table from setSoundIds, which must be loaded before any call
 * that takes an index.
 */
package app.sound2;

import android.media.AudioTrack;

import app.data.DataCodec;

import dk.progressivemedia.android.PMAudioAPI;
import dk.progressivemedia.android.PMOS;

public final class SoundEngine
{
  public static MixerThread mixer;
  private static short[] soundIds;
  private static short[] buffer;
  private static AudioTrack track;
  private static boolean enabled = true;
  private static boolean started = false;
  
  public static void setSoundIds(short paramShort)
  {
    soundIds = DataCodec.loadShorts(paramShort);
  }
  
  public static boolean init()
  {
    // 12 is CHANNEL_OUT_STEREO; below API level 5 the older stereo constant 3 is used.
    int i = 12;
    if (PMOS.API_LEVEL < 5) {
      i = 3;
    }
    // The minimum size is in bytes, so the 16-bit sample buffer holds half as many entries.
    int j = AudioTrack.getMinBufferSize(22050, i, 2);
    buffer = new short[j >> 1];
    // Stream type 3 is music, encoding 2 is 16-bit PCM and mode 1 is streaming.
    track = new AudioTrack(3, 22050, i, 2, j, 1);
    PMAudioAPI.Initialize("audio_qhd.pac", j);
    mixer = new MixerThread();
    mixer.start();
    return true;
  }
  
  public static boolean loadSound(int paramInt)
  {
    return PMAudioAPI.Load(soundIds[paramInt]);
  }
  
  /**
   * Stops the track only if pushBuffer started it, then releases the track and tears down the
   * library.
   */
  public static void shutdown()
  {
    mixer.shutdown();
    if (started) {
      track.stop();
    }
    track.release();
    started = false;
    PMAudioAPI.Destroy();
  }
  
  public static void unloadSound(int paramInt)
  {
    PMAudioAPI.Unload(soundIds[paramInt]);
  }
  
  /**
   * Returns the library's play handle, or -1 while sound is disabled. stopSound takes this handle,
   * not the sound index.
   */
  public static int playSound(int paramInt)
  {
    if (!enabled) {
      return -1;
    }
    return playRaw(paramInt);
  }
  
  public static boolean refresh()
  {
    PMAudioAPI.End();
    PMAudioAPI.Update();
    return PMAudioAPI.Begin();
  }
  
  public static int playRaw(int paramInt)
  {
    if (!enabled) {
      return -1;
    }
    return PMAudioAPI.Play(soundIds[paramInt], 256);
  }
  
  /**
   * Playback starts only after data has been written and the track reports state 1 (initialized).
   * The started flag records this, so shutdown calls stop only when needed.
   */
  public static void pushBuffer()
  {
    PMAudioAPI.UpdateAsync(buffer);
    track.write(buffer, 0, buffer.length);
    if ((!started) && (track.getState() == 1))
    {
      track.play();
      started = true;
    }
  }
  
  public static void stopAll()
  {
    PMAudioAPI.StopAll();
  }
  
  public static boolean stopSound(int paramInt)
  {
    return PMAudioAPI.Stop(paramInt);
  }
  
  public static boolean stopSoundGroup(int paramInt)
  {
    return PMAudioAPI.StopAllOf(soundIds[paramInt]);
  }
  
  public static boolean isSoundPlaying(int paramInt)
  {
    return PMAudioAPI.IsPlayingAnyOf(soundIds[paramInt]);
  }
}
