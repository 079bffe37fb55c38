package app.game.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.dialog.Screen;
import app.graphics.texture.Texture;
import app.sound.Flags;
import app.sound.MusicPlayer;
import app.sound.SfxPlayer;
import host.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Each title entry opens its screen and back returns; the music and sound switches take effect
     * and are saved when the settings close; quit asks, then ends the game and the activity.
     */
    @Test
    public void menuEntriesSwitchesAndQuit() {
        GameHost h = GameHost.start();
        h.frames(60);
        h.tap(400, 240); // skips the splash
        h.frames(90);
        h.tap(400, 240); // slides the menu in
        h.frames(150);
        assertTrue(MusicPlayer.isPlaying());
        // help, rankings chooser, credits, settings: {x, y, screen type}
        for (int[] e : new int[][] {{135, 5, 4}, {129, 60, 5}, {130, 118, 9}, {143, 205, 1}}) {
            h.tap(e[0], e[1]);
            h.frames(60);
            assertEquals(e[2], Screen.getCurrentType());
            if (e[2] != 1) {
                h.tap(39, 441); // back
                h.frames(60);
                assertEquals(0, Screen.getCurrentType());
            }
        }
        h.tap(400, 118); // music off
        h.frames(10);
        h.tap(400, 172); // sound off
        h.frames(10);
        assertFalse(MusicPlayer.isPlaying());
        assertEquals(-1, SfxPlayer.findSound(0x17));
        h.tap(39, 441); // closing the settings saves them
        h.frames(60);
        Flags.flagsA = 3;
        assertTrue(Texture.loadCache());
        assertFalse(Flags.isFlagSet(1) || Flags.isFlagSet(2));
        h.tap(761, 39); // quit asks first; "yes" shuts the game down
        h.frames(60);
        h.tap(624, 348);
        for (int i = 0; i < 200 && h.state() != -1; i++) {
            h.frames(1);
        }
        h.frames(2); // no update runs after the exit
        assertEquals(-1, h.state());
        assertTrue(h.activity().isFinishing());
    }
}
