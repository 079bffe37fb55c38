package dk.progressivemedia.android;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the engine's native sound mixer. It keeps a list of the sounds that play, each
 * ending a nominal second after it started, and mixes silence. Every member is synchronized:
 * UpdateAsync runs on the audio thread, the rest on the game thread.
 */
public final class PMAudioAPI {
    /** How long every sound plays, in nanoseconds. */
    private static final long LENGTH = 1000000000L;

    /** One entry per playing sound: {handle, sound id, end time}. */
    private static final ArrayList<long[]> playing = new ArrayList<long[]>();
    private static int nextHandle;

    public static synchronized void Initialize(String pacName, int bufferBytes) {
    }

    public static synchronized void Destroy() {
        playing.clear();
    }

    public static synchronized boolean Load(short id) {
        return true;
    }

    /** Holds no sample data, so there is nothing to free; playing instances run out. */
    public static synchronized void Unload(short id) {
    }

    public static synchronized boolean Begin() {
        return true;
    }

    public static synchronized void End() {
    }

    public static synchronized void Update() {
    }

    /** Starts a sound and returns its handle, always >= 0; the volume is not used. */
    public static synchronized int Play(short id, int volume) {
        int handle = nextHandle++ & Integer.MAX_VALUE;
        playing.add(new long[] {handle, id, System.nanoTime() + LENGTH});
        return handle;
    }

    /** Fills one buffer of interleaved 16-bit stereo with silence. */
    public static synchronized void UpdateAsync(short[] pcm) {
        Arrays.fill(pcm, (short) 0);
    }

    public static synchronized void StopAll() {
        playing.clear();
    }

    /** Stops the sound with this handle; false if it is not playing. */
    public static synchronized boolean Stop(int handle) {
        return remove(0, handle);
    }

    /** Stops every instance of a sound; false if none was playing. */
    public static synchronized boolean StopAllOf(short id) {
        return remove(1, id);
    }

    public static synchronized boolean IsPlayingAnyOf(short id) {
        expire();
        for (long[] s : playing) {
            if (s[1] == id) {
                return true;
            }
        }
        return false;
    }

    /** Removes the entries whose field matches value, after the ended ones. */
    private static boolean remove(int field, long value) {
        expire();
        boolean removed = false;
        for (int i = playing.size() - 1; i >= 0; i--) {
            if (playing.get(i)[field] == value) {
                playing.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private static void expire() {
        long now = System.nanoTime();
        for (int i = playing.size() - 1; i >= 0; i--) {
            if (playing.get(i)[2] - now <= 0) {
                playing.remove(i);
            }
        }
    }
}
