/*
 * Plays music through GlRenderer handles. setMode loads the track list for a mode (1 title, 2 game
 * music) only when the mode changes. play starts a track at once, or marks it to follow a fade;
 * fade must then be called with elapsed time until the old track stops and the new one starts.
 * Feature bit 2 of FlagRegister gates all output, and refreshEnabled follows it, replaying the
 * last requested track when music is switched back on. Volume is the fixed-point product of
 * baseVolume, fullVolume and the fade level.
 */
package app.ui.scroll;

import game.app.core.platform.audio.GlRenderer;

public final class MusicPlayer {
    private static int baseVolume;
    private static int[] handles;
    private static int currentIndex;
    private static int requestedIndex;
    /**
     * play sets this to 0, so with a positive elapsed the queued track starts on the first fade
     * call after the old one stops.
     */
    private static int fadeFrames;
    private static boolean fading;
    private static int fadeTarget;
    private static int fullVolume;
    private static int fadeVolume;
    private static boolean enabled;
    private static String[] titles = {"Title.mp3"};
    private static boolean[] titleLoops = {true};
    private static String[] musicFiles = {"Music01.mp3"};
    private static boolean[] musicLoops = {true};
    /**
     * setMode compares against this, so any value other than the requested mode causes a reload.
     */
    private static int mode = 0;

    public static void stopAll() {
        if (handles != null && mode > 0) {
            for (int i = 0; i < handles.length; i++) {
                GlRenderer.stop(handles[i]);
            }
            GlRenderer.releaseAll();
            mode = 0;
            handles = null;
            mode = -1;
        }
    }

    public static void setMode(int newMode) {
        // The volumes and the enabled flag are reset on every call, even when the mode is
        // unchanged.
        baseVolume = 32768;
        fullVolume = 65536;
        enabled = FlagRegister.isFlagSet(2);
        if (mode != newMode) {
            // A mode switch drops the current track and any pending fade, so play starts cleanly
            // on the new handles.
            currentIndex = -1;
            fading = false;
            switch (newMode) {
                case 1:
                    loadTracks(titles, titleLoops);
                    break;
                case 2:
                    loadTracks(musicFiles, musicLoops);
                    break;
                default:
                    break;
            }
            mode = newMode;
        }
    }

    private static void loadTracks(String[] files, boolean[] loops) {
        handles = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            // Looping tracks pass -1 to GlRenderer.load and the others pass 0.
            int loopFlag = loops[i] ? -1 : 0;
            handles[i] = GlRenderer.load("audio/music/" + files[i], loopFlag);
        }
    }

    public static void refreshEnabled() {
        if (FlagRegister.isFlagSet(2)) {
            if (!enabled) {
                enabled = true;
                // The track last passed to play is restarted from its beginning, because play
                // rewinds before playing.
                if (requestedIndex >= 0) {
                    play(requestedIndex);
                }
            }
        } else if (enabled) {
            if (handles != null && currentIndex >= 0) {
                GlRenderer.stop(handles[currentIndex]);
                currentIndex = -1;
            }
            enabled = false;
        }
    }

    public static void play(int track) {
        if (handles != null) {
            // A track starts at once when none is current, music is off, or the current track has
            // ended; with music off, only the indices are recorded.
            if (currentIndex < 0 || !enabled || !isPlaying()) {
                fading = false;
                currentIndex = track;
                requestedIndex = track;
                fadeVolume = 65536;
                if (enabled) {
                    applyVolume(currentIndex);
                    GlRenderer.rewind(handles[currentIndex]);
                    GlRenderer.play(handles[currentIndex]);
                }
                return;
            }
            // A track is still playing: fade it out before switching
            fading = true;
            fadeFrames = 0;
            fadeTarget = track;
        }
    }

    public static void pause() {
        if (handles != null && currentIndex >= 0 && enabled) {
            GlRenderer.stop(handles[currentIndex]);
        }
    }

    public static void fade(int elapsed) {
        if (mode > 0 && fading) {
            // 140 per elapsed unit, so full volume 65536 fades out after about 469 units.
            fadeVolume -= elapsed * 140;
            // While volume remains and the track is still playing, only the volume is lowered; a
            // track that ends early also ends the fade.
            if (fadeVolume > 0 && isTrackPlaying(currentIndex)) {
                if (enabled) {
                    applyVolume(currentIndex);
                }
                return;
            }
            if (currentIndex >= 0) {
                GlRenderer.stop(handles[currentIndex]);
                currentIndex = -1;
            }
            if (fading) {
                fadeFrames -= elapsed;
                if (fadeFrames < 0) {
                    // play now finds currentIndex at -1, so it starts fadeTarget at full fade
                    // level and clears fading.
                    play(fadeTarget);
                }
            }
        }
    }

    public static void resume() {
        if (FlagRegister.isFlagSet(2) && handles != null && currentIndex >= 0 && !isTrackPlaying(currentIndex)) {
            GlRenderer.play(handles[currentIndex]);
        }
    }

    private static void applyVolume(int track) {
        if (handles != null && currentIndex >= 0) {
            // 16.16 fixed-point product of the three volume factors
            int volume = (int) ((long) fullVolume * fadeVolume * baseVolume >> 32);
            GlRenderer.setVolume(handles[track], volume);
        }
    }

    public static boolean isPlaying() {
        if (currentIndex >= 0) {
            return isTrackPlaying(currentIndex);
        }
        return false;
    }

    private static boolean isTrackPlaying(int track) {
        // Returns false when nothing is loaded, music is off, or the track is not the current one.
        return (handles == null || !enabled || currentIndex < 0 || currentIndex != track) ? false : GlRenderer.isPlaying(handles[track]);
    }
}
