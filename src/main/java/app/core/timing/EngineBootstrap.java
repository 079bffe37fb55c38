/*
 * Runs the one-time startup of every subsystem, then drives a small scene state machine. setState
 * only records the next state; the following update call disposes the active state (phase 2) and
 * initializes the new one (phase 0), and later calls run its per-frame update (phase 1).
 * initialize must run before the first update, because it queues the starting state. Reaching
 * state -1 triggers the shutdown sequence.
 */
package app.core.timing;

import app.data.DataReader;
import app.game.Particle;
import app.game.scene.FadeScreen;
import app.game.scene.GameFlow;
import app.game.scene.LevelScreen;
import app.game.scene.SceneController;
import app.graphics.texture.Font;
import app.graphics.texture.Texture;
import app.graphics.texture.TextureManager;
import app.locale.Language;
import app.locale.RandomSource;
import app.locale.SineTable;
import app.sound.Achievements;
import app.sound.Flags;
import app.sound.KeyState;
import app.sound.MessagePool;
import app.sound.Offsets;
import app.sound.SfxPlayer;
import app.sound.Transition;
import app.system.Audio;
import app.net.Network;

public final class EngineBootstrap {

    /**
     * When true, the next update performs a state transition instead of a frame update.
     */
    private static boolean firstRun = true;
    private static int stateArg;
    /**
     * -2 means no state is active yet; applyState ignores every negative state, so disposing it
     * does nothing.
     */
    public static int currentState = -2;
    public static int initialState;

    public static void initialize(){

        RandomSource.seed = 0L;
        DataReader.init();
        Texture.loadCache();
        TextureManager.loadData();
        Font.initFonts();
        Font.loadFont(0, (short) 459, (short) -26430, (byte) 12, (short) -10722, 0);
        Font.loadFont(1, (short) 460, (short) 24743, (byte) 12, (short) 11899, -2);
        Font.loadFont(2, (short) 461, (short) 27855, (byte) 6, (short) 8723, 0);
        Achievements.init();
        Flags.flagsA = 3;
        Flags.flagsB = 0;
        Offsets.reset();
        // The detected language is stored in flagsC first, because setLanguage reads it from
        // there.
        Flags.flagsC = (byte)Language.detectLanguage();
        Texture.loadCache();
        Language.setLanguage(Flags.flagsC);
        Audio.init();
        SineTable.init();
        SfxPlayer.reset();
        KeyState.init();
        Particle.enable();
        Transition.reset();
        Transition.setFull();
        MessagePool.init();
        GameFlow.init();

        // Queues state 2 (FadeScreen) as the first scene; it is only initialized on the next
        // update call.
        setState(2, 0);
    }

    /**
     * The switch is deferred to the next update, so if this is called twice before an update, only
     * the last state and argument are used.
     */
    public static void setState(int state, int arg) {
        initialState = state;
        stateArg = arg;
        firstRun = true;
    }

    /**
     * The arg selects the phase: 0 initializes, 1 updates one frame and 2 disposes; states outside
     * 0 to 3 or phases outside 0 to 2 do nothing.
     */
    private static void applyState(int state, int arg) {
        if (state < 0) {
            return;
        }
        switch (state) {
            case 0: {
                switch (arg) {
                    case 0: {
                        LevelScreen.init();
                        break;
                    }
                    case 1: {
                        LevelScreen.update();
                        break;
                    }
                    case 2: {
                        LevelScreen.dispose();
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (arg) {
                    case 0: {
                        SceneController.init();
                        break;
                    }
                    case 1: {
                        SceneController.update();
                        break;
                    }
                    case 2: {
                        SceneController.release();
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (arg) {
                    case 0: {
                        FadeScreen.init();
                        break;
                    }
                    case 1: {
                        FadeScreen.update();
                        break;
                    }
                    case 2: {
                        FadeScreen.dispose();
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (arg) {
                    case 0: {
                        // Passes the argument given to setState, so setState(3, n) hands n to
                        // loadLevel.
                        GameFlow.loadLevel(stateArg);
                        break;
                    }
                    case 1: {
                        GameFlow.update();
                        break;
                    }
                    case 2: {
                        GameFlow.unload();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns false on a transition call and true on a normal frame, and also true once shutdown
     * has run.
     */
    public static boolean update() {

        boolean result;
        if (firstRun) {
            firstRun = false;
            // The old state is disposed before currentState is replaced; on the very first call
            // currentState is -2, so nothing is disposed.
            applyState(currentState, 2);
            applyState(currentState = initialState, 0);
            result = false;
        } else {
            applyState(currentState, 1);
            result = true;
        }

        // After setState(-1, ...), the transition sets currentState to -1 and this block tears
        // everything down; it runs again on every later call while the state stays -1.
        if (currentState == -1) {
            Network.stopAll();
            Network.poll();
            SfxPlayer.disable();
            GameFlow.dispose();
            Particle.disable();
            result = true;
        }
        return result;
    }
}
