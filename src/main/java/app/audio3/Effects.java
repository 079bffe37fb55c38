/*
 * Plays sound effects through a native audio API that mixes into a streaming AudioTrack.
 * setSampleTable loads the table that maps caller indexes to audio IDs, and every index-based call
 * reads from it, so it must run first. init builds a 22050 Hz stereo 16-bit track at the
 * platform's minimum buffer size, initializes the audio API and starts the playback thread. Each
 * pumpAudio call has the API fill the shared mix buffer and writes that buffer to the track.
 * destroy stops the thread and releases the track.
 */
package app.audio3;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.data.BitStream;

import dk.progressivemedia.android.PMAudioAPI;
import dk.progressivemedia.android.PMOS;

public final class Effects {
  private static short[] sampleIds;
  private static AudioTrack track;
  private static short[] mixBuffer;
  private static boolean enabled = true;
  private static boolean started = false;

  public static PlaybackThread playbackThread;

  public static void setSampleTable(short id) {
    Effects.sampleIds = BitStream.readShorts(id);
  }

  public static boolean init() {
    // Below API level 5 the older stereo constant is used; either way the track gets two output
    // channels.
    int platformChannel = PMOS.API_LEVEL < 5
        ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
        : AudioFormat.CHANNEL_OUT_STEREO;
    int minBuffer = AudioTrack.getMinBufferSize(22050, platformChannel, AudioFormat.ENCODING_PCM_16BIT);

    // getMinBufferSize counts bytes, so halving it gives the number of 16-bit samples: 4096 bytes
    // gives 2048 shorts, which is 1024 stereo frames.
    Effects.mixBuffer = new short[minBuffer >> 1];
    Effects.track = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, platformChannel,
        AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);
    PMAudioAPI.Initialize("audio_normal.pac", minBuffer);
    Effects.playbackThread = new PlaybackThread();
    Effects.playbackThread.start();
    return true;
  }

  public static boolean loadSample(int index) {
    short audioId = Effects.sampleIds[index];
    return PMAudioAPI.Load(audioId);
  }

  public static void destroy() {
    Effects.playbackThread.shutdown();
    Effects.track.release();
    // Clearing started means that after a later init, the new track has play() called on its first
    // pump.
    started = false;
    PMAudioAPI.Destroy();
  }

  public static void unloadSample(int index) {
    short audioId = Effects.sampleIds[index];
    PMAudioAPI.Unload(audioId);
  }

  public static int playSample(int index) {
    // Returns -1 while effects are disabled, otherwise whatever instance ID startSample gets from
    // the API.
    return !enabled ? -1 : startSample(index);
  }

  public static boolean updateFrame() {
    // Ends the current audio frame, updates, then begins the next one, and returns whether that
    // begin succeeded.
    PMAudioAPI.End();
    PMAudioAPI.Update();
    return PMAudioAPI.Begin();
  }

  public static int startSample(int index) {
    if (!enabled)
      return -1;
    short row = Effects.sampleIds[index];
    return PMAudioAPI.Play(row, 256);
  }

  public static void pumpAudio() {
    PMAudioAPI.UpdateAsync(Effects.mixBuffer);
    Effects.track.write(Effects.mixBuffer, 0, Effects.mixBuffer.length);

    // play() is called once, after the first buffer has been written. If the track is not yet
    // initialized, the check repeats on every pump until it is.
    if (!started && Effects.track.getState() == AudioTrack.STATE_INITIALIZED) {
      Effects.track.play();
      started = true;
    }
  }

  public static void stopAll() {
    PMAudioAPI.StopAll();
  }

  public static boolean stopSample(int instanceId) {
    return PMAudioAPI.Stop(instanceId);
  }

  /**
   * Stops every instance of the sample at a table index, whereas stopSample takes a single
   * instance ID from playSample.
   */
  public static boolean stopAllInstances(int index) {
    short sample = Effects.sampleIds[index];
    return PMAudioAPI.StopAllOf(sample);
  }

  public static boolean isSamplePlaying(int index) {
    short sample = Effects.sampleIds[index];
    return PMAudioAPI.IsPlayingAnyOf(sample);
  }
}
