package game.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import host.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    /** The game leaves the back key to the system, so back in a level finishes the activity. */
    @Test
    public void backInLevelFinishesActivity() {
        GameHost h = GameHost.start();
        h.frames(60);
        h.tap(400, 240); // skips the splash
        h.frames(90);
        h.tap(400, 240); // slides the menu in
        h.frames(150);
        h.tap(431, 169); // play
        for (int i = 0; i < 300 && h.state() != 0; i++) {
            h.frames(1);
        }
        assertEquals(0, h.state());
        assertTrue(h.surface().hasFocus());
        h.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        h.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(h.activity().isFinishing());
    }
}
