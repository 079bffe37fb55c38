/*
 * Manages up to eight MediaPlayer slots for clips packaged as raw app resources. load fills the
 * first empty slot and returns its index, or -1 when all eight are taken. That index is then
 * passed to play, stop, setVolume, rewind and isPlaying. pause and resume work as a pair: pause
 * records which clips were playing and pauses them, and resume restarts only those. releaseAll
 * frees every player and empties the slots.
 */
package app.system;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.progressivemedia.android.PMActivity;

public final class Audio {
    private static MediaPlayer[] players;
    private static boolean[] wasPlaying;

    public static int load(String path, int loop) {
        int result;
        for(result = 0; result < 8; ++result) {
            if(Audio.players[result] == null) {
                // Raw resource named after the file name without directory and extension
                Uri uri = Uri.parse("android.resource://" + PMActivity.instance.getPackageName()
                        + "/raw/"
                        + path.substring(path.lastIndexOf(47) + 1,
                        path.length() - 4).toLowerCase());
                // A path such as sfx/Jump.ogg becomes the resource jump; the last four characters
                // are always dropped as the extension.
                Audio.players[result] = MediaPlayer.create(PMActivity.instance, uri);
                // Only loop -1 repeats forever; any other value plays once.
                Audio.players[result].setLooping(loop == -1);
                return result;
            }
        }

        result = -1;
        return result;
    }

    /**
     * Must run before every other method. Only pause() and resume() tolerate it not having
     * run.
     */
    public static void init() {
        Audio.players = new MediaPlayer[8];
        Audio.wasPlaying = new boolean[8];
    }

    public static void play(int index) {
        Audio.players[index].start();
    }

    public static void setVolume(int index, int volume) {
        // volume is scaled so that 65536 is full level, and 32768 gives 0.5 on both channels.
        float vol = ((float)volume) / 65536;
        Audio.players[index].setVolume(vol, vol);
    }

    public static void pause() {
        if(Audio.players != null) {
            for(int i = 0; i < 8; ++i) {
                if(Audio.players[i] != null) {
                    // Records each clip's state so resume() restarts only clips that were
                    // playing here.
                    Audio.wasPlaying[i] = Audio.isPlaying(i);
                    if(Audio.wasPlaying[i]) {
                        Audio.players[i].pause();
                    }
                }
            }
        }
    }

    public static void stop(int index) {
        // Pauses rather than stops, so the position is kept; rewind returns it to the start.
        Audio.players[index].pause();
    }

    public static void resume() {
        if(Audio.players != null) {
            for(int i = 0; i < 8; ++i) {
                if(Audio.players[i] != null && Audio.wasPlaying[i]) {
                    Audio.players[i].start();
                }
            }
        }
    }

    public static boolean isPlaying(int index) {
        return Audio.players[index].isPlaying();
    }

    /**
     * Freed slots become reusable by load().
     */
    public static void releaseAll() {
        for(int i = 0; i < 8; ++i) {
            if(Audio.players[i] != null) {
                Audio.players[i].release();
                Audio.players[i] = null;
            }
        }
    }

    public static void rewind(int index) {
        Audio.players[index].seekTo(0);
    }
}
