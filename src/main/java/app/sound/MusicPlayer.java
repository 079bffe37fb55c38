/*
 * Plays background music from one of two single-track lists and follows flag 0x2 in Flags to
 * enable or silence it. switchSet loads a list through Audio. playTrack starts a track at once or,
 * if one is already playing, begins a fade, and fadeOut must be called each frame to lower the
 * volume and then start the queued track. currentTrack is -1 when nothing is playing, and
 * pendingTrack keeps the last requested track so it can restart when music is turned back on.
 */
package app.sound;

import app.system.Audio;

public final class MusicPlayer {

    private static int volume;
    private static boolean musicEnabled;
    private static int[] trackHandles;
    /**
     * 0 means nothing is loaded, 1 or 2 means that list is loaded, and -1 means unloadAll has run.
     */
    private static int currentSet = 0x0;
    private static int currentTrack;
    private static int pendingTrack;
    private static int resumeTrack;
    private static int fadeCounter;
    private static int fadeVolume;
    private static int volumeLevel;
    private static boolean fading;

    private static String[] trackNames = new String[] {
            "Title.mp3"
    };
    private static String[] altNames = new String[] {
            "Music01.mp3"
    };
    private static boolean[] trackLoops = new boolean[] {
            true
    };
    private static boolean[] altLoops = new boolean[]{
            true
    };

    public static void unloadAll() {
        // Does nothing when no list is loaded. Because currentSet ends at -1, a later switchSet to
        // 1 or 2 loads again.
        if (trackHandles != null && currentSet > 0x0) {
            for (int i = 0; i < trackHandles.length; i++) {
                Audio.stop(trackHandles[i]);
            }
            Audio.releaseAll();
            currentSet = 0x0;
            trackHandles = null;
            currentSet = 0xffffffff;
        }
    }

    public static void switchSet(int newSet) {
        // The volume scales are reset on every call, even when the set is unchanged. A set other
        // than 1 or 2 is recorded without loading anything.
        volume = 0x8000;
        volumeLevel = 0x10000;
        musicEnabled = Flags.isFlagSet(0x2);
        if (currentSet != newSet) {
            currentTrack = 0xffffffff;
            fading = false;
            switch (newSet) {
                case 1:
                    loadTracks(trackNames, trackLoops);
                    break;
                case 2:
                    loadTracks(altNames, altLoops);
                    break;
            }
            currentSet = newSet;
        }
    }

    private static void loadTracks(String[] names, boolean[] loops) {
        trackHandles = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            int flag;
            if (loops[i]) {
                // A looping track is loaded with flag -1 and a one-shot track with 0.
                flag = -1;
            } else {
                flag = 0x0;
            }
            trackHandles[i] = Audio.load("audio/music/" + names[i], flag);
        }
    }

    public static void checkFocus() {
        // Keeps musicEnabled in step with flag 0x2. Switching on restarts pendingTrack, and
        // switching off stops the current track.
        if (Flags.isFlagSet(0x2)) {
            if (!musicEnabled) {
                musicEnabled = true;
                if (pendingTrack >= 0) {
                    playTrack(pendingTrack);
                }
            }
        } else if (musicEnabled) {
            if (trackHandles != null && currentTrack >= 0) {
                Audio.stop(trackHandles[currentTrack]);
                currentTrack = 0xffffffff;
            }
            musicEnabled = false;
        }
    }

    public static void playTrack(int trackIndex) {
        if (trackHandles != null) {
            // Starts at once when nothing is playing. With music disabled it only records the
            // track, so that checkFocus can start it later.
            if (currentTrack < 0 || !musicEnabled || !isPlaying()) {
                fading = false;
                currentTrack = trackIndex;
                pendingTrack = trackIndex;
                fadeVolume = 0x10000;
                if (musicEnabled) {
                    applyVolume(currentTrack);
                    Audio.rewind(trackHandles[currentTrack]);
                    Audio.play(trackHandles[currentTrack]);
                }
            } else {
                // Otherwise the current track fades out, and fadeOut starts resumeTrack once it
                // has stopped.
                fading = true;
                fadeCounter = 0x0;
                resumeTrack = trackIndex;
            }
        }
    }

    public static void pauseTrack() {
        if (trackHandles != null && currentTrack >= 0 && musicEnabled) {
            Audio.stop(trackHandles[currentTrack]);
        }
    }

    public static void fadeOut(int deltaTime) {
        if (currentSet > 0 && fading) {
            // Starting from 65536, a delta of 20 removes 2800 per call, so the fade ends on the
            // 24th call.
            fadeVolume -= deltaTime * 140;
            // Also reached when the current track has stopped on its own.
            if (fadeVolume <= 0 || !isTrackPlaying(currentTrack)) {
                if (currentTrack >= 0) {
                    Audio.stop(trackHandles[currentTrack]);
                    currentTrack = 0xffffffff;
                }
                if (fading) {
                    // fadeCounter starts at 0, so the first call after the stop goes negative and
                    // playTrack runs. Since currentTrack is now -1, playTrack starts the new track
                    // and clears fading.
                    fadeCounter -= deltaTime;
                    if (fadeCounter < 0) {
                        playTrack(resumeTrack);
                    }
                }
            } else if (musicEnabled) {
                applyVolume(currentTrack);
            }
        }
    }

    public static void resumeIfNeeded() {
        // Restarts the current track, without rewinding it, when it is no longer playing.
        if (Flags.isFlagSet(0x2) && trackHandles != null && currentTrack >= 0) {
            if (!isTrackPlaying(currentTrack)) {
                Audio.play(trackHandles[currentTrack]);
            }
        }
    }

    private static void applyVolume(int trackSlot) {
        if (trackHandles != null && currentTrack >= 0) {
            // Multiplies three scales and keeps the top bits: 65536 × 65536 × 32768 >> 32 gives
            // 32768, and a fade volume of 32768 gives 16384.
            long combinedVolume = ((long) volumeLevel);
            combinedVolume = combinedVolume * fadeVolume;
            combinedVolume = combinedVolume * volume;
            int finalVolume = (int) (combinedVolume >> 32);
            Audio.setVolume(trackHandles[trackSlot], finalVolume);
        }
    }

    public static boolean isPlaying() {
        return currentTrack >= 0 && isTrackPlaying(currentTrack);
    }

    private static boolean isTrackPlaying(int trackIndex) {
        boolean playing;
        if (trackHandles == null) {
            playing = false;
        } else if (!musicEnabled || currentTrack < 0 || currentTrack != trackIndex) {
            playing = false;
        } else {
            playing = Audio.isPlaying(trackHandles[trackIndex]);
        }
        return playing;
    }
}
