/*
 * Runs a boss encounter screen: a still intro waits for a tap, the view then scrolls in along an
 * eased curve, and in the interactive phase a countdown plays an attack effect and switches the
 * boss to its attack sequence. enter must run before update, the pointer handlers and exit,
 * because they all use what it loads and sets. All state is static, so only one encounter runs at
 * a time. update moves the logic forward in fixed 20 ms steps and then draws. Once the encounter
 * ends and its closing transition is over, it hands control to another app mode.
 */
package app.scene2;

import app.ui.timeline.Sequencer;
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
import com.studio.arcade.engine.graphics.ImageBank;
import com.studio.arcade.engine.graphics.Palette;
import com.studio.arcade.engine.graphics.Screen;
import com.studio.arcade.engine.util.Rng;
import app.locale2.StringTable;
import app.locale2.TrigTables;

public final class BossScene {
    /**
     * Set from outside to make the next phase-2 check fire at once. It is cleared when used, even
     * if an attack is still pending and so no new one starts.
     */
    public static boolean skipWait;
    private static long m_lastTime;
    private static long m_frameDelta;
    private static long m_timeAccum;
    /**
     * 0 waits for the first tap, 1 scrolls in, 2 is interactive and 3 plays the death sequence.
     * Only phase 2 passes input on to StageManager.
     */
    private static int m_phase;
    private static int m_scrollFrom;
    private static int m_scrollTo;
    private static int m_stageX;
    private static int m_currentOffset;
    /**
     * Scroll progress as a 16.16 fraction. It rises by 800 per step, so going from 0 to 65536
     * takes 82 steps, about 1.64 s.
     */
    private static int m_scrollT;
    private static Sequencer m_idleAnim, m_attackAnim, m_deathAnim;
    private static int m_animMode;
    private static Sequencer m_currentAnim;
    /**
     * Id returned by KeyBindings.lookup(8) for the running attack, or -1. A new attack starts only
     * while this is -1.
     */
    private static int m_pendingAttackId;
    private static int m_nextAttackIn;
    private static boolean m_isDead;
    private static int[] m_viewport = {2, 0, 0, 65535, 65535, 1, 0};

    public static void enter() {
        m_pendingAttackId = -1;
        // The first attack comes sooner than later ones. For example, a Rng.next() value of 128
        // gives 10000 + (640000 >> 8) = 12500 ms.
        m_nextAttackIn = 10000 + (Rng.next() * 5000 >> 8);
        GlRenderer.setViewport(0, m_viewport);
        ImageBank.loadImages(208, 32);
        ImageBank.loadImages(197, 32);
        ImageBank.loadImages(240, 90);
        FlagBank.clear();
        m_stageX = -16;
        m_scrollFrom = -32;
        m_scrollTo = 352;
        m_phase = 0;
        m_isDead = false;
        m_scrollT = 0;
        m_idleAnim = Sequencer.load((short) 3609);
        m_attackAnim = Sequencer.load((short) 10685);
        m_deathAnim = Sequencer.load((short) -21466);
        m_idleAnim.stop();
        m_attackAnim.stop();
        m_deathAnim.stop();
        m_currentAnim = null;
        m_animMode = 0;
        m_lastTime = FrameTimer.now();
        m_frameDelta = 0L;
        m_timeAccum = 0L;
        MusicPlayer.setMode(1);
        StageManager.startMode(0);
        StageManager.pushStage(0);
        Transition.start(Transition.getType(), 1, 100, 0);
    }

    public static void exit() {
        MusicPlayer.stopAll();
        m_idleAnim.start();
        m_attackAnim.start();
        m_deathAnim.start();
        m_idleAnim = null;
        m_attackAnim = null;
        m_deathAnim = null;
        StageManager.unload();
        ImageBank.unloadImages(208, 32);
        ImageBank.unloadImages(197, 32);
        ImageBank.unloadImages(240, 90);
        GlRenderer.setViewport(-1, null);
    }

    /**
     * Asking for the mode that is already active does nothing, so a running sequence is never
     * rewound. A new mode rewinds its sequence to 0. Mode 3 also forces phase 3.
     */
    private static void setMode(int i) {
        if (m_animMode != i) {
            m_animMode = i;
            switch (i) {
                case 1: m_currentAnim = m_idleAnim; break;
                case 2: m_currentAnim = m_attackAnim; break;
                case 3: m_currentAnim = m_deathAnim; m_phase = 3; break;
            }
            if (m_currentAnim != null) m_currentAnim.seek(0);
        }
    }

    public static void onPointerDown(int i, int i2, int i3) {
        // Input is dropped while a transition plays or after the encounter has ended.
        if (i3 > 0 || Transition.isActive() || m_isDead) return;
        // pointer coordinates arrive as 16.16 fractions of the 480x320 screen
        int x = i * 480 >> 16;
        int y = i2 * 320 >> 16;
        // The first tap only starts the scroll-in. Taps during phase 1 are swallowed.
        if (m_phase == 0) { m_phase = 1; setMode(1); }
        if (m_phase == 2) StageManager.onPress(x, y);
    }

    public static void onPointerMove(int i, int i2, int i3) {
        if (i3 > 0 || Transition.isActive() || m_isDead) return;
        int x = i * 480 >> 16;
        int y = i2 * 320 >> 16;
        if (m_phase == 2) StageManager.onDrag(x, y);
    }

    public static void onPointerUp(int i, int i2, int i3) {
        if (i3 > 0 || Transition.isActive() || m_isDead) return;
        int x = i * 480 >> 16;
        int y = i2 * 320 >> 16;
        if (m_phase == 2) StageManager.onRelease(x, y);
    }

    public static boolean isInteractive() {
        return m_phase == 2;
    }

    public static void update() {
        long m_tick = FrameTimer.now();
        // Clamping to 500 ms limits catch-up after a stall to 25 logic steps.
        if ((m_frameDelta = m_tick - m_lastTime) > 500) m_frameDelta = 500;
        m_lastTime = m_tick;
        m_timeAccum += m_frameDelta;
        // logic runs in fixed 20 ms steps
        while (m_timeAccum >= 20L) {
            switch (m_phase) {
                case 1:
                    if (m_scrollT < 65536) {
                        m_scrollT += 800;
                        if (m_scrollT >= 65536) {
                            m_scrollT = 65536;
                            m_phase = 2;
                        }
                    }
                    break;
                case 2:
                    if (FlagRegister.isFlagSet(1) && StageManager.getCurrentStageId() == 0) {
                        m_nextAttackIn -= 20;
                        if (m_nextAttackIn <= 0 || skipWait) {
                            skipWait = false;
                            if (m_pendingAttackId == -1) {
                                // Later attacks wait longer: a Rng.next() value of 128 gives 20000
                                // + 12500 = 32500 ms.
                                m_nextAttackIn = 20000 + (Rng.next() * 25000 >> 8);
                                m_pendingAttackId = KeyBindings.lookup(8);
                                setMode(2);
                            }
                        }
                    }
                    break;
                case 3:
                    if (m_pendingAttackId >= 0) {
                        Effects.stop(m_pendingAttackId);
                        m_pendingAttackId = -1;
                    }
                    break;
            }
            if (m_currentAnim != null) {
                m_currentAnim.advance(20);
                switch (m_animMode) {
                    case 2:
                        // The attack lasts as long as effect 8 plays. When it stops, the pending
                        // id is cleared, which lets the countdown start the next attack, and the
                        // idle sequence comes back.
                        if (!Effects.isPlaying(8)) { m_pendingAttackId = -1; setMode(1); }
                        break;
                    case 3:
                        if (m_currentAnim.isFinished()) m_isDead = true;
                        break;
                }
            }
            // eased scroll between m_scrollFrom and m_scrollTo over half a trig period
            int t = (65536 - (TrigTables.sin(m_scrollT * 180 >> 16) + 65536 >> 1)) * (m_scrollTo - m_scrollFrom) >> 16;
            m_currentOffset = t + m_scrollFrom;
            StageManager st = StageManager.findStage(0);
            if (st != null) st.getLayer().setPosition(m_stageX, 320 - m_currentOffset);
            StageManager.update(20);
            // The encounter ends on the first phase-2 step where StageManager is not
            // transitioning. m_isDead makes this run once and blocks further input.
            if (m_phase == 2 && !StageManager.isTransitioning() && !m_isDead) {
                m_isDead = true;
                // Exit code 0 plays the death sequence under a transition delayed by 1500. Any
                // other code starts a transition at once with 200 as its third argument.
                if (StageManager.getExitCode() == 0) {
                    setMode(3);
                    Transition.start(1, 2, 100, 1500);
                } else {
                    Transition.start(1, 2, 200, 0);
                }
            }
            Transition.tick(20);
            FloatingLabel.update(20);
            m_timeAccum -= 20L;
        }
        SocialManager.update((int) m_frameDelta);
        MusicPlayer.fade((int) m_frameDelta);
        Screen.setColor(0);
        Screen.fillScreen();
        ImageBank.drawImage(197, 240, 320 - m_currentOffset);
        ImageBank.drawImage(198, 240, 320 - m_currentOffset);
        if (m_phase != 2) ImageBank.drawImage(208, 240, 80 - m_currentOffset);
        if (m_phase != 0 && m_currentAnim != null) {
            m_currentAnim.moveAll(240, (ImageBank.getImageHeight(198) >> 1) + 320 - m_currentOffset);
        }
        if (m_phase == 0) {
            String s = StringTable.getString(65536);
            Screen.drawString(240 - (Palette.getTextWidth(s, 0) >> 1), 320 - Palette.heights[0] - 8, s, 0);
        }
        // The stage UI is drawn under images 209 and drawNext while scrolling, and on top of them
        // once the offset reaches m_scrollTo.
        if (m_currentOffset < m_scrollTo) StageManager.draw();
        // At offset 256, sh1 = 352, so image 209 lands at (-16, 128).
        int sh1 = (m_currentOffset * 352 >> 8);
        int sh2 = (m_currentOffset * 320 >> 8);
        ImageBank.drawImage(209, 240 - m_currentOffset, 480 - sh1);
        ImageBank.drawNext((m_currentOffset * 240 >> 8) + 240, 460 - sh2);
        if (m_currentOffset >= m_scrollTo) StageManager.draw();
        Transition.render();
        FloatingLabel.draw();
        // Exit code 0 leads to mode 0, -2 to mode -1 and any other code to mode 2. The death mode
        // first waits for its sequence to finish.
        if (m_isDead && !Transition.isActive() && (m_animMode != 3 || m_currentAnim.isFinished())) {
            int code = StageManager.getExitCode();
            if (StageManager.getExitCode() == 0) AppLoop.setMode(0, 0);
            else if (code == -2) AppLoop.setMode(-1, 0);
            else AppLoop.setMode(2, 0);
        }
        FrameLimiter.limitFrameRate();
    }
}
