package app.game2;

import app.data.Language;
import app.display.Display;
import app.display.Renderer;
import app.loop.FrameClock;
import app.loop.FrameTimer;
import app.loop.Startup;
import app.render.Canvas;
import app.render.TextRenderer;
import app.scene.BitFlags;
import app.scene.ChannelGroup;
import app.scene.FadeTransition;
import app.scene.SlotFlags;
import app.scene.SocialService;
import app.social.facebook2.NetworkSignInTask;

/**
 * The scene for the logos splash shown on game loading, before the Title
 * page.
 */
public final class SplashScene {

    // The main clock / timestamp
    private static long lastTime;

    // The duration between two frames. This time is from the system's clock.
    private static long frameDelta;

    // The time accumulated. Used for "pooling" the update to a fix time step
    private static long accumulator; 

    private static boolean done;

    /**
     * The total elapsed time.
     */
    private static long totalElapsed; 

    private static int currentStage;
    
    private static int targetStage;

    /**
     * Milliseconds a logo stays fully shown.
     */
    private static int stageTimer;

    /**
     * Logo fade amount, from 0 to 65536.
     */
    private static int fadeLevel;

    /* Display config for the loading screen */
    private static int[] displayConfig = new int[] {
            3, 0, 0, 65535, 65535, 1, 0
    };

    /**
     * Ticks the splash scene animation
     */
    public static void tick() {
        // Current date/clock time
        final long c = FrameClock.now();
        frameDelta = c - lastTime;

        // Cap the frame delta
        if (frameDelta > 500L) {
            frameDelta = 500L;
        }

        // Current timestamp
        lastTime = c;
        accumulator += frameDelta; // accumulate time
        totalElapsed += frameDelta;

        // Step through the game loop with "20" fixed time step
        while (accumulator >= 20L) {
            /* Update the logos current index */
            if (currentStage != targetStage) { // if targeted index not  reached
                // Fades out by 3000 per 20 ms step. From 65536 that takes 22 steps, about 440 ms,
                // and fading in takes the same.
                if (fadeLevel > 0) {
                    fadeLevel -= 3000;
                    if (fadeLevel < 0) {
                        fadeLevel = 0;
                    }
                } else { // Current logo faded out: switch to the target
                    // The switch happens only once the logo is fully faded. At start, currentStage
                    // is -1 and fadeLevel is 0, so logo 0 is taken on the first step.
                    currentStage = targetStage;
                    // 3000 ms at 20 ms per step is 150 steps of full display.
                    stageTimer = 3000;
                }
            } else if (fadeLevel < 65536) {
                // Fade-in the current targeted logo
                fadeLevel += 3000;
                if (fadeLevel > 65536) {
                    fadeLevel = 65536;
                }
            } else {
                stageTimer -= 20;
                if (stageTimer <= 0) { // Logo display time over
                    // There are two logos, stages 0 and 1, drawn as images 330 and 331 through
                    // currentStage + 330.
                    if (targetStage + 1 < 2) { // Not last target?
                        ++targetStage; // Next logo
                    } else { // Exit loading scene (fade-out transition)
                        done = true;
                        FadeTransition.start(2, 2, 100, 0);
                    }
                }
            }

            // Update (tick) the variable systems
            FadeTransition.tick(20);

            // Reduce the accumulated game clock
            accumulator -= 20L;
        }

        /*************************************************************************
        * Draw screen
        ************************************************************************/
        SocialService.update((int) frameDelta);
        TextRenderer.setColor(0xffffff);
        TextRenderer.fillBar(0, 854);

        // Draw the logo (index "stage" + 330) at screen center
        if (fadeLevel != 0) {
            // Nothing is drawn while the logo is fully faded.
            Canvas.drawImage(currentStage + 330, 854 >> 1, 480 >> 1, 0, 255);
        }

        NetworkSignInTask.setScale(255 - (fadeLevel * 255) >> 16 & 255);

        // Draw the fade-out transition
        FadeTransition.render();

        // done keeps a second fade-out from starting.
        if (Renderer.hasInput() && !FadeTransition.isActive() && !done) {
            done = true;
            FadeTransition.start(2, 2, 100, 0); // Fade-out the scene
        }

        // Moves to the title state only after the fade-out has ended.
        if (done && !FadeTransition.isActive()) {
            Startup.setState(1, 0); // Move to the Title scene
        }

        FrameTimer.limitFrameRate();
    }

    /**
     * Event triggered when the user press the touchscreen during loading page.
     * This allows the user to skip the logos.
     * 
     * @param i - the touch state
     */
    public static void onTouch(final int i) {
        // i > 0 is ignored, as in the other scenes' touch handlers.
        if (i > 0) return;
        if (FadeTransition.isActive()) return;
        if (FadeTransition.isActive()) return;
        if (done) return;

        done = true; // Exit loading
        FadeTransition.start(2, 2, 100, 0);
    }

    /**
     * Initializes the splash scene: sets the language and various graphics
     * settings
     */
    public static void start() {
        ChannelGroup.disableChannels(); // Disable all audio channels
        Language.setLanguage(BitFlags.language);
        ChannelGroup.enableChannels(); // Enable all audio channels (mapped)
        
        Display.configure(0, displayConfig); // Configuring display for loading scene
        // Must match the unloadImages call in end().
        Canvas.loadImages(330, 2);
        SlotFlags.clear(); // Reset the slot flags

        lastTime = FrameClock.now();
        frameDelta = 0;
        accumulator = 0;
        
        done = false;

        FadeTransition.start(1, 1, 100, 0); // Run fade-in transition
        // -1 differs from targetStage, so the first step takes the switch branch.
        currentStage = -1; // No logo shown yet
        targetStage = 0; // Start with the first logo
        stageTimer = 0; // Reset the stage timer
        fadeLevel = 0; // Reset the fade level
    }

    public static void end() {
        Canvas.unloadImages(330, 2);
        Display.configure(-1, null); // Restore the display
    }
}
