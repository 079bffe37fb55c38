/*
 * Supplies the millisecond clock and keeps a smoothed per-frame delay in 16.16 fixed point.
 * startSampling and stopSampling bracket an interval whose length is added to the accumulated
 * total. Each updateDelay call either closes an open sample or measures the time since the last
 * sample, clips it and averages it with the three stored delays.
 */
package app.core.timing;

import app.game.widget.ListContainer;
import app.loop4.Clock;

public final class FrameTimeTracker {
    
    private static long sampleStart;
    private static long accumulated;
    private static long lastSample;
    private static boolean sampling;
    
    private static int currentDelay;
    private static int olderDelay;
    private static int previousDelay;
    
    private static int minDelay;
    
    static {
        FrameTimeTracker.sampling = false;
        FrameTimeTracker.sampleStart = 0;
        FrameTimeTracker.lastSample = 0;
        FrameTimeTracker.accumulated = 0;
        // 16 << 16 = 1048576, which is 16 ms in 16.16; all three history slots start there, so the
        // first averages stay near 16 ms.
        FrameTimeTracker.minDelay = Math.max(1, 16) << 16;
        FrameTimeTracker.previousDelay = FrameTimeTracker.minDelay;
        FrameTimeTracker.olderDelay = FrameTimeTracker.minDelay;
        FrameTimeTracker.currentDelay = FrameTimeTracker.minDelay;
    }
    
    public static long currentTime(){
        return Clock.elapsedMillis();
    }
    
    public static void stopSampling() {
        FrameTimeTracker.lastSample = FrameTimeTracker.currentTime();
        FrameTimeTracker.accumulated += FrameTimeTracker.lastSample - FrameTimeTracker.sampleStart;
        FrameTimeTracker.sampling = false;
    }
    
    public static void startSampling() {
        FrameTimeTracker.sampleStart = FrameTimeTracker.currentTime();
        FrameTimeTracker.sampling = true;
    }
    
    // Smooths the frame delay (16.16 fixed point) over the last four frames.
    public static void updateDelay(){
        
        if(FrameTimeTracker.sampling){
            FrameTimeTracker.stopSampling();
        } else {

            long now = FrameTimeTracker.currentTime();

            if(!FrameTimeTracker.sampling) {
                long previousActive = FrameTimeTracker.lastSample - FrameTimeTracker.accumulated;
                // The accumulated terms cancel, leaving now - lastSample: with lastSample 1000 and
                // now 1020, the delay is 20 << 16.
                int delay = (((int)(now - FrameTimeTracker.accumulated - previousActive))) << 16;

                // 98304 is 1.5 << 16, so one frame can count for at most 1.5 times the current
                // delay, but never less than 16 ms: with a current delay of 16 ms, a 40 ms frame
                // is clipped to 24 ms.
                int limit = ListContainer.fixedMul(FrameTimeTracker.currentDelay, 98304);

                if(limit < FrameTimeTracker.minDelay)
                    limit = FrameTimeTracker.minDelay;

                if(delay > limit)
                    delay = limit;

                delay = FrameTimeTracker.currentDelay + delay + FrameTimeTracker.previousDelay + FrameTimeTracker.olderDelay;

                // 262144 is 4 << 16; dividing the sum of the four delays by it gives their mean.
                delay = ListContainer.fixedDiv(delay, 262144);

                // Shifts the history so the oldest delay drops out of the next average.
                FrameTimeTracker.olderDelay = FrameTimeTracker.previousDelay;
                FrameTimeTracker.previousDelay = FrameTimeTracker.currentDelay;
                FrameTimeTracker.currentDelay = delay;
            }

            // The next measurement starts from here; in the sampling branch, stopSampling sets
            // lastSample instead, and no delay is computed that frame.
            FrameTimeTracker.lastSample = now;
        }
    }
}
