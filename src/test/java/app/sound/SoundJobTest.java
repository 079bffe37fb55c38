package app.sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import app.net.Network;
import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class SoundJobTest {
    @Test
    public void musicFollowsTheActivityAndEffectsPlayOnTheirEvents() {
        GameHost h = GameHost.start();
        h.frames(60);
        h.tap(400, 240);
        h.frames(90);
        // The title starts its music; the activity's pause stops it and its resume restarts it.
        assertTrue(MusicPlayer.isPlaying());
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        in.callActivityOnPause(h.activity());
        assertFalse(MusicPlayer.isPlaying());
        in.callActivityOnResume(h.activity());
        assertTrue(MusicPlayer.isPlaying());
        // The play button clicks (27) and starts (11); the closing timeline's command plays 30.
        h.tap(400, 240);
        h.frames(150);
        h.tap(431, 169);
        h.frames(10);
        assertTrue(Network.hasPending(27) && Network.hasPending(11));
        h.frames(20);
        assertTrue(Network.hasPending(30));
    }
}
