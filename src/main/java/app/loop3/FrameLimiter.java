/*
 * Ends a frame: refreshes sound, polls input, sleeps in 1 ms steps if the previous frame ended
 * less than one time unit ago, then flushes graphics and takes a FrameTimer sample.
 */
package app.loop3;

import android.os.SystemClock;
import app.graphics.Graphics;

public final class FrameLimiter {
	private static long lastFrameTime;

	public static void limitFrameRate() {
		app.sound2.SoundEngine.refresh();
		app.input.FrameInput.poll();

		long now = app.loop3.FrameTimer.now();
		if (now - lastFrameTime < 1L) {
			long remaining = 1L - (now - lastFrameTime);
			long current = app.loop3.FrameTimer.now();
			long deadline = remaining + current;
			while (current + 1L < deadline) {
				SystemClock.sleep(1L);
				current = app.loop3.FrameTimer.now();
			}
		}

		// Stamped after any sleep, so the next gap is measured from here.
		lastFrameTime = app.loop3.FrameTimer.now();
		Graphics.flush();
		app.loop3.FrameTimer.sample();
	}
}
