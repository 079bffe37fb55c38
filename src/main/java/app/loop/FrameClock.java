package app.loop;

import app.social.facebook2.LeaderboardRangeTask;

/**
 * Smoothed frame step accounting with pause handling.
 */
public final class FrameClock {

	private static boolean	paused			= false;

	/**
	 * Time stamp of {@link FrameClock#pause()} call
	 */
	private static long		pauseTimestamp	= 0L;

	private static long		lastFrameTime	= 0L;
	private static long		totalPauseTime	= 0L;
	/** Lower bound of the step clamp, 16 in 16.16 fixed point. */
	private static int		DT_NORM			= ( 1 + 15 ) * 65536;

	private static int		stepDt3			= DT_NORM;
	private static int		stepDt2			= DT_NORM;
	private static int		stepDt4			= DT_NORM;

	/**
	 * The first update after a pause only resumes, so the paused interval never becomes a step.
	 */
	public static void update() {
		if ( paused ) {
			resume();
		}
		else {
			long now = Clock.current();
			if ( !paused ) {
				long lastFrame = lastFrameTime - totalPauseTime;
				// Equals now - lastFrameTime in 16.16; e.g. 20 units gives 1310720. The int cast
				// happens before the shift.
				int rawFrameTicks = (int) ( now - totalPauseTime - lastFrame ) << 16;
				// 98304 is 1.5 in 16.16. A step is capped at 1.5 times the last smoothed step, but
				// the cap never drops below 16.
				int maxFrameTicks = LeaderboardRangeTask.multiplyFixed( stepDt4, 98304 );
				if ( maxFrameTicks < DT_NORM ) {
					maxFrameTicks = DT_NORM;
				}
				if ( rawFrameTicks > maxFrameTicks ) {
					rawFrameTicks = maxFrameTicks;
				}
				// Average of the clamped step and the last three steps
				int sumDt = rawFrameTicks + stepDt4 + stepDt3 + stepDt2;
				final int DT_FRAMES = ( 1 + 3 ) * 65536;
				stepDt2 = stepDt3;
				stepDt3 = stepDt4;
				// Dividing by 4.0 gives the mean; e.g. 16, 16, 16 and a clamped 24 give 18.
				stepDt4 = LeaderboardRangeTask.divideFixed( sumDt, DT_FRAMES );
			}
			lastFrameTime = now;
		}
	}

	public static void pause() {
		pauseTimestamp = Clock.current();
		paused = true;
	}

	public static void resume() {
		lastFrameTime = Clock.current();
		// Accumulates paused time.
		totalPauseTime += lastFrameTime - pauseTimestamp;
		paused = false;
	}

	/**
	 * Returns the current clock time.
	 */
	public static long now() {
		return Clock.current();
	}
}
