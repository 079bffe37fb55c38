package app.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.progressivemedia.android.PMActivity;

/**
 * Fixed pool of eight MediaPlayers addressed by slot index. initPool must run before any other
 * call.
 */
public final class MediaPlayerPool {
    private static MediaPlayer[] players;
    private static final int MAX_PLAYERS = 8;
    private static boolean[] wasPlaying;

    /**
     * Crée un MediaPlayer pour un fichier dans res/raw.
     * Le nom est en minuscules et l'extension est retirée.
     */
    public static int createPlayer(String resourceName, int loop) {
        // Takes the first free slot and returns -1 when all eight are in use.
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (players[i] == null) {
                // Keeps the part after the last '/' and drops the last four characters. For
                // example, "snd/Theme.mp3" gives "theme". Names shorter than four characters after
                // the slash throw.
                String fileName = resourceName.substring(resourceName.lastIndexOf('/') + 1, resourceName.length() - 4).toLowerCase();
                Uri soundUri = Uri.parse("android.resource://com.example.game.android.all/raw/" + fileName);
                players[i] = MediaPlayer.create(PMActivity.instance, soundUri);
                // Loops only when loop is -1; any other value plays once.
                players[i].setLooping(loop == -1);
                return i;
            }
        }
        return -1;
    }

    /**
     * Initialise le pool de MediaPlayer.
     */
    public static void initPool() {
        players = new MediaPlayer[MAX_PLAYERS];
        wasPlaying = new boolean[MAX_PLAYERS];
    }

    /**
     * Lance la lecture d'un player.
     */
    public static void play(int index) {
        players[index].start();
    }

    /**
     * Définit le volume du player (virgule fixe, 65536 = 1.0).
     */
    public static void setVolume2(int index, int volume) {
        // 16.16 fixed point, so 65536 is 1.0 and 32768 is 0.5.
        float vol = volume / 65536.0f;
        players[index].setVolume(vol, vol);
    }

    /**
     * Met en pause tous les players actifs.
     */
    public static void pauseAll() {
        if (players != null) {
            for (int i = 0; i < MAX_PLAYERS; i++) {
                if (players[i] != null) {
                    // Records which players were playing, so resumeAll restarts only those and
                    // leaves paused ones paused.
                    wasPlaying[i] = isPlaying2(i);
                    if (wasPlaying[i]) {
                        players[i].pause();
                    }
                }
            }
        }
    }

    public static void pause2(int index) {
        players[index].pause();
    }

    /**
     * Reprend la lecture des players qui étaient actifs.
     */
    public static void resumeAll() {
        if (players != null) {
            for (int i = 0; i < MAX_PLAYERS; i++) {
                if (players[i] != null && wasPlaying[i]) {
                    players[i].start();
                }
            }
        }
    }

    public static boolean isPlaying2(int index) {
        return players[index].isPlaying();
    }

    /**
     * Libère tous les MediaPlayer.
     */
    public static void releaseAll() {
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (players[i] != null) {
                players[i].release();
                // Clearing the slot lets createPlayer reuse it.
                players[i] = null;
            }
        }
    }

    public static void rewind(int index) {
        players[index].seekTo(0);
    }
}
