package app.core.timing;

import android.os.SystemClock;
import app.graphics.texture.Canvas;
import app.view.KeyInput;
import app.net.Network;

public final class FrameLimiter {

    private static long lastFrameTime;

    public static void limitFrameRate() {
        // Network and key input are polled first so each frame sees fresh input.
        Network.poll();
        KeyInput.update();
        long now = FrameTimeTracker.currentTime();

        if(now - lastFrameTime < 1) {
            long remaining = 1 - (now - lastFrameTime);
            long time = FrameTimeTracker.currentTime();
            long deadline = remaining + time;
            for (; time + 1 < deadline; time = FrameTimeTracker.currentTime()) {
                SystemClock.sleep(1);
            }
        }

        // Taken before flush, so time spent flushing counts toward the next interval.
        lastFrameTime = FrameTimeTracker.currentTime();
        Canvas.flush();
        // Runs after flush so the smoothed delay includes it.
        FrameTimeTracker.updateDelay();
    }
}
