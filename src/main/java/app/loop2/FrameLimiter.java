/*
 * Ends each frame: it stops Effects, polls input, waits if the clock has not moved on from the
 * previous frame, then presents the screen and advances FrameTimer.
 */
package app.loop2;

import android.os.SystemClock;
import app.game.engine.core.graphics.Screen;
import app.game.engine.core.input.InputPoller;
import app.game.engine.core.media.Effects;

public final class FrameLimiter {
    private static long lastFrameTime;

    public static void limitFrameRate() {
        Effects.stop();
        InputPoller.poll();
        long now = FrameTimer.now();
        // Spin-wait until at least 1ms has elapsed since last frame
        if (now - lastFrameTime < 1L) {
            long deficit = 1L - (now - lastFrameTime);
            long spinStart = FrameTimer.now();
            long deadline = deficit + spinStart;
            for (long t = spinStart; t + 1L < deadline; t = FrameTimer.now()) {
                SystemClock.sleep(1L);
            }
        }
        // Stamped before present, so the next frame's wait is measured from this point rather than
        // from after drawing.
        lastFrameTime = FrameTimer.now();
        Screen.present();
        FrameTimer.tick();
    }
}
