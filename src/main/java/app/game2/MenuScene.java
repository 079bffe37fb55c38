/*
 * Runs one scene as static state. start loads two image ranges and lays out four widgets on an
 * 854x480 layout. It then creates the Game, starts music and fades in. tick advances everything in
 * fixed 20 ms steps, moving through numbered stages from play to either returning to the title or
 * handing off to the game-over state, and then draws a frame. The touch handlers scale normalized
 * coordinates and send them to the open Screen if there is one, otherwise to the layout. end
 * unloads the same image ranges that start loaded.
 */
package app.game2;

import app.audio.SoundManager;
import app.display.Display;
import app.effects.Game;
import app.loop.FrameClock;
import app.loop.FrameTimer;
import app.loop.Startup;
import app.render.Canvas;
import app.render.TextRenderer;
import app.scene.Achievements;
import app.scene.BitFlags;
import app.scene.ChannelGroup;
import app.scene.EffectPool;
import app.scene.FadeTransition;
import app.scene.MusicPlayer;
import app.scene.SlotFlags;
import app.scene.SocialService;
import app.screen.Screen;
import app.ui.DraggablePanel;
import app.ui.Widget;
import game.scene.Gameplay;

public final class MenuScene {

    // The main clock / timestamp 
    private static long lastTime;

    /**
     * Wall-clock time between the last two ticks, capped at 500 ms.
     */
    private static long frameDelta;

    // The time accumulated. Used for "pooling" the update to a fix time step
    private static long accumulator;

    /**
     * 0 is play, 1 waits for Screen 3 to close, 2 submits the score, and 3 fades out toward the
     * title. 4 follows the game-over hand-off, and the switch in tick has no case for it, so
     * nothing more runs.
     */
    private static int stage;
    
    private static int margin;

    private static Game menu;

    private static DraggablePanel layout;

    private static Widget leftButton;

    private static Widget rightButton;

    private static Widget centerButton;

    private static Widget cornerButton;

    // Sound channel played when leaving, or -1
    private static int pendingIndex;

    // Display config for this scene
    private static int[] displayConfig = new int[] {
        2, 0, 0, 65535, 65535, 1, 0
    };

    /**
     * Called from Animation.applyEvent for event 3. It has no effect until start has created menu.
     */
    public static void setMusicVolume(final int volume) {
        if (menu != null) {
            menu.applyEvent(volume);
        }
    }
    
    /**
     * Loads/initializes the menu scene
     */
    public static void start() {
        Display.configure(0, displayConfig); // Preparing the display

        Canvas.loadImages(0, 53);
        Canvas.loadImages(76, 39);

        MenuScene.margin = 7;

        // The layout covers the whole 854x480 logical screen.
        layout = new DraggablePanel(4, 0, 0, 854, 480, 0, 0, 8);

        leftButton = new Widget(1, 4, 178, 1);

        rightButton = new Widget(2, 4, 179, 1);

        centerButton = new Widget(3, 4, 180, 1);

        cornerButton = new Widget(0, 0, 118, 1); // Back button

        leftButton.prepareBackground();
        rightButton.prepareBackground();
        centerButton.prepareBackground();
        leftButton.prepareIcon();
        rightButton.prepareIcon();
        centerButton.prepareIcon();
        leftButton.enableTouch();
        rightButton.enableTouch();
        centerButton.enableTouch();

        // Placing 
        layout.place(leftButton, MenuScene.margin, 480 - MenuScene.margin, 49);
        // Right-side widgets are anchored at 854 minus the margin, and bottom widgets at 480 minus
        // the margin.
        layout.place(rightButton, 854 - MenuScene.margin, 480 - MenuScene.margin, 51);
        layout.place(cornerButton, 854 - MenuScene.margin, MenuScene.margin, 19);

        // Place the center button on the right or the left depending on flag 16
        if (!BitFlags.isFlagSet(16)) {
            // The center button sits one button height plus two margins above the bottom. With a
            // button height of 60 its y is 480 - 60 - 14 = 406.
            layout.place(centerButton, 854 - MenuScene.margin, 480 - leftButton.getHeight() - (MenuScene.margin << 1), 51);
        } else {
            layout.place(centerButton, MenuScene.margin, 480 - leftButton.getHeight() - (MenuScene.margin << 1), 49);
        }

        layout.setMode(2);

        Screen.startMode(1);

        // menu is assigned only here, so the scene must be started before tick, end or
        // setMusicVolume use it.
        menu = new Game();
        SlotFlags.clear();
        MusicPlayer.setMode(2);
        MusicPlayer.play(0);
        stage = 0;
        lastTime = FrameClock.now();
        frameDelta = 0;
        accumulator = 0;
        // -1 means no leaving sound was started, so stage 3 will not wait on channel 9.
        pendingIndex = -1;

        // Run fade-in transition
        FadeTransition.start(3, 1, 100, 0);
    }

    public static void onPress(final int x, final int y, final int z) {
        // Touches with z above 0 are ignored, and so is all input while a fade runs.
        if (z > 0) {
            return;
        }
        if (FadeTransition.isActive()) {
            return;
        }

        // Input arrives as a fraction of 65536. For example, x = 32768 maps to 32768 * 854 >> 16 =
        // 427.
        final int tx = x * 854 >> 16;
        final int ty = y * 480 >> 16;

        // An open Screen takes the touch first; the layout only sees it when no Screen is running.
        if (Screen.isRunning()) {
            Screen.pressedAt(tx, ty);
        } else {
            if (layout.handlePress(tx, ty)) {
                return;
            }
        }
    }

    public static void end() {
        MusicPlayer.unloadTracks();
        // The player is updated before the images are unloaded and the display is restored.
        menu.updatePlayer();
        Canvas.unloadImages(0, 53);
        Canvas.unloadImages(76, 39);

        Display.configure(-1, null); // Restore the display
    }

    public static void onRelease(final int x, final int y, final int z) {
        if (z > 0) {
            return;
        }
        if (FadeTransition.isActive()) {
            return;
        }

        final int tx = x * 854 >> 16;
        final int ty = y * 480 >> 16;

        if (Screen.isRunning()) {
            Screen.releasedAt(tx, ty);
        } else {
            if (layout.handleDrag(tx, ty)) {
                return;
            }
        }

    }

    /**
     * Ticks the menu scene.
     */
    public static void tick() {
        final long c = FrameClock.now();

        // The duration between two frames
        frameDelta = c - lastTime;
        // Cap the frame delta
        if (frameDelta > 500) {
            // Capping means a long stall replays at most 25 fixed steps.
            frameDelta = 500;
        }

        lastTime = c;
        accumulator += frameDelta; // accumulate time

        // Step through the game loop with "20" fixed time step
        while (accumulator >= 20L) {
            layout.updateScroll(20);

            // The game advances only in stage 0. On game over the stage becomes 2, and the switch
            // below handles that in the same step.
            if (MenuScene.stage == 0) {
                menu.update(20);
                if (menu.getPlayer().isGameOver()) {
                    if (stage == 0) {
                        stage = 2;
                    }
                }
            }

            switch (MenuScene.stage) {
                case 0: { // Main menu
                    // The focused widget's getWidth() value picks the action: 0 opens Screen 3,
                    // and 1 to 3 steer the game.
                    Widget element = layout.findFocused();
                    if (element != null) {
                        switch (element.getWidth()) {
                            case 0:
                                // Wait for screen 3 to close
                                stage = 1;

                                Screen.push(3);
                                break;
                            case 1:
                                menu.steer(0);
                                break;
                            case 2:
                                menu.steer(1);
                                break;
                            case 3:
                                menu.steer(2);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 1: { // Screen 3 running
                    if (!Screen.isRunning()) {
                        // If Screen 3 closes with a result, play resumes. A result of -1 instead
                        // starts the leaving sound and a fade-out.
                        if (Screen.getResult() != -1) {
                            // Closed with a result: back to the menu
                            stage = 0;
                            break;
                        }
                        // Closed without a result: leave the scene
                        if (stage != 3) {
                            pendingIndex = ChannelGroup.mapIndex(9);
                            stage = 3;
                            FadeTransition.start(2, 2, 120, 0); // Run fade-out
                                                                // transition
                        }
                    }
                    break;
                }
                case 2: {
                    // The score is reported and the game-over state is set within a single step.
                    // Stage 4 then stops this from repeating.
                    SocialService.submitScore(menu.getScore());
                    SocialService.sync();
                    Gameplay.setScore(menu.getScore());
                    Achievements.setPending(menu.getScore());
                     
                    // Go to "game over" scene
                    Startup.setState(3, menu.getMode());
                    FadeTransition.start(2, 2, 0, 0); // Run fade-out
                                                      // transition
                    FadeTransition.complete();
                    stage = 4;
                    break;
                }
                case 3: {
                    // Returns to the title only after the fade ends and the leaving sound, if any,
                    // has stopped playing.
                    if (!FadeTransition.isActive()
                            && (MenuScene.pendingIndex == -1 || !SoundManager
                                    .isPlaying(9))) {
                        // Going back to the title screen
                        Startup.setState(1, 0);
                    }
                    break;
                }
            }
            // These systems tick in every step, whatever the stage.
            FadeTransition.tick(20);
            EffectPool.update(20);
            Screen.update(20);
            accumulator -= 20L;
        }
        /*************************************************************************
        * Draw screen
        *************************************************************************/
        SocialService.update((int) frameDelta);
        MusicPlayer.fade((int) frameDelta);

        // Set the text color (to black)
        TextRenderer.setColor(0);
        // The clear comes first, then the game and layout, then the Screen UI, the fade and the
        // effects in that order.
        TextRenderer.clearFrame();
        menu.render();
        layout.render();

        Screen.draw(); // Draw UI
        FadeTransition.render(); // Draw the fade-out transition
        EffectPool.draw(); // Draw the effects

        // Frame pacing runs last, after all drawing for this tick.
        FrameTimer.limitFrameRate();
    }

    public static void onDrag(final int x, final int y, final int z) {
        if (z > 0) {
            return;
        }
        if (FadeTransition.isActive()) {
            return;
        }

        final int tx = x * 854 >> 16;
        final int ty = y * 480 >> 16;

        // Drags go to the open Screen; otherwise the layout receives the scaled position.
        if (Screen.isRunning()) {
            Screen.draggedAt(tx, ty);
        } else {
            if (layout.handleRelease(tx, ty)) {
                return;
            }
        }
    }
}
