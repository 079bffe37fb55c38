/*
 * Shows two splash images in turn with fades, then fades out and switches to app mode 1; a tap or
 * press skips ahead to the fade-out. enter applies the stored language again and resets the fade
 * state, and exit unloads the two images. update steps the fade every 20 ms and then draws. The
 * final mode change waits for the transition to finish.
 */
package app.scene2;

import app.ui.scroll.FlagBank;
import app.ui.scroll.FlagRegister;
import app.ui.scroll.KeyBindings;
import app.ui.scroll.SocialManager;
import app.ui.scroll.Transition;
import app.loop2.AppLoop;
import app.loop2.FrameLimiter;
import app.loop2.FrameTimer;
import com.studio.arcade.engine.device.GlRenderer;
import com.studio.arcade.engine.device.Input;
import com.studio.arcade.engine.graphics.ImageBank;
import com.studio.arcade.engine.graphics.Screen;
import app.locale2.LanguageManager;
import app.facebook.HudDrawer;

public final class SplashScene {
    private static long m_lastTime;
    private static long m_frameDelta;
    private static long m_timeAccum;
    private static long m_totalTime;
    /**
     * -1 until the first step. It takes m_targetIdx only once the alpha has reached 0, so whenever
     * the alpha is above 0 it is 0 or 1 and the image drawn is 330 or 331.
     */
    private static int m_currentIdx;
    private static int m_targetIdx;
    private static int m_displayCycles;
    /**
     * Image opacity as a 16.16 fraction from 0 to 65536, changed by 3000 per step, so a full fade
     * takes 22 steps, about 440 ms.
     */
    private static int m_alpha;
    private static boolean m_waitingInput;
    private static int[] m_viewport = {3, 0, 0, 65535, 65535, 1, 0};

    public static void enter() {
        KeyBindings.deactivate();
        LanguageManager.setLanguage(FlagRegister.language);
        KeyBindings.activate();
        GlRenderer.setViewport(0, m_viewport);
        ImageBank.loadImages(330, 2);
        FlagBank.clear();
        m_lastTime = FrameTimer.now();
        m_frameDelta = 0L;
        m_timeAccum = 0L;
        m_waitingInput = false;
        Transition.start(1, 1, 100, 0);
        m_currentIdx = -1;
        m_targetIdx = 0;
        m_displayCycles = 0;
        m_alpha = 0;
    }

    public static void exit() {
        ImageBank.unloadImages(330, 2);
        GlRenderer.setViewport(-1, null);
    }

    public static void onTap(int i) {
        // m_waitingInput makes the fade-out start only once, whichever of onTap, the press check
        // or the timer comes first.
        if (i <= 0 && !Transition.isActive() && !Transition.isActive() && !m_waitingInput) {
            m_waitingInput = true;
            Transition.start(2, 2, 100, 0);
        }
    }

    public static void update() {
        long m_now = FrameTimer.now();
        if ((m_frameDelta = m_now - m_lastTime) > 500) m_frameDelta = 500;
        m_lastTime = m_now;
        m_timeAccum += m_frameDelta;
        m_totalTime += m_frameDelta;
        // each splash image fades out, switches, fades in and stays for a while
        while (m_timeAccum >= 20L) {
            if (m_currentIdx != m_targetIdx) {
                if (m_alpha > 0) {
                    int a = m_alpha;
                    m_alpha = a - 3000;
                    if (m_alpha < 0) m_alpha = 0;
                } else {
                    m_currentIdx = m_targetIdx;
                    // Display time in ms is set when an image is chosen but counts down only once
                    // the image is fully opaque.
                    m_displayCycles = 3000;
                }
            } else if (m_alpha < 65536) {
                int a = m_alpha;
                m_alpha = a + 3000;
                if (m_alpha > 65536) m_alpha = 65536;
            } else {
                m_displayCycles -= 20;
                if (m_displayCycles <= 0) {
                    // When the second image's time runs out, the scene fades out instead of
                    // choosing a third image.
                    if (m_targetIdx + 1 < 2) {
                        m_targetIdx++;
                    } else {
                        m_waitingInput = true;
                        Transition.start(2, 2, 100, 0);
                    }
                }
            }
            Transition.tick(20);
            m_timeAccum -= 20L;
        }
        SocialManager.update((int) m_frameDelta);
        Screen.setColor(0xFFFFFF);
        Screen.clearScreen();
        if (m_alpha != 0) {
            ImageBank.drawImageBlended(m_currentIdx + 330, 240, 160, 0, 255);
        }
        HudDrawer.drawBackground(255 - m_alpha * 255 >> 16 & 0xFF);
        Transition.render();
        if (Input.wasPressed() && !Transition.isActive() && !m_waitingInput) {
            m_waitingInput = true;
            Transition.start(2, 2, 100, 0);
        }
        // The mode switch waits for the fade-out to finish.
        if (m_waitingInput && !Transition.isActive()) {
            AppLoop.setMode(1, 0);
        }
        FrameLimiter.limitFrameRate();
    }
}
