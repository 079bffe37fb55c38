/*
 * Plays a level intro of up to three Sequencer clips, then pushes stage 8 and waits for it to end
 * before switching to app mode 0 on success or 1 otherwise. loadResources must run before enter,
 * because enter rewinds the two shared clips that loadResources creates. enter and exit handle
 * only the clip chosen for the level. update runs a phase machine in fixed 20 ms steps and then
 * draws. The pointer handlers either forward input to StageManager or call triggerEnd.
 */
package app.scene2;

import app.ui.timeline.Sequencer;
import app.game.stage.ResultScene;
import app.game.stage.StageManager;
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
import com.studio.arcade.engine.graphics.Screen;

public final class LevelScene {
    private static long m_frameTime;
    private static long m_lastTick;
    private static long m_tickAccum;
    private static int m_phase;
    private static boolean m_waitingBoss;
    /**
     * A is chosen per level in enter. B and C are shared and are created and dropped by
     * loadResources and unloadResources.
     */
    private static Sequencer m_spriteA, m_spriteB, m_spriteC;
    private static boolean m_wantExit;
    private static boolean m_levelComplete;
    /**
     * Sequence ids indexed by enter's argument, which must be 0 to 7 or the array access throws.
     */
    private static short[] m_animIds = {4451, 6905, 11686, -361, 13085, 29823, -18228, -23101};
    private static int[] m_viewport = {2, 0, 0, 65535, 65535, 1, 0};

    public static void enter(int i) {
        GlRenderer.setViewport(0, m_viewport);
        FlagBank.clear();
        m_spriteA = Sequencer.load(m_animIds[i]);
        m_spriteA.stop();
        m_spriteB.seek(0);
        m_spriteC.seek(0);
        m_phase = 0;
        m_lastTick = FrameTimer.now();
        m_frameTime = 0L;
        m_tickAccum = 0L;
        m_wantExit = false;
        m_waitingBoss = false;
        Transition.start(2, 1, 200, 0);
    }

    public static void exit() {
        m_spriteA.start();
        m_spriteA = null;
        GlRenderer.setViewport(-1, null);
    }

    public static void loadResources() {
        m_spriteB = Sequencer.load((short) -32521);
        m_spriteC = Sequencer.load((short) -20503);
        m_spriteB.stop();
        m_spriteC.stop();
    }

    public static void unloadResources() {
        m_spriteB.start();
        m_spriteC.start();
        m_spriteB = null;
        m_spriteC = null;
    }

    public static void onPointerDown(int i, int i2, int i3) {
        if (i3 > 0 || Transition.isActive()) return;
        // pointer coordinates arrive as 16.16 fractions of the 480x320 screen
        int x = i * 480 >> 16;
        int y = i2 * 320 >> 16;
        if (StageManager.isTransitioning()) {
            StageManager.onPress(x, y);
        } else if (!m_waitingBoss) {
            triggerEnd();
        }
    }

    public static void onPointerMove(int i, int i2, int i3) {
        if (i3 > 0 || Transition.isActive()) return;
        int x = i * 480 >> 16;
        int y = i2 * 320 >> 16;
        if (StageManager.isTransitioning()) StageManager.onDrag(x, y);
    }

    public static void onPointerUp(int i, int i2, int i3) {
        if (i3 > 0 || Transition.isActive()) return;
        int x = i * 480 >> 16;
        int y = i2 * 320 >> 16;
        if (StageManager.isTransitioning()) StageManager.onRelease(x, y);
    }

    public static void update() {
        long m_tick = FrameTimer.now();
        if ((m_frameTime = m_tick - m_lastTick) > 500) m_frameTime = 500;
        m_lastTick = m_tick;
        m_tickAccum += m_frameTime;
        long l;
        // logic runs in fixed 20 ms steps
        while ((l = m_tickAccum) >= 20L) {
            // Phase 0 plays A and phase 1 plays B. Phase 2 plays C for as long as effect 8 plays,
            // and phase 3 waits for stage 8. Flag 1 decides whether B is followed by C or goes
            // straight to phase 3.
            switch (m_phase) {
                case 0:
                    m_spriteA.advance(20);
                    if (m_spriteA.isFinished()) {
                        if (!m_waitingBoss) {
                            m_phase = 1;
                        } else {
                            m_phase = 3;
                        }
                    }
                    break;
                case 1:
                    m_spriteB.advance(20);
                    if (m_spriteB.isFinished()) {
                        if (FlagRegister.isFlagSet(1)) {
                            m_phase = 2;
                            // The lookup result is discarded; phase 2 checks only
                            // Effects.isPlaying(8).
                            KeyBindings.lookup(8);
                        } else {
                            m_phase = 3;
                        }
                    }
                    break;
                case 2:
                    m_spriteC.advance(20);
                    if (!Effects.isPlaying(8)) m_phase = 3;
                    break;
            }
            // Reaching phase 3 pushes stage 8 on its own unless it is already pushed or the scene
            // is leaving.
            if (m_phase == 3 && !m_wantExit && !m_waitingBoss) triggerEnd();
            // When stage 8 stops transitioning, any exit code except -1 counts as complete.
            // m_wantExit makes this run once.
            if (m_waitingBoss && !m_wantExit && !StageManager.isTransitioning()) {
                boolean victory = StageManager.getExitCode() != -1;
                m_levelComplete = victory;
                m_wantExit = true;
                ResultScene.release();
                if (victory) SocialManager.finish();
                Transition.start(1, 2, 100, 0);
            }
            ResultScene.update(20);
            FloatingLabel.update(20);
            Transition.tick(20);
            StageManager.update(20);
            m_tickAccum = l - 20L;
        }
        SocialManager.update((int) m_frameTime);
        MusicPlayer.fade((int) m_frameTime);
        Screen.setColor(0);
        Screen.fillScreen();
        // A stays at (240, 160) in every phase. B and C are drawn at (480, 320) only during their
        // own phase.
        m_spriteA.moveAll(240, 160);
        switch (m_phase) {
            case 1:
                m_spriteB.moveAll(480, 320);
                break;
            case 2:
                m_spriteC.moveAll(480, 320);
                break;
        }
        StageManager.draw();
        Transition.render();
        FloatingLabel.draw();
        if (m_wantExit && !Transition.isActive()) {
            // The mode switch waits for the fade started at the end of stage 8.
            AppLoop.setMode(m_levelComplete ? 0 : 1, 0);
        }
        FrameLimiter.limitFrameRate();
    }

    /**
     * Acts only in phase 3 with no StageManager transition running. It then prepares ResultScene
     * and pushes stage 8, and m_waitingBoss prevents a second push.
     */
    private static void triggerEnd() {
        if (!StageManager.isTransitioning() && m_phase == 3) {
            m_waitingBoss = true;
            ResultScene.init();
            ResultScene.reset();
            StageManager.pushStage(8);
        }
    }
}
