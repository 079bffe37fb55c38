package app.game2;

import app.animation.Animation;
import app.audio.SoundManager;
import app.display.Display;
import app.loop.FrameClock;
import app.loop.FrameTimer;
import app.loop.Startup;
import app.render.TextRenderer;
import app.scene.BitFlags;
import app.scene.ChannelGroup;
import app.scene.EffectPool;
import app.scene.FadeTransition;
import app.scene.MusicPlayer;
import app.scene.SlotFlags;
import app.scene.SocialService;
import app.screen.Screen;
import game.scene.Gameplay;

public final class TitleScene {

    private static long lastTime; // Main clock / timestamp

    // The duration between two frames. This time is from the system's clock.
    private static long frameDelta;

    // The time accumulated. Used for "pooling" the update to a fix time step
    private static long accumulator; 

    /**
     * 0 intro, 1 prompt, 2 exit animation, 3 battle.
     */
    private static int stage;

    private static boolean battleStarted;

    private static Animation introAnim;

    private static Animation pressAnim;

    private static Animation exitAnim;

    private static boolean exiting; // Exiting the title state

    private static boolean hasProfile;

    private static short[] introAnimIds = { 4451, 6905, 11686, -361, 13085,
            29823, -18228, -23101 };

    /* Display config for this scene */
    private static int[] displayConfig = new int[] { 2, 0, 0, 65535, 65535, 1, 0 };

    /**
     * Ticks the title scene
     */
    public static void tick() {
        final long c = FrameClock.now();
        frameDelta = c - lastTime;

        // Cap the frame delta
        if (frameDelta > 500L) {
            // The cap limits one tick to 25 fixed steps after a stall.
            frameDelta = 500L;
        }

        lastTime = c;
        accumulator += frameDelta; // accumulate time

        // Step through the game loop with "20" fixed time step
        while (accumulator >= 20L) {
            switch (stage) {
                case 0: {
                    // Each 20 ms step advances the animation by two frames.
                    introAnim.update(20); // Play the main animation
                    if (introAnim.isFinished()) {
                        if (!battleStarted) {
                            stage = 1; // Move to the prompt animation
                        } else {
                            stage = 3; // Move to battle
                        }
                    }
                    break;
                }
                case 1:
                    // Keep running the on screen prompt
                    pressAnim.update(20);
                    if (pressAnim.isFinished()) {
                        if (BitFlags.isFlagSet(1)) {
                            stage = 2; // Move to exit animation
                            ChannelGroup.mapIndex(8); // play a sound (idx 8)
                        } else {
                            stage = 3; // Move to battle
                        }
                    }
                    break;
                case 2:
                    exitAnim.update(20); // Play exit animation
                    // Stays in this stage until sound 8 has stopped.
                    if (!SoundManager.isPlaying(8)) {
                        stage = 3; // Exit end: move to battle
                    }
                    break;
                default:
                    break;
            }

            // Start battle
            if (stage == 3 && !exiting) {
                // beginBattle checks the stage and the running screen again.
                if (!battleStarted) {
                    beginBattle();
                }
            }

            // Fight end
            if (battleStarted && !exiting && !Screen.isRunning()) {
                // A result of -1 means no profile, and that chooses the next state after the fade.
                hasProfile = Screen.getResult() != -1;
                exiting = true;
                Gameplay.release(); // Dispose of some resources

                if (hasProfile) {
                    SocialService.sync();
                }
                FadeTransition.start(1, 2, 100, 0); // Fade out
            }

            // Update (tick) the variable systems
            Gameplay.update(20);
            EffectPool.update(20);
            FadeTransition.tick(20);
            Screen.update(20);

            // Reduce the accumulated game clock
            accumulator -= 20L;
        }

        /*************************************************************************
        * Draw screen
        *************************************************************************/
        SocialService.update((int) frameDelta);
        MusicPlayer.fade((int) frameDelta);
        TextRenderer.setColor(0);
        TextRenderer.clearFrame();

        // Draw the main animation
        introAnim.draw(854 >> 1, 480 >> 1);
        // Draw the prompt or the exit animation
        switch (stage) {
            case 1: {
                pressAnim.draw(854, 480);
                break;
            }
            case 2:
                exitAnim.draw(854, 480);
                break;
            default:
                break;
        }

        Screen.draw(); // Draw UI
        FadeTransition.render(); // Draw the fade-out transition
        EffectPool.draw(); // Draw the effects

        // The state changes only once the fade-out has ended: 0 with a profile, 1 without.
        if (exiting && !FadeTransition.isActive()) {
            if (hasProfile) {
                Startup.setState(0, 0);
            } else {
                Startup.setState(1, 0);
            }
        }

        FrameTimer.limitFrameRate();
    }

    /**
     * The release pass runs before the reference is dropped, so start() must run again before the
     * next tick.
     */
    public static void end() {
        introAnim.activate();
        introAnim = null;
        Display.configure(-1, null); // Restore the display
    }

    /**
     * Loads (or starts) the title scene
     */
    public static void start(final int animationIdx) {
        // Configuring display for the title screen
        Display.configure(0, displayConfig); 

        SlotFlags.clear(); // Reset the slot flags

        // Load the main title animation
        introAnim = Animation.load(introAnimIds[animationIdx]);
        // Retains the intro images. animationIdx must be 0..7, and pressAnim and exitAnim must
        // already exist from loadResources().
        introAnim.deactivate();
        // Both animations outlive a scene start, so they are rewound here.
        pressAnim.restart(0);
        exitAnim.restart(0);
        stage = 0; // Start title loop with animation
        lastTime = FrameClock.now(); // Main clock / timestamp
        frameDelta = 0; // The duration between two frames
        accumulator = 0;
        exiting = false;
        battleStarted = false; // Fight started or not set
        
        // Run fade-in transition
        FadeTransition.start(2, 1, 200, 0);
    }

    /** Touch events... */
    public static void onPress(final int x, final int y, final int z) {
        if (z > 0) {
            return;
        }
        if (FadeTransition.isActive()) {
            return;
        }

        // Scaling
        final int tx = x * 854 >> 16;
        // Touch x and y are fractions over 65536 of the 854×480 screen, so 32768 maps to 427 and
        // 240.
        final int ty = y * 480 >> 16;

        if (Screen.isRunning()) {
            Screen.pressedAt(tx, ty);
        } else if (battleStarted) {
            return;
        } else {
            // Taps before stage 3 do nothing, because beginBattle returns early.
            beginBattle();
        }
    }

    public static void loadResources() {
        // Create the prompt animation of the title
        pressAnim = Animation.load((short) -32521);
        // Load the title "exit" animation
        exitAnim = Animation.load((short) -20503);

        pressAnim.deactivate();
        exitAnim.deactivate();
    }

    public static void onRelease(final int x, final int y, final int z) {
        if (z > 0) {
            return;
        }
        if (FadeTransition.isActive()) {
            return;
        }

        // Scaling
        final int tx = x * 854 >> 16;
        final int ty = y * 480 >> 16;

        if (Screen.isRunning()) {
            Screen.releasedAt(tx, ty);
        }
    }

    /**
     * After this, start() needs loadResources() to run again.
     */
    public static void releaseResources() {
        pressAnim.activate();
        exitAnim.activate();
        pressAnim = null;
        exitAnim = null;
    }

    public static void onDrag(final int x, final int y, final int z) {
        if (z > 0) {
            return;
        }
        if (FadeTransition.isActive()) {
            return;
        }

        // Scaling
        final int tx = x * 854 >> 16;
        final int ty = y * 480 >> 16;

        if (Screen.isRunning()) {
            Screen.draggedAt(tx, ty);
        }
    }

    /**
     * Starts the battle once the title has reached stage 3 and no screen is
     * running.
     */
    private static void beginBattle() {
        // These guards let both the tick loop and taps call this without a double start.
        if (Screen.isRunning()) {
            return;
        }
        if (stage != 3) {
            return;
        }
        battleStarted = true;
        Gameplay.startGame();

        // Reset the game status
        Gameplay.reset();

        Screen.push(8);
    }
}
