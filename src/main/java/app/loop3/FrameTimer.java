/*
 * Keeps a smoothed frame step in 16.16 fixed point, starting at 16 units. Each sample measures the
 * time since the last one, caps it, and averages it with the three previous steps. Pause and
 * resume add the paused time to accumulated and restart the measurement.
 */
package app.loop3;

import app.facebook.FixedPoint;

public final class FrameTimer {
	private static long lastSample;
	private static int sample3;
	private static int sample2;
	private static int sample1;
	private static int minStep;
	private static boolean paused;
	private static long pauseStart;
	private static long accumulated;

	static {
		pauseStart = 0L;
		paused = false;
		lastSample = 0L;
		accumulated = 0L;
		minStep = Math.max(1, 16) << 16;
		sample1 = minStep;
		sample2 = minStep;
		sample3 = minStep;
	}

	public static void sample() {
		// A sample taken while paused only resumes, so that frame's gap is not averaged.
		if (paused) {
			resume();
		} else {
			long time = ServicesLogout.time();

			if (!paused) {
				// raw and accumulated cancel out, so wall is time minus lastSample.
				long raw = lastSample - accumulated;
				long wall = time - accumulated - raw;
				int wall16 = (int) wall << 16;

				// clamp the new step, then smooth it with the last three samples
				int capped = FixedPoint.mul(sample3, 98304);
				if (capped < minStep) {
					capped = minStep;
				}

				wall16 = wall16 > capped ? capped : wall16;

				int average = FixedPoint.div(wall16 + sample3 + sample2 + sample1, 262144);

				sample1 = sample2;
				sample2 = sample3;

				sample3 = average;
			}

			lastSample = time;
		}
	}

	public static void pause() {
		pauseStart = ServicesLogout.time();
		paused = true;
	}

	public static void resume() {
		// lastSample restarts at resume, so the pause is not counted as a frame step.
		lastSample = ServicesLogout.time();
		long offset = lastSample;
		long start = pauseStart;
		long sum = offset - start;
		long prev = accumulated;
		accumulated = sum + prev;
		paused = false;
	}

	public static long now() {
		return ServicesLogout.time();
	}
}
