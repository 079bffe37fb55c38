/*
 * Runs a menu screen where a Game plays behind touch buttons until its playfield is over. It then
 * hands the score to SocialManager, ResultScene and AchievementTracker and switches app mode.
 * enter builds the container and the game and must come before update and exit. Pointer input goes
 * to StageManager while it transitions and to the container otherwise. update reads back the
 * selected widget, which either opens stage 3 or sends a move to the game. Logic runs in fixed 20
 * ms steps, and then the game, buttons, stage UI and overlays are drawn in that order.
 */
package app.scene2;

import app.game3.Game;
import app.scroll.ScrollContainer;
import app.scroll.Widget;
import app.game.stage.ResultScene;
import app.game.stage.StageManager;
import app.ui.scroll.AchievementTracker;
import app.ui.scroll.FlagBank;
import app.ui.scroll.FlagRegister;
import app.ui.scroll.FloatingLabel;
import app.ui.scroll.KeyBindings;
import app.ui.scroll.MusicPlayer;
import app.ui.scroll.SocialManager;
import app.ui.scroll.Transition;
import com.studio.arcade.engine.audio.Effects;
import app.loop2.AppLoop;
import app.loop2.FrameLimiter;
import app.loop2.FrameTimer;
import com.studio.arcade.engine.device.GlRenderer;
import com.studio.arcade.engine.graphics.ImageBank;
import com.studio.arcade.engine.graphics.Screen;

public final class MenuScene {
    private static long m_frameTime;
    private static long m_lastTick;
    private static long m_tickAccum;
    /**
     * 0 is playing, 1 has stage 3 open, 2 handles game over in a single step, 3 waits to leave and
     * 4 is finished. Phase 4 has no case, so after it only the overlays keep ticking.
     */
    private static int m_phase;
    private static Game m_game;
    private static ScrollContainer m_container;
    private static Widget m_playBtn, m_menuBtn, m_exitBtn, m_backBtn;
    private static int m_margin;
    /**
     * Effect id from KeyBindings.lookup(9), or -1 when nothing was played.
     */
    private static int m_selectedOption;
    private static int[] m_viewport = {2, 0, 0, 65535, 65535, 1, 0};

    public static void enter() {
        GlRenderer.setViewport(0, m_viewport);
        ImageBank.loadImages(0, 53);
        ImageBank.loadImages(76, 39);
        m_margin = 5;
        m_container = new ScrollContainer(4, 0, 0, 480, 320, 0, 0, 8);
        m_playBtn = new Widget(1, 4, 178, 1);
        m_menuBtn = new Widget(2, 4, 179, 1);
        m_exitBtn = new Widget(3, 4, 180, 1);
        m_backBtn = new Widget(0, 0, 118, 1);
        m_playBtn.enablePress();
        m_menuBtn.enablePress();
        m_exitBtn.enablePress();
        m_playBtn.enableHighlight();
        m_menuBtn.enableHighlight();
        m_exitBtn.enableHighlight();
        m_playBtn.updateSize();
        m_menuBtn.updateSize();
        m_exitBtn.updateSize();
        // Play sits at the bottom-left and menu at the bottom-right, both inset by m_margin. Back
        // sits at the top-right.
        m_container.addWidget(m_playBtn, m_margin, 320 - m_margin, 49);
        m_container.addWidget(m_menuBtn, 480 - m_margin, 320 - m_margin, 51);
        m_container.addWidget(m_backBtn, 480 - m_margin, m_margin, 19);
        // Exit is stacked one button height plus twice the margin above the bottom edge. With a
        // 40-pixel play button that gives y = 320 - 40 - 10 = 270. Flag 16 moves it from the right
        // edge to the left.
        if (!FlagRegister.isFlagSet(16)) {
            m_container.addWidget(m_exitBtn, 480 - m_margin, 320 - m_playBtn.getHeight() - (m_margin << 1), 51);
        } else {
            m_container.addWidget(m_exitBtn, m_margin, 320 - m_playBtn.getHeight() - (m_margin << 1), 49);
        }
        m_container.setInputMode(2);
        StageManager.startMode(1);
        m_game = new Game();
        FlagBank.clear();
        MusicPlayer.setMode(2);
        MusicPlayer.play(0);
        m_phase = 0;
        m_lastTick = FrameTimer.now();
        m_frameTime = 0L;
        m_tickAccum = 0L;
        m_selectedOption = -1;
        Transition.start(3, 1, 100, 0);
    }

    public static void setPlayfieldMode(int i) {
        // Before enter creates the game, this call does nothing.
        if (m_game != null) m_game.setPlayfieldMode(i);
    }

    public static void exit() {
        MusicPlayer.stopAll();
        // Uses m_game, so exit must follow enter.
        m_game.update();
        ImageBank.unloadImages(0, 53);
        ImageBank.unloadImages(76, 39);
        GlRenderer.setViewport(-1, null);
    }

    public static void onPointerDown(int i, int i2, int i3) {
        if (i3 > 0 || Transition.isActive()) return;
        // pointer coordinates arrive as 16.16 fractions of the 480x320 screen
        int x = i * 480 >> 16;
        int y = i2 * 320 >> 16;
        if (StageManager.isTransitioning()) {
            StageManager.onPress(x, y);
        } else if (m_container.onPress(x, y)) {
        }
    }

    public static void onPointerMove(int i, int i2, int i3) {
        if (i3 > 0 || Transition.isActive()) return;
        int x = i * 480 >> 16;
        int y = i2 * 320 >> 16;
        if (StageManager.isTransitioning()) {
            StageManager.onDrag(x, y);
        } else if (m_container.onDrag(x, y)) {
        }
    }

    public static void onPointerUp(int i, int i2, int i3) {
        if (i3 > 0 || Transition.isActive()) return;
        int x = i * 480 >> 16;
        int y = i2 * 320 >> 16;
        if (StageManager.isTransitioning()) {
            StageManager.onRelease(x, y);
        } else if (m_container.onRelease(x, y)) {
        }
    }

    public static void update() {
        long m_tick = FrameTimer.now();
        if ((m_frameTime = m_tick - m_lastTick) > 500) m_frameTime = 500;
        m_lastTick = m_tick;
        m_tickAccum += m_frameTime;
        // logic runs in fixed 20 ms steps
        while (m_tickAccum >= 20L) {
            m_container.updateScroll(20);
            if (m_phase == 0) {
                // The game advances only in phase 0, so it is paused while stage 3 is open and
                // after it ends.
                m_game.advance(20);
                // A finished playfield moves to phase 2 before any button press in the same step
                // is read.
                if (m_game.getPlayfield().isOver() && m_phase == 0) m_phase = 2;
            }
            switch (m_phase) {
                case 0:
                    Widget w = m_container.findSelectedChild();
                    if (w != null) {
                        // The selected widget's getLayer value picks the action: 0 opens stage 3
                        // and pauses the game, and 1 to 3 send moves 0 to 2.
                        switch (w.getLayer()) {
                            case 0:
                                m_phase = 1;
                                StageManager.pushStage(3);
                                break;
                            case 1:
                                m_game.onMove(0);
                                break;
                            case 2:
                                m_game.onMove(1);
                                break;
                            case 3:
                                m_game.onMove(2);
                                break;
                        }
                    }
                    break;
                case 1:
                    if (!StageManager.isTransitioning()) {
                        // Closing stage 3 with exit code -1 plays effect 9 and fades out toward
                        // app mode 1. Any other code goes back to play.
                        if (StageManager.getExitCode() == -1) {
                            if (m_phase != 3) {
                                m_selectedOption = KeyBindings.lookup(9);
                                m_phase = 3;
                                Transition.start(2, 2, 120, 0);
                            }
                        } else {
                            m_phase = 0;
                        }
                    }
                    break;
                case 2:
                    // The final score is read once and handed to each receiver before switching to
                    // app mode 3 with the game's mode. Moving to phase 4 keeps this from running
                    // again.
                    SocialManager.submitScore(m_game.getScore());
                    SocialManager.finish();
                    ResultScene.setScore(m_game.getScore());
                    AchievementTracker.setPendingScore(m_game.getScore());
                    AppLoop.setMode(3, m_game.getMode());
                    Transition.start(2, 2, 0, 0);
                    Transition.setFull();
                    m_phase = 4;
                    break;
                case 3:
                    // Leaving waits for the fade and for effect 9. If the lookup returned -1, only
                    // the fade is waited for.
                    if (!Transition.isActive() && (m_selectedOption == -1 || !Effects.isPlaying(9))) {
                        AppLoop.setMode(1, 0);
                    }
                    break;
            }
            Transition.tick(20);
            FloatingLabel.update(20);
            StageManager.update(20);
            m_tickAccum -= 20L;
        }
        SocialManager.update((int) m_frameTime);
        MusicPlayer.fade((int) m_frameTime);
        Screen.setColor(0);
        Screen.fillScreen();
        m_game.render();
        m_container.draw();
        StageManager.draw();
        Transition.render();
        FloatingLabel.draw();
        FrameLimiter.limitFrameRate();
    }
}
