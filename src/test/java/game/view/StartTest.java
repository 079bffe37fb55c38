package game.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import host.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The activity shows the game surface, which starts on the splash and leaves it for the title on a tap. */
    @Test
    public void tapLeavesSplashForTitle() {
        GameHost h = GameHost.start();
        assertTrue(((ViewGroup) h.activity().findViewById(android.R.id.content)).getChildAt(0) instanceof GameSurface);
        h.frames(60); // the splash's opening transition (about 0.7 s) ignores taps
        assertEquals(2, h.state());
        h.tap(400, 240);
        // Well before the splash would end by itself (two images of 3 s each).
        for (int i = 0; i < 100 && h.state() != 1; i++) {
            h.frames(1);
        }
        assertEquals(1, h.state());
    }
}
