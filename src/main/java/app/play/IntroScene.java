/*
 * Plays a two-image splash sequence and then hands control to game mode 1. init resets the shared
 * static timers and state and starts the opening transition. update runs once per frame and
 * advances fixed 20 ms steps that fade each image in, hold it, fade it out and move to the next;
 * it then draws and checks for exit. A tap or requestSkip starts the closing transition early, and
 * once that transition stops running the scene requests mode 1. unload disables the sprite region
 * that init enabled.
 */
package app.play;

import app.display.Input;
import app.display.Screen;
import app.graphics.Canvas;
import app.graphics.SpriteRenderer;
import app.loop4.FrameLimiter;
import app.loop4.FrameTimer;
import app.loop4.GameLoop;
import app.network.social.ReportScoreAction;
import app.social.flow.BitFlags;
import app.social.flow.Joypad;
import app.social.flow.SocialFlow;
import app.social.flow.Transition;
import app.social.flow.Unlocks;
import app.util.Language;

public final class IntroScene {
	
	private static long lastTime;
	private static long frameDelta;
	private static long accumulator;
	private static long fadeTimer;
	
	private static int phase;
	private static int step;
	private static int countdown;
	/**
	 * Fade level in 16.16 fixed point, from 0 to 65536. At 3000 per 20 ms step, a full fade takes
	 * 22 steps, about 440 ms.
	 */
	private static int alpha;
	
	private static boolean skipRequested;
	
	private static int[] transitionParams = {
		3, 0, 0, 65535, 65535, 1, 0
	};
	
	public static void init() {
		Joypad.disable();
		Language.setLanguage(BitFlags.tempFlags);
		Joypad.enable();
		Screen.setTransition(0, transitionParams);
		SpriteRenderer.enableRegion(330, 2);
		Unlocks.clear();
		
		IntroScene.lastTime = FrameTimer.now();
		IntroScene.frameDelta = 0L;
		IntroScene.accumulator = 0L;
		IntroScene.skipRequested = false;
		
		/* start fade in */
		Transition.startTransition(1, 1, 100, 0);
		
		// Phase -1 differs from step 0 while alpha is already 0, so the first step adopts image 0
		// at once and starts its hold countdown.
		IntroScene.phase = -1;
		IntroScene.step = 0;
		IntroScene.countdown = 0;
		IntroScene.alpha = 0;
	}
	
	public static void requestSkip(int index) {
		if (index > 0 || Transition.isRunning() || Transition.isRunning() || skipRequested) {
			return;
		}
		skipRequested = true;
		Transition.startTransition(2, 2, 100, 0);
	}
	
	public static void unload() {
		SpriteRenderer.disableRegion(330, 2);
		Screen.setTransition(-1, (int[])null);
	}
	
	public static void update() {
		long current = FrameTimer.now();
		IntroScene.frameDelta = (current - IntroScene.lastTime);
		// Clamping to 500 ms limits the catch-up loop after a stall to 25 steps.
		if (IntroScene.frameDelta > 500L) {
			IntroScene.frameDelta = 500L;
		}
		IntroScene.lastTime = current;
		IntroScene.accumulator += IntroScene.frameDelta;
		IntroScene.fadeTimer += IntroScene.frameDelta;
		
		while (IntroScene.accumulator >= 20L) {
			// A pending image change first fades the current image out. Phase takes the new step
			// only at alpha 0, so images never switch while visible.
			if (IntroScene.phase != IntroScene.step) {
				if (IntroScene.alpha > 0) {
					IntroScene.alpha -= 3000;
					if (IntroScene.alpha < 0) {
						IntroScene.alpha = 0;
					}
				} else {
					IntroScene.phase = IntroScene.step;
					// Hold time in ms, reduced by 20 per step once the image is fully faded in,
					// which gives 150 steps.
					IntroScene.countdown = 3000;
				}
			} else if (IntroScene.alpha < 65536) {
				IntroScene.alpha += 3000;
				if (IntroScene.alpha > 65536) {
					IntroScene.alpha = 65536;
				}
			} else {
				IntroScene.countdown -= 20;
				if (IntroScene.countdown <= 0) {
					// Only steps 0 and 1 exist, matching sprites 330 and 331 enabled in init.
					// After the second hold ends, the closing transition starts instead of a third
					// image.
					if (IntroScene.step + 1 < 2) {
						IntroScene.step++;
					} else {
						IntroScene.skipRequested = true;
						Transition.startTransition(2, 2, 100, 0);
					}
				}
			}
			Transition.tick(20);
			IntroScene.accumulator -= 20L;
		}
		
		/* synchronize internal timers */
		SocialFlow.tick((int)IntroScene.frameDelta);
		
		Canvas.clearColor(16777215);
		Canvas.setClipRange(0, 1280);
		if (IntroScene.alpha != 0) {
			// The sprite id is 330 plus the image index now shown.
			SpriteRenderer.drawOverlay(IntroScene.phase + 330, 640, 376, 0, 255);
		}
		ReportScoreAction.drawFullScreen((255 - (255 * IntroScene.alpha) >> 16) & 255);
		Transition.draw();
		
		// A tap while no transition runs and no exit is pending starts the same closing transition
		// as requestSkip.
		if (Input.isTapped() && !Transition.isRunning() && !IntroScene.skipRequested) {
			skipRequested = true;
			Transition.startTransition(2, 2, 100, 0);
		}
		
		/* exit scene once complete */
		if (IntroScene.skipRequested && !Transition.isRunning()) {
			GameLoop.requestMode(1, 0);
		}
		
		FrameLimiter.throttle();
	}

}
