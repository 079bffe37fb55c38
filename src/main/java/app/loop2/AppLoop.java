/*
 * Sets up the game's subsystems, then runs a small scene state machine one step per update call.
 * initialize prepares shared engine state in a fixed order, picks the language from the device
 * locale and queues the splash scene with setMode(2, 0). setMode only records the requested scene.
 * The next update unloads the current scene, switches state and runs the new scene's init, and
 * later updates run its update phase. A state of -1 makes update run the shutdown steps.
 */
package app.loop2;

import app.game.engine.core.graphics.FixedMath;
import app.game.engine.core.graphics.Palette;
import app.locale2.LanguageManager;
import app.locale2.Random;
import app.locale2.TrigTables;
import app.game.engine.core.media.Effects;
import app.game.engine.core.media.SoundBank;
import app.game.engine.core.resource.BitStream;
import app.game3.ParticlePool;
import app.scene2.BossScene;
import app.scene2.LevelScene;
import app.scene2.MenuScene;
import app.scene2.SplashScene;
import app.ui.scroll.AchievementTracker;
import app.ui.scroll.Counters;
import app.ui.scroll.FlagBank;
import app.ui.scroll.FlagRegister;
import app.ui.scroll.FloatingLabel;
import app.ui.scroll.KeyBindings;
import app.ui.scroll.Transition;
import app.social.facebook2.FacebookPoster;

public final class AppLoop {
    /**
     * The scene being run: 0 is menu, 1 boss, 2 splash and 3 level. Negative values have no scene,
     * and -2 is the value before the first switch.
     */
    public static int state = -2;
    public static int mode;
    /**
     * Passed to LevelScene.loadLevel when state 3 is entered; the other scenes ignore it.
     */
    private static int subMode;
    /**
     * Set by setMode and cleared by update once the switch is done. Any number of setMode calls
     * before one update therefore cause a single switch, to the last mode set.
     */
    private static boolean needsInit = true;

    public static void initialize() {
        Random.seed = 0L;
        // BitStream is set up before TrigTables.init, which opens a keyed stream through it.
        BitStream.init();
        FacebookPoster.restoreState();
        FixedMath.init();
        Palette.reset();
        Palette.setEntry(0, (short) 459, (short) -26430, (byte) 7, (short) -10722, 0);
        Palette.setEntry(1, (short) 460, (short) 24743, (byte) 8, (short) 11899, -1);
        Palette.setEntry(2, (short) 461, (short) 27855, (byte) 4, (short) 8723, 0);
        AchievementTracker.init();
        FlagRegister.flags = 3;
        FlagRegister.flagsB = 0;
        Counters.reset();
        // auto-detect language from device locale
        FlagRegister.flagsC = (byte) LanguageManager.detectLanguage();
        FacebookPoster.restoreState();
        LanguageManager.setLanguage(FlagRegister.flagsC);
        SoundBank.init();
        TrigTables.init();
        KeyBindings.reset();
        FlagBank.init();
        ParticlePool.clear();
        Transition.reset();
        Transition.setFull();
        FloatingLabel.init();
        LevelScene.initButtons();
        // Scene 2 is queued here, not started; the next update enters it.
        setMode(2, 0);
    }

    public static void setMode(int newMode, int substate) {
        mode = newMode;
        subMode = substate;
        needsInit = true;
    }

    /**
     * Phase 0 enters a scene, phase 1 runs one frame of it and phase 2 leaves it. Ids below 0 or
     * above 3 do nothing.
     */
    private static void dispatchState(int id, int phase) {
        if (id < 0) return;
        switch (id) {
            case 0:
                switch (phase) {
                    case 0: MenuScene.init(); break;
                    case 1: MenuScene.update(); break;
                    case 2: MenuScene.unload(); break;
                }
                break;
            case 1:
                switch (phase) {
                    case 0: BossScene.init(); break;
                    case 1: BossScene.update(); break;
                    case 2: BossScene.unload(); break;
                }
                break;
            case 2:
                switch (phase) {
                    case 0: SplashScene.init(); break;
                    case 1: SplashScene.update(); break;
                    case 2: SplashScene.unload(); break;
                }
                break;
            case 3:
                switch (phase) {
                    case 0: LevelScene.loadLevel(subMode); break;
                    case 1: LevelScene.update(); break;
                    case 2: LevelScene.unload(); break;
                }
                break;
        }
    }

    public static boolean update() {
        boolean result;
        if (needsInit) {
            needsInit = false;
            // On the first switch state is still -2, so dispatchState skips this unload.
            dispatchState(state, 2);
            state = mode;
            dispatchState(state, 0);
            // update returns false on a switching step, and true on a running step or on exit.
            result = false;
        } else {
            dispatchState(state, 1);
            result = true;
        }
        // Reached through setMode(-1, x): the next update unloads the old scene, sets state to -1,
        // skips the init and arrives here. Later updates repeat this cleanup, because state stays
        // -1.
        if (state == -1) {
            // exit requested
            Effects.clearAll();
            Effects.stop();
            KeyBindings.deactivate();
            LevelScene.disposeButtons();
            ParticlePool.disable();
            result = true;
        }
        return result;
    }
}
