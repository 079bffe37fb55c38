/*
 * Works out a smoothed frame step in 16.16 fixed point from the time between tick calls. pause and
 * resume keep the paused span out of that time.
 */
package app.loop2;

import app.game.widget.ListContainer;

public final class FrameTimer {
    private static boolean paused = false;
    private static long pausedAt = 0L;
    private static long lastTick = 0L;
    private static long elapsedTotal = 0L;
    /**
     * This is 16 in 16.16 fixed point. It seeds all three remembered steps and is the lowest cap
     * on a single delta.
     */
    private static int initialStep = Math.max(1, 16) << 16;
    private static int olderStep = FrameTimer.initialStep;
    private static int oldStep = FrameTimer.initialStep;
    private static int lastStep = FrameTimer.initialStep;

    public static void tick() {
        if (paused) {
            resume();
            return;
        }
        long now = Clock.read();
        if (!paused) {
            // elapsedTotal cancels out, so this equals now minus lastTick.
            long elapsed = now - elapsedTotal - (lastTick - elapsedTotal);
            int delta = (int)elapsed << 16;
            int clampedLow = ListContainer.clampLow(lastStep, 6 << 14);
            if (clampedLow < FrameTimer.initialStep) clampedLow = FrameTimer.initialStep;
            if (delta > clampedLow) delta = clampedLow;
            // The new step sums the three previous steps and the capped delta. With every step and
            // the delta at 16 << 16, the sum is 64 << 16 before clampHigh.
            int accumulated = lastStep + FrameTimer.olderStep + oldStep + delta;
            int newStep = ListContainer.clampHigh(accumulated, 16 << 14);
            oldStep = FrameTimer.olderStep;
            FrameTimer.olderStep = lastStep;
            lastStep = newStep;
        }
        lastTick = now;
    }

    public static void pause() {
        pausedAt = Clock.read();
        paused = true;
    }

    /**
     * Resetting lastTick to the resume time keeps the paused span out of the next delta. When
     * paused, tick calls this instead of measuring.
     */
    public static void resume() {
        lastTick = Clock.read();
        elapsedTotal += lastTick - pausedAt;
        paused = false;
    }

    public static long now() {
        return Clock.read();
    }
}
