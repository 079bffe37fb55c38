/*
 * Wraps a native audio bank and a streaming 16-bit PCM AudioTrack behind static calls. initAudio
 * sizes one shared PCM buffer, creates the track, opens the audio_largewide.pac bank and starts
 * the playback thread. After that, writeAudioBuffer fills that buffer from the bank and pushes it
 * to the track each time it is called. Game sound indices are turned into bank ids through the
 * table that loadSoundTable installs, so that call must come before loadSound, playSound,
 * stopAllOf and isPlaying.
 */
package app.audio;

import android.media.AudioTrack;

import dk.progressivemedia.android.PMAudioAPI;
import dk.progressivemedia.android.PMOS;

public final class SoundManager {
    /**
     * Maps a game sound index to its bank id; each lookup narrows the entry to short.
     */
    private static short[] soundIds;
    private static short[] pcmBuffer;
    private static AudioTrack audioTrack;
    public static AudioThread playbackThread;
    /**
     * While false, playSound and playIfEnabled return -1 without touching the bank.
     */
    private static boolean enabled = true;
    /**
     * Set after the track's first start; shutdown clears it so a later writer starts playback
     * again.
     */
    private static boolean started = false;

    /**
     * Charge la table de sons de la banque.
     */
    public static void loadSoundTable(short id) {
        soundIds = app.data.DataTables.loadShortTable(id);
    }

    /**
     * Initialise l'audio PCM et la banque audio_largewide.pac.
     */
    public static boolean initAudio() {
        int channelConfig;
        // Below API level 5 the older stereo constant (3) is used, otherwise CHANNEL_OUT_STEREO
        // (12).
        if (PMOS.API_LEVEL < 5) {
            channelConfig = 3;
        } else {
            channelConfig = 12;
        }
        int bufferSize = AudioTrack.getMinBufferSize(22050, channelConfig, 2);
        // getMinBufferSize counts bytes and each 16-bit sample takes two, so 4096 bytes give a
        // 2048-short buffer.
        pcmBuffer = new short[bufferSize >> 1];
        // Stream type 3 is music, format 2 is 16-bit PCM and mode 1 is streaming, so the track is
        // fed by repeated write calls.
        audioTrack = new AudioTrack(3, 22050, channelConfig, 2, bufferSize, 1);
        PMAudioAPI.Initialize("audio_largewide.pac", bufferSize);
        playbackThread = new AudioThread();
        playbackThread.start();
        return true;
    }

    public static boolean loadSound(int i) {
        return PMAudioAPI.Load((short) soundIds[i]);
    }

    /**
     * Arrêt du son et nettoyage
     */
    public static void shutdown() {
        playbackThread.stopThread();
        if (audioTrack != null) {
            // stop is called only when the track reports the initialized state (1); release runs
            // either way.
            if (audioTrack.getState() == 1) {
                audioTrack.stop();
            }
            audioTrack.release();
        }
        started = false;
        PMAudioAPI.Destroy();
    }

    public static void unloadSound(int i) {
        PMAudioAPI.Unload((short) soundIds[i]);
    }

    /**
     * Joue le son s'il est activé.
     */
    public static int playIfEnabled(int soundIndex) {
        return enabled ? playSound(soundIndex) : -1;
    }

    public static boolean updateAudio() {
        PMAudioAPI.End();
        PMAudioAPI.Update();
        return PMAudioAPI.Begin();
    }

    public static int playSound(int index) {
        return enabled ? PMAudioAPI.Play((short) soundIds[index], 256) : -1;
    }

    /**
     * Ecrit le buffer PCM vers la piste audio
     */
    public static void writeAudioBuffer() {
        PMAudioAPI.UpdateAsync(pcmBuffer);
        audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
        // Playback starts only after the first buffer is written, so the track never starts empty.
        if (!started && audioTrack.getState() == 1) {
            audioTrack.play();
            started = true;
        }
    }

    public static void stopAll() {
        PMAudioAPI.StopAll();
    }

    public static boolean stopSound(int i) {
        return PMAudioAPI.Stop(i);
    }

    public static boolean stopAllOf(int i) {
        return PMAudioAPI.StopAllOf((short) soundIds[i]);
    }

    public static boolean isPlaying(int i) {
        return PMAudioAPI.IsPlayingAnyOf((short) soundIds[i]);
    }
}
