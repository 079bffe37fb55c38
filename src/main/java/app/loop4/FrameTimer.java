/*
 * Tracks frame times in milliseconds from Clock and keeps a smoothed frame step in 16.16 fixed
 * point. start and stop bracket a span whose length is added to totalTime. When no span is open,
 * tick folds the time since the previous sample into the three stored steps; when one is open,
 * tick closes it instead.
 */
package app.loop4;

import app.network.social.SyncLeaderboardsAction;

public final class FrameTimer {
    private static boolean timerRunning = false;
    private static long startTime = 0;
    private static long lastSample = 0;
    private static long totalTime = 0;
    /**
     * 16 ms in 16.16 (1048576); it is the starting value of every stored step and the floor of the
     * cap below.
     */
    private static int minStep = (Math.max(1, 16) << 16);
    private static int prevSample = minStep;
    private static int olderSample = minStep;
    private static int recentSample = minStep;

    public static void tick() {
        if (timerRunning) {
            stop();
        } else {
            int multiplied;
            long now = Clock.elapsedMillis();
            if (!timerRunning) {
                long elapsed = lastSample - totalTime;
                // 16.16 fixed point: cap the new delta at 1.5x the last step, then average it with the last three steps
                int delta = ((int) (now - totalTime - elapsed)) << 16;
                // 98304 is 1.5 and 262144 is 4.0 in 16.16. Example: with recentSample at 16 ms, a
                // 40 ms gap is capped to 24 ms, and next becomes (16+24+16+16)/4 = 18 ms.
                int limit = SyncLeaderboardsAction.multiplyFixed(recentSample, 98304);
                if (limit < minStep) limit = minStep;
                multiplied = delta > limit ? limit : delta;
                int next = SyncLeaderboardsAction.divideFixed(recentSample + multiplied + prevSample + olderSample, 262144);
                olderSample = prevSample;
                prevSample = recentSample;
                recentSample = next;
            }
            lastSample = now;
        }
    }

    public static void start() {
        startTime = Clock.elapsedMillis();
        timerRunning = true;
    }

    public static void stop() {
        lastSample = Clock.elapsedMillis();
        totalTime += lastSample - startTime;
        timerRunning = false;
    }

    public static long now() {
        return Clock.elapsedMillis();
    }
}
