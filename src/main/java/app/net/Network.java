/*
 * Drives the native PMAudioAPI mixer and streams its output through an Android AudioTrack as 22050
 * Hz, 16-bit PCM. init sizes a short buffer from the minimum track buffer, opens the
 * audio_large.pac package and starts an AudioThread. writeBuffer then fills that buffer from the
 * mixer and writes it to the track, starting playback after the first write. setKey must run
 * before any index-based call, because loading, playing, stopping and querying all map an index
 * through the sound id table it reads.
 */
package app.net;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import app.data.DataReader;

import dk.progressivemedia.android.PMAudioAPI;
import dk.progressivemedia.android.PMOS;

public final class Network {
    public static AudioThread lifecycle;

    private static AudioTrack track;

    private static short[] soundIds;
    private static short[] mixBuffer;

    private static boolean enabled = true;
    private static boolean started = false;

    public static void setKey(short table) {
        Network.soundIds = DataReader.readShorts(table);
    }

    public static boolean init() {
        int channel;
        if (PMOS.API_LEVEL < Build.VERSION_CODES.ECLAIR) {
            channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        } else {
            channel = 12;
        }
        int bufferSize = AudioTrack.getMinBufferSize(22050, channel, AudioFormat.ENCODING_PCM_16BIT);
        // The minimum size is in bytes and each 16-bit sample takes two, so 4096 bytes give 2048
        // shorts.
        Network.mixBuffer = new short[bufferSize >> 1];
        Network.track = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, channel,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        PMAudioAPI.Initialize("audio_large.pac", bufferSize);
        Network.lifecycle = new AudioThread();
        Network.lifecycle.start();
        return true;
    }

    public static boolean loadSound(int index) {
        // setKey() must run first. index selects an id from that table.
        return PMAudioAPI.Load(((short) Network.soundIds[index]));
    }

    public static void shutdown() {
        // Requests the audio thread to stop, then releases the track and destroys the native
        // mixer.
        Network.lifecycle.requestStop();
        Network.track.release();
        Network.started = false;
        PMAudioAPI.Destroy();
    }

    public static void unloadSound(int index) {
        PMAudioAPI.Unload(((short) Network.soundIds[index]));
    }

    public static int playSound(int index) {
        // Returns -1 without touching the mixer when sound is disabled; otherwise it returns a
        // handle that stopSound accepts.
        int handle = !Network.enabled ? -1 : Network.startPlayback(index);
        return handle;
    }

    public static boolean poll() {
        // Closes the previous mixer pass and updates it before opening the next one, then returns
        // whether Begin succeeded.
        PMAudioAPI.End();
        PMAudioAPI.Update();
        boolean began = PMAudioAPI.Begin();
        return began;
    }

    public static int startPlayback(int index) {
        int handle = !Network.enabled ? -1 : PMAudioAPI.Play(((short) Network.soundIds[index]),
                256);
        return handle;
    }

    public static void writeBuffer() {
        PMAudioAPI.UpdateAsync(Network.mixBuffer);
        Network.track.write(Network.mixBuffer, 0, Network.mixBuffer.length);
        // Playback starts only once, after a buffer of data is already written and the track
        // reports state 1; shutdown clears the flag.
        if (!Network.started && Network.track.getState() == 1) {
            Network.track.play();
            Network.started = true;
        }
    }

    public static void stopAll() {
        PMAudioAPI.StopAll();
    }

    public static boolean stopSound(int handle) {
        boolean stopped = PMAudioAPI.Stop(handle);
        return stopped;
    }

    public static boolean stopAllInstances(int index) {
        boolean stopped = PMAudioAPI.StopAllOf(((short) Network.soundIds[index]));
        return stopped;
    }

    public static boolean hasPending(int index) {
        boolean playing = PMAudioAPI.IsPlayingAnyOf(((short) Network.soundIds[index]));
        return playing;
    }
}
