/*
 * Runs one level screen as static state: open sets up the palette, sprite sizes, three timeline
 * panels and the level scene; update is called every frame; the three touch handlers feed input;
 * close reverses open's setup. update advances logic in fixed 20 ms ticks through a state value (0
 * waiting for a first press, 1 sliding the panel in, 2 playing, 3 showing the result panel), then
 * draws the frame. A separate stage value picks which timeline panel is shown. While playing, a
 * random countdown repeatedly plays sound 8 with the second panel until that sound ends. When the
 * level stops being pushed, a fade runs and MainLoop is switched according to the level result.
 */
package app.game.level;

import app.scene3.LevelScene;
import app.sound3.Achievements;
import app.sound3.BitFlags;
import app.sound3.SocialFlow;
import app.sound3.BannerPool;
import app.sound3.FadeEffect;
import app.sound3.MusicPlayer;
import app.sound3.SfxPlayer;
import app.sound2.SoundEngine;
import app.graphics.Graphics;
import app.graphics.FontTable;
import app.graphics.BitmapFont;
import app.loop3.FrameTimer;
import app.loop3.FrameLimiter;
import app.loop3.MainLoop;
import app.tables.Random;
import app.tables.TrigTable;
import app.tables.StringTable;
import app.display.Display;
import scene.timeline.Timeline;

public final class LevelScreen {

    /**
     * Set from outside. When the play-state countdown branch runs, a true value fires the sound
     * early and is then cleared.
     */
    public static boolean retry;

    /**
     * Fixed-step timing: frameDelta is the capped time since the previous update, and accumulator
     * holds leftover time that is spent in 20 ms ticks.
     */
    private static long lastTime;
    private static long frameDelta;
    private static long accumulator;
    /**
     * Screen phase: 0 before the first press, 1 while slideProgress climbs, 2 while the level
     * plays, and 3 once setStage(3) sets it.
     */
    private static int state;

    private static int startY;
    private static int endY;
    private static int panelX;
    private static int panelY;
    /**
     * Slide position in 16.16 form, from 0 to 65536. Each tick in state 1 adds 800, so the slide
     * takes 82 ticks, about 1.64 seconds.
     */
    private static int slideProgress;

    private static Timeline introPanel;
    private static Timeline playPanel;
    private static Timeline resultPanel;

    /**
     * Panel selector kept apart from state: 1 is the intro panel, 2 the play panel, 3 the result
     * panel, and 0 leaves currentPanel unchanged.
     */
    private static int stage;
    private static Timeline currentPanel;

    /**
     * Handle from SfxPlayer.lookupSound for the sound started with the play panel, or -1 when none
     * is pending. While it is set, no second sound can start.
     */
    private static int pendingId;
    /**
     * Milliseconds until the next play-panel sound. It only counts down in state 2, when flag 1 is
     * set and the level kind is 0.
     */
    private static int countdown;
    /**
     * Set once the level ends. It blocks all touch input and, once the fade is over, triggers the
     * exit at the end of update.
     */
    private static boolean finished;

    private static int [] config = {2, 0, 0, 0xFFFF, 0xFFFF, 1, 0};

    /**
     * Must run before update, the touch handlers or close, since they use the panels it creates.
     * The first countdown is 10000 plus Random.next() scaled by 5000/256, so a value of 128 gives
     * 12500 ms. startY and endY lie 37 past each edge of the 540-high screen, giving the slide a
     * range of 614.
     */
    public static void open() {
        pendingId = -1;
        countdown = 10000 + (Random.next() * 5000 >> 8);

        Display.setPalette(0, config);
        FontTable.setSpriteSize(208, 32);
        FontTable.setSpriteSize(197, 32);
        FontTable.setSpriteSize(240, 90);
        Achievements.clear();

        panelX = 70;
        startY = -37;
        endY = 540 + 37;
        state = 0;
        slideProgress = 0;
        finished = false;

        introPanel = Timeline.create((short) 3609);
        playPanel = Timeline.create((short) 10685);
        resultPanel = Timeline.create((short) -21466);

        // Each panel is put into its end state before any is shown; close later runs the start
        // events on the same three.
        introPanel.runEndEvents();
        playPanel.runEndEvents();
        resultPanel.runEndEvents();
        currentPanel = null;
        stage = 0;

        lastTime = FrameTimer.now();
        frameDelta = 0;
        accumulator = 0;

        MusicPlayer.setMode(1);
        LevelScene.loadLevel(0);
        LevelScene.pushLevel(0);
        FadeEffect.start(FadeEffect.getType(), 1, 100, 0);
    }

    /**
     * Does nothing when the stage is unchanged, so a repeated call does not restart the panel's
     * timeline. Otherwise the newly chosen panel is reset to time 0.
     */
    private static void setStage(int stageId) {
        if (stage != stageId) {
            stage = stageId;
            switch (stage) {
                case 0: break;
                case 1: currentPanel = introPanel; break;
                case 2: currentPanel = playPanel; break;
                case 3: currentPanel = resultPanel; state = 3; break;
                default: break;
            }
            if (currentPanel != null) {
                currentPanel.reset(0);
            }
        }
    }

    /**
     * Touch coordinates arrive as fractions where 65536 is the full width or height, and are
     * scaled to 960x540; for example 32768 maps to 480 across. Only the first pointer counts, and
     * input is dropped during a fade or after the level ends. The first press starts the slide and
     * the intro panel; presses during play go to the level.
     */
    public static void onPress(int screenX, int screenY, int pointerIndex) {
        if (pointerIndex > 0 || FadeEffect.isActive() || finished) return;
        int x = screenX * 960 >> 16;
        int y = screenY * 540 >> 16;
        if (state == 0) {
            state = 1;
            setStage(1);
        }
        if (state == 2) {
            LevelScene.handleTouch(x, y);
        }
    }

    /**
     * Reverses open: it stops the music, runs the panels' start events, drops the panels, and
     * restores the sprite sizes and palette. It needs open to have run first.
     */
    public static void close() {
        MusicPlayer.stop();
        introPanel.runStartEvents();
        playPanel.runStartEvents();
        resultPanel.runStartEvents();
        introPanel = null;
        playPanel = null;
        resultPanel = null;
        LevelScene.reset();
        FontTable.resetSpriteSize(208, 32);
        FontTable.resetSpriteSize(197, 32);
        FontTable.resetSpriteSize(240, 90);
        Display.setPalette(-1, null);
    }

    /**
     * Drags are filtered and scaled the same way as presses, and only reach the level while
     * playing.
     */
    public static void onDrag(int screenX, int screenY, int pointerIndex) {
        if (pointerIndex > 0 || FadeEffect.isActive() || finished) return;
        int x = screenX * 960 >> 16;
        int y = screenY * 540 >> 16;
        if (state == 2) {
            LevelScene.isTouchHeld(x, y);
        }
    }

    /**
     * Releases are filtered and scaled like presses, and only reach the level while playing.
     */
    public static void onRelease(int screenX, int screenY, int pointerIndex) {
        if (pointerIndex > 0 || FadeEffect.isActive() || finished) return;
        int x = screenX * 960 >> 16;
        int y = screenY * 540 >> 16;
        if (state == 2) {
            LevelScene.isTouchReleased(x, y);
        }
    }

    public static boolean isPlaying() {
        return state == 2;
    }

    /**
     * Elapsed time is capped at 500 ms, so a long stall runs at most 25 catch-up ticks. Logic
     * always steps in 20 ms units, and any remainder carries over to the next call. Drawing and
     * the exit check happen once per call, after the ticks.
     */
    public static void update() {
        long now = FrameTimer.now();
        frameDelta = now - lastTime;
        if (frameDelta > 500) {
            frameDelta = 500;
        }
        lastTime = now;
        accumulator += frameDelta;

        while (accumulator >= 20) {
            switch (state) {
                case 0: break;
                case 1:
                    if (slideProgress < 65536) {
                        slideProgress += 800;
                        if (slideProgress >= 65536) {
                            slideProgress = 65536;
                            state = 2;
                        }
                    }
                    break;
                case 2:
                    // The countdown only runs with flag 1 set and level kind 0. When it expires or
                    // retry is set, a new wait of 20000 plus Random.next() scaled by 25000/256 is
                    // drawn, but only if no sound is pending. Otherwise the countdown keeps going
                    // negative and fires as soon as the pending sound clears.
                    if (BitFlags.isFlagSet(1) && LevelScene.getKind() == 0) {
                        countdown -= 20;
                        if (countdown <= 0 || retry) {
                            retry = false;
                            if (pendingId == -1) {
                                countdown = 20000 + (Random.next() * 25000 >> 8);
                                pendingId = SfxPlayer.lookupSound(8);
                                setStage(2);
                            }
                        }
                    }
                    break;
                case 3:
                    // Entering the result phase stops the pending sound once and clears the
                    // handle.
                    if (pendingId >= 0) {
                        SoundEngine.stopSound(pendingId);
                        pendingId = -1;
                    }
                    break;
                default: break;
            }

            if (currentPanel != null) {
                currentPanel.advance(20);
                // Once sound 8 stops playing, the play panel gives way to the intro panel and a
                // new sound may be scheduled.
                switch (stage) {
                    case 2:
                        if (!SoundEngine.isSoundPlaying(8)) {
                            pendingId = -1;
                            setStage(1);
                        }
                        break;
                    case 3:
                        if (currentPanel.isFinished()) {
                            finished = true;
                        }
                        break;
                    default: break;
                }
            }

            // slideProgress from 0 to 65536 maps to a table index from 0 to 180 (32768 gives 90).
            // The sine value is shifted and halved into a factor, and panelY is placed that
            // fraction of the way from startY to endY; for example, a factor of 32768 gives -37 +
            // 307 = 270.
            int angle = 65536 - (TrigTable.sin(slideProgress * 180 >> 16) + 65536 >> 1);
            panelY = startY + (angle * (endY - startY) >> 16);

            LevelScene node = LevelScene.findByKind(0);
            if (node != null) {
                // The level's kind-0 node follows the panel, with screen y flipped as 540 -
                // panelY.
                node.getView().setPosition(panelX, 540 - panelY);
            }

            LevelScene.update(20);

            // Runs once: when the level is no longer pushed during play, finished is set. A result
            // of 0 also switches to the result panel; the two kinds of result start different
            // fades.
            if (state == 2 && !LevelScene.isPushed() && !finished) {
                finished = true;
                if (LevelScene.getResult() == 0) {
                    setStage(3);
                    FadeEffect.start(1, 2, 100, 1500);
                } else {
                    FadeEffect.start(1, 2, 200, 0);
                }
            }

            FadeEffect.tick(20);
            BannerPool.tick(20);
            accumulator -= 20;
        }

        SocialFlow.update((int) frameDelta);
        MusicPlayer.update((int) frameDelta);

        Graphics.setColor(0);
        Graphics.clear();

        FontTable.drawSprite(197, 480, 540 - panelY);
        FontTable.drawSprite(198, 480, 540 - panelY);

        // Sprite 208 is hidden while playing.
        if (state != 2) {
            FontTable.drawSprite(208, 480, 135 - panelY);
        }

        if (state != 0 && currentPanel != null) {
            // The active panel sits half of sprite 198's height below the panel's top edge.
            currentPanel.draw(480, (FontTable.getHeight(198) >> 1) + (540 - panelY));
        }

        if (state == 0) {
            String str = StringTable.getString(65536);
            // The prompt shown before the first press is centred on x 480, 12 above the font's
            // baseline offset from the bottom.
            Graphics.drawText(480 - (BitmapFont.measureText(str, 0) >> 1), 540 - BitmapFont.baselines[0] - 12, str, 0);
        }

        // Draw order sets the layering: until the panel reaches endY the level is drawn under
        // sprite 209 and the black bars, and afterwards over them.
        if (panelY < endY) {
            LevelScene.draw();
        }

        // These overlay parts move faster than the panel, by 352/256 and 320/256 of panelY; for
        // example, panelY 256 moves them 352 and 320.
        int offsetX = panelY * 352 >> 8;
        int offsetY = panelY * 320 >> 8;
        FontTable.drawSprite(209, 480 - panelY, 810 - offsetX);
        FontTable.setPosition((panelY * 240 >> 8) + 480, 776 - offsetY);

        Graphics.setColor(0);
        Graphics.fillBar(0, 70);
        Graphics.fillBar(889, 70);

        if (panelY >= endY) {
            LevelScene.draw();
        }

        FadeEffect.draw();
        BannerPool.draw();

        // Leaves only after the fade is over and, for the result panel, after its timeline ends.
        // Result 0 goes to main loop state 0, -2 goes to -1, and any other result goes to 2.
        if (finished && !FadeEffect.isActive()) {
            if (stage != 3 || currentPanel.isFinished()) {
                int result = LevelScene.getResult();
                if (LevelScene.getResult() == 0) {
                    MainLoop.setState(0, 0);
                } else if (result == -2) {
                    MainLoop.setState(-1, 0);
                } else {
                    MainLoop.setState(2, 0);
                }
            }
        }

        // Frame pacing comes last, after all drawing.
        FrameLimiter.limitFrameRate();
    }
}
