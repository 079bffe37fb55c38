/*
 * Plays one music track at a time through GlRenderer handles. selectSet loads a track list. play
 * either starts a track or, if one is audible, queues it behind a fade-out that tick drives.
 * refresh and resume follow BitFlags bit 2, which switches music on or off. The volume sent to
 * GlRenderer is the 16.16 product of master, per-track and base levels.
 */
package app.social.flow;

import app.game.engine.system.audio.GlRenderer;

public final class MusicPlayer {
    private static int volume;
    private static int[] handles;
    private static int currentTrack;
    private static int pendingTrack;
    private static int fadeRemaining;
    private static boolean fading;
    private static int queuedTrack;
    private static int masterVolume;
    private static int trackVolume;
    private static boolean musicOn;
    private static String[] trackNames = new String[]{"Title.mp3"};
    private static boolean[] trackLoops = new boolean[]{true};
    private static String[] menuTrackNames = new String[]{"Music01.mp3"};
    private static boolean[] menuTrackLoops = new boolean[]{true};
    /**
     * Set number currently loaded: 0 means none yet and -1 means unloaded, so the next selectSet
     * always loads.
     */
    private static int loadedSet = 0;

    public static void unload() {
        if (handles != null && loadedSet > 0) {
            for (int index = 0; index < handles.length; ++index) {
                GlRenderer.stop(handles[index]);
            }

            GlRenderer.releaseAll();
            loadedSet = 0;
            handles = null;
            loadedSet = -1;
        }

    }

    public static void selectSet(int set) {
        // Levels are reset on every call, even when the set is already loaded; a base volume of
        // 32768 is one half in 16.16.
        volume = 32768;
        masterVolume = 65536;
        musicOn = BitFlags.isSet(2);
        if (loadedSet != set) {
            currentTrack = -1;
            fading = false;
            // Set 1 loads the title list and set 2 the menu list; any other value loads nothing
            // and keeps the existing handles.
            switch (set) {
                case 1:
                    loadTracks(trackNames, trackLoops);
                    break;
                case 2:
                    loadTracks(menuTrackNames, menuTrackLoops);
            }

            loadedSet = set;
        }
    }

    private static void loadTracks(String[] names, boolean[] loops) {
        handles = new int[names.length];

        for (int index = 0; index < names.length; ++index) {
            // Looping tracks pass -1 to GlRenderer.load, others pass 0.
            int loopMode = loops[index] ? -1 : 0;
            handles[index] = GlRenderer.load("audio/music/" + names[index], loopMode);
        }

    }

    /**
     * When the flag turns on, the last track asked for starts again; when it turns off, the
     * current track stops but pendingTrack is kept for later.
     */
    public static void refresh() {
        if (BitFlags.isSet(2)) {
            if (!musicOn) {
                musicOn = true;
                if (pendingTrack >= 0) {
                    play(pendingTrack);
                }
            }
        } else if (musicOn) {
            if (handles != null && currentTrack >= 0) {
                GlRenderer.stop(handles[currentTrack]);
                currentTrack = -1;
            }

            musicOn = false;
        }

    }

    public static void play(int track) {
        if (handles != null) {
            // A track that is audible is not cut off: the fade starts, and the new track waits in
            // queuedTrack until tick finishes the fade.
            if (currentTrack >= 0 && musicOn && isPlaying()) {
                fading = true;
                fadeRemaining = 0;
                queuedTrack = track;
            } else {
                fading = false;
                currentTrack = track;
                // Remembered so refresh can start this track later if music is off now.
                pendingTrack = track;
                trackVolume = 65536;
                if (musicOn) {
                    applyVolume(currentTrack);
                    GlRenderer.rewind(handles[currentTrack]);
                    GlRenderer.play(handles[currentTrack]);
                }

            }
        }
    }

    public static void pause() {
        if (handles != null && currentTrack >= 0 && musicOn) {
            GlRenderer.stop(handles[currentTrack]);
        }

    }

    public static void tick(int elapsed) {
        if (loadedSet > 0 && fading) {
            // Each elapsed unit lowers the level by 140, so a fade from 65536 ends after 469
            // units, or earlier if the track stops by itself.
            trackVolume -= elapsed * 140;
            if (trackVolume <= 0 || !isTrackPlaying(currentTrack)) {
                if (currentTrack >= 0) {
                    GlRenderer.stop(handles[currentTrack]);
                    currentTrack = -1;
                }

                // fadeRemaining is 0 when the fade starts, so the queued track plays on the first
                // tick with a positive elapsed after the stop; currentTrack is -1 by then, so play
                // starts it directly instead of fading again.
                if (fading && (fadeRemaining -= elapsed) < 0) {
                    play(queuedTrack);
                }
            } else if (musicOn) {
                applyVolume(currentTrack);
            }
        }

    }

    public static void resume() {
        if (BitFlags.isSet(2) && handles != null && currentTrack >= 0 && !isTrackPlaying(currentTrack)) {
            GlRenderer.play(handles[currentTrack]);
        }

    }

    private static void applyVolume(int track) {
        if (handles != null && currentTrack >= 0) {
            // product of three 16.16 factors, scaled back to 16.16
            int level = (int) ((long) masterVolume * (long) trackVolume * (long) volume >> 32);
            GlRenderer.setVolume(handles[track], level);
        }

    }

    public static boolean isPlaying() {
        return currentTrack >= 0 ? isTrackPlaying(currentTrack) : false;
    }

    private static boolean isTrackPlaying(int track) {
        // Only the current track can count as playing, and never while music is off.
        return handles == null ? false : (musicOn && currentTrack >= 0 && currentTrack == track ? GlRenderer.isPlaying(handles[track]) : false);
    }
}
