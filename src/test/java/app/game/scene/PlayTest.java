package app.game.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.dialog.Screen;
import app.dialog.Stage;
import app.game.GameState;
import host.GameHost;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * From the title into a run (state 0): the buttons move the player to a lane and jump, spawns
     * come on and count, one ends the run, and the result (state 3) shows the score and leaves for
     * the title.
     */
    @Test
    public void runFromTitleEndsInResultAndLeavesForTitle() throws Exception {
        GameHost h = GameHost.start();
        h.frames(60);
        h.tap(400, 240); // skips the splash
        h.frames(90);
        h.tap(400, 240); // slides the title's menu in
        h.frames(150);
        h.tap(431, 169); // its start button
        for (int i = 0; i < 300 && h.state() != 0; i++) {
            h.frames(1);
        }
        assertEquals(0, h.state());
        h.frames(60); // the opening fade ignores taps
        Field f = LevelScreen.class.getDeclaredField("game");
        f.setAccessible(true);
        GameState game = (GameState) f.get(null);
        app.game.GameFlow player = game.getBoard();
        assertEquals(1, player.getSelectedChoice());
        h.tap(55, 425); // the left button
        assertEquals(0, player.getSelectedChoice());
        h.frames(30);
        h.tap(745, 322); // the jump button, above the right one
        assertFalse(player.isScrollDone());
        int score = game.getScore();
        h.frames(60);
        assertTrue(game.getScore() > score); // each spawn that comes on adds 50
        // Only a spawn the player meets ends the run.
        for (int i = 0; i < 3000 && h.state() == 0; i++) {
            h.frames(1);
        }
        assertTrue(player.isFinished());
        assertEquals(3, h.state());
        for (int i = 0; i < 600 && Screen.getCurrentType() != 8; i++) {
            h.frames(1);
        }
        assertEquals(game.getScore(), Stage.getScore());
        h.frames(250); // the result reveals its lines
        h.tap(667, 378); // its bottom-right button leaves for the title
        for (int i = 0; i < 200 && h.state() == 3; i++) {
            h.frames(1);
        }
        assertEquals(1, h.state());
    }
}
