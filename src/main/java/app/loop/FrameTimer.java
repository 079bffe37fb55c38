/*
 * Ends a frame in fixed order: audio update, present, a one-unit spacing check against the
 * previous frame's time, text flush, then FrameClock.update so step smoothing sees the new frame.
 */
package app.loop;

import android.os.SystemClock;

import app.audio.SoundManager;
import app.display.Renderer;
import app.render.TextRenderer;

public final class FrameTimer {

	private static long	lastTime	= 0L;

	public static void limitFrameRate() {
		SoundManager.updateAudio();
		Renderer.present();
		long current =  FrameClock.now();
		if ( ( current - lastTime ) < 1L ) {
			long remaining = 1L - ( current - lastTime );
			current = FrameClock.now();
			long sleepUntil = remaining + current;
			for ( ; ( current + 1L ) < sleepUntil; current = FrameClock.now() ) {
				SystemClock.sleep( 1L );
			}
		}
		lastTime = FrameClock.now();
		TextRenderer.flushFrame();
		FrameClock.update();
	}
}
