/*
 * Plays background music per screen mode: setMode(1) loads the title track list and setMode(2) the
 * game list through SoundPlayer, keeping one handle per track. play() either starts a track at
 * once or, if another is audibly playing, starts a fade-out that update() drives before the queued
 * track starts. BitFlags bit 2 is the music switch read by setMode(), refresh() and resume().
 * musicOn caches that switch so refresh() can react to a change, and pendingTrack remembers what
 * to restart.
 */
package app.sound3;

import app.sound2.SoundPlayer;

public final class MusicPlayer {
    private static int masterVolume;
    private static int[] handles;
    private static int currentTrack;
    private static int pendingTrack;
    private static int fadeRemaining;
    private static boolean fading;
    private static int queuedTrack;
    private static int maxVolume;
    private static int currentVolume;
    private static boolean musicOn;
    private static String[] titleTracks = new String[]{"Title.mp3"};
    private static boolean[] titleLoops = new boolean[]{true};
    private static String[] gameTracks = new String[]{"Music01.mp3"};
    private static boolean[] gameLoops = new boolean[]{true};
    private static int mode = 0;

    public static void stop() {
        // Pauses every clip, releases them all and sets mode to −1, so the next setMode() with
        // mode 1 or 2 reloads its tracks.
        if (handles != null && mode > 0) {
            for (int i = 0; i < handles.length; ++i) {
                SoundPlayer.pauseClip(handles[i]);
            }

            SoundPlayer.releaseAll();
            mode = 0;
            handles = null;
            mode = -1;
        }

    }

    /**
     * Volumes and the music switch are refreshed on every call, but tracks are reloaded only when
     * the mode changes. A mode other than 1 or 2 keeps the old handles.
     */
    public static void setMode(int newMode) {
        masterVolume = 32768;
        maxVolume = 65536;
        musicOn = BitFlags.isFlagSet(2);
        if (mode != newMode) {
            currentTrack = -1;
            fading = false;
            switch (newMode) {
                case 1:
                    loadTracks(titleTracks, titleLoops);
                    break;
                case 2:
                    loadTracks(gameTracks, gameLoops);
            }

            mode = newMode;
        }

    }

    private static void loadTracks(String[] names, boolean[] loops) {
        handles = new int[names.length];

        for (int i = 0; i < names.length; ++i) {
            // Passes −1 as the loop flag for looping tracks and 0 otherwise.
            int loopFlag = loops[i] ? -1 : 0;
            handles[i] = SoundPlayer.loadClip("audio/music/" + names[i], loopFlag);
        }

    }

    public static void refresh() {
        if (BitFlags.isFlagSet(2)) {
            if (!musicOn) {
                musicOn = true;
                if (pendingTrack >= 0) {
                    play(pendingTrack);
                }
            }
        } else if (musicOn) {
            if (handles != null && currentTrack >= 0) {
                SoundPlayer.pauseClip(handles[currentTrack]);
                currentTrack = -1;
            }

            musicOn = false;
        }

    }

    public static void play(int newTrack) {
        if (handles != null) {
            // A fade starts only while the current track is actually heard. Otherwise the track
            // switches immediately at full volume, and while music is off it is only remembered
            // for refresh().
            if (currentTrack >= 0 && musicOn && isPlaying()) {
                fading = true;
                fadeRemaining = 0;
                queuedTrack = newTrack;
            } else {
                fading = false;
                currentTrack = newTrack;
                pendingTrack = newTrack;
                currentVolume = 65536;
                if (musicOn) {
                    setTrackVolume(currentTrack);
                    SoundPlayer.rewindClip(handles[currentTrack]);
                    SoundPlayer.playClip(handles[currentTrack]);
                }
            }
        }

    }

    public static void pause() {
        if (handles != null && currentTrack >= 0 && musicOn) {
            SoundPlayer.pauseClip(handles[currentTrack]);
        }

    }

    /**
     * Each call lowers the fading volume by delta × 140, so from 65536 at delta 20 the fade takes
     * about 24 calls. When the volume reaches 0 or the track stops, the track is paused. Because
     * play() left fadeRemaining at 0, the queued track then starts in that same call for any
     * positive delta.
     */
    public static void update(int delta) {
        if (mode > 0 && fading) {
            currentVolume -= delta * 140;
            if (currentVolume > 0 && isTrackPlaying(currentTrack)) {
                if (musicOn) {
                    setTrackVolume(currentTrack);
                }
            } else {
                if (currentTrack >= 0) {
                    SoundPlayer.pauseClip(handles[currentTrack]);
                    currentTrack = -1;
                }

                if (fading) {
                    fadeRemaining -= delta;
                    if (fadeRemaining < 0) {
                        play(queuedTrack);
                    }
                }
            }
        }

    }

    public static void resume() {
        if (BitFlags.isFlagSet(2)) {
            if (handles != null && currentTrack >= 0 && !isTrackPlaying(currentTrack)) {
                SoundPlayer.playClip(handles[currentTrack]);
            }
        }
    }

    private static void setTrackVolume(int trackIndex) {
        if (handles != null && currentTrack >= 0) {
            // The three factors are 16.16 values, and shifting their product right by 32 gives a
            // 16.16 result. Full track volume with maxVolume 65536 and masterVolume 32768 gives
            // 32768.
            int volume = (int) ((long) maxVolume * (long) currentVolume * (long) masterVolume >> 32);
            SoundPlayer.setVolume3(handles[trackIndex], volume);
        }

    }

    public static boolean isPlaying() {
        return currentTrack >= 0 ? isTrackPlaying(currentTrack) : false;
    }

    /**
     * True only for the current track while music is on, and only then does it ask SoundPlayer.
     */
    private static boolean isTrackPlaying(int trackIndex) {
        if (handles == null) {
            return false;
        } else {
            return musicOn && currentTrack >= 0 && currentTrack == trackIndex ? SoundPlayer.isClipPlaying(handles[trackIndex]) : false;
        }
    }
}
