/*
 * Ends one frame: refreshes localized assets and pending events, and sleeps in 1 ms steps when
 * less than a millisecond has passed since the previous frame. It then presents the canvas and
 * advances FrameTimer.
 */
package app.loop4;

import android.os.SystemClock;
import app.assets.LocalizedAssets;
import app.events.EventQueue;
import app.graphics.Canvas;

public final class FrameLimiter {
    private static long lastTime;

    public static void throttle() {
        LocalizedAssets.update();
        EventQueue.process();
        long now = FrameTimer.now();
        if (now - lastTime < 1L) {
            long remaining = 1L - (now - lastTime);
            long t = FrameTimer.now();
            long target = remaining + t;
            while (t + 1L < target) {
                SystemClock.sleep(1L);
                t = FrameTimer.now();
            }
        }
        // lastTime is taken after the wait, so the next frame measures its gap from this point.
        lastTime = FrameTimer.now();
        Canvas.present();
        FrameTimer.tick();
    }
}
