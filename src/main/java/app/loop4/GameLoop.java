/*
 * Drives a scene state machine. initialize sets up the subsystems once and queues mode 2, and
 * update is then called each frame. A mode queued with requestMode takes effect on the next
 * update: that call runs the leave action of the current scene and then the enter action of the
 * new one. Every other call runs the current scene's update action, and reaching mode -1 runs a
 * shutdown sequence.
 */
package app.loop4;

import app.assets.Assets;
import app.assets.LocalizedAssets;
import app.effects2.ParticlePool;
import app.graphics.Font;
import app.graphics.SpriteRenderer;
import app.io.ResourceReader;
import app.network.social.SessionStoreTask;
import app.play.IntroScene;
import app.play.MainScene;
import app.play.MenuScene;
import app.play.PlayScene;
import app.social.flow.BannerQueue;
import app.social.flow.BitFlags;
import app.social.flow.Joypad;
import app.social.flow.Score;
import app.social.flow.Transition;
import app.social.flow.Unlocks;
import app.social.flow.ViewOffsets;
import app.util.Language;
import app.util.LcgRandom;
import app.util.TrigTables;

public final class GameLoop {
    /**
     * Written by requestMode and copied into state by the next update that sees initPending.
     */
    public static int pendingMode;
    private static int pendingArg;
    /**
     * Starts true, so the first update performs a scene change even before requestMode is called.
     */
    private static boolean initPending = true;
    /** Current scene mode (0..3); -2 before the first scene starts, -1 ends the loop */
    public static int state = -2;

    public static void initialize() {
        LcgRandom.seed = 0L;
        ResourceReader.init();
        SessionStoreTask.loadSession();
        SpriteRenderer.init();
        Font.init();
        Font.load(0, (short) 459, (short) -26430, (byte) 15, (short) -10722, 0);
        Font.load(1, (short) 460, (short) 24743, (byte) 15, (short) 11899, -3);
        Font.load(2, (short) 461, (short) 27855, (byte) 8, (short) 8723, 0);
        Score.init();
        BitFlags.flags = 3;
        BitFlags.savedFlags = 0;
        ViewOffsets.reset();
        // The detected language is stored in BitFlags.tempFlags before the second session load,
        // and setLanguage then uses whatever that field holds.
        BitFlags.tempFlags = (byte) Language.detectLanguage();
        SessionStoreTask.loadSession();
        Language.setLanguage(BitFlags.tempFlags);
        Assets.init();
        TrigTables.initTables();
        Joypad.reset();
        Unlocks.init();
        ParticlePool.beginBatch();
        Transition.reset();
        Transition.setFullyShown();
        BannerQueue.initPool();
        MainScene.load();
        // Queues the intro scene (mode 2), which is entered on the first update call.
        requestMode(2, 0);
    }

    public static void requestMode(int mode, int arg) {
        pendingMode = mode;
        pendingArg = arg;
        initPending = true;
    }

    // action: 0 = enter, 1 = update, 2 = leave
    private static void dispatch(int mode, int action) {
        // Negative modes (-2 before the first scene, -1 at shutdown) have no scene, so leave and
        // enter calls are skipped for them; modes above 3 match no case and do nothing.
        if (mode < 0) return;
        switch (mode) {
            case 0: switch (action) {
                case 0: MenuScene.init(); break;
                case 1: MenuScene.update(); break;
                case 2: MenuScene.dispose(); break;
            } break;
            case 1: switch (action) {
                case 0: PlayScene.start(); break;
                case 1: PlayScene.update(); break;
                case 2: PlayScene.stop(); break;
            } break;
            case 2: switch (action) {
                case 0: IntroScene.init(); break;
                case 1: IntroScene.update(); break;
                case 2: IntroScene.unload(); break;
            } break;
            case 3: switch (action) {
                case 0: MainScene.start(pendingArg); break;
                case 1: MainScene.update(); break;
                case 2: MainScene.stop(); break;
            } break;
        }
    }

    public static boolean update() {
        boolean result = true;
        // Returns false on a frame that switches scenes and true on a plain update. Example: from
        // state -2 with mode 2 pending, the leave call is skipped, IntroScene.init runs and false
        // is returned.
        if (initPending) {
            result = false;
            initPending = false;
            dispatch(state, 2);
            state = pendingMode;
            dispatch(state, 0);
        } else {
            dispatch(state, 1);
        }
        // This teardown repeats on every update while state stays -1, and it forces the result to
        // true.
        if (state == -1) {
            LocalizedAssets.release();
            LocalizedAssets.update();
            Joypad.disable();
            MainScene.unload();
            ParticlePool.endBatch();
            result = true;
        }
        return result;
    }
}
