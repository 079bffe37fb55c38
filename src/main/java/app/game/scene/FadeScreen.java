/*
 * Runs a splash sequence: textures 330 and 331 fade in and each holds for 3000 ms, with the first
 * fading out before the second appears. After the second hold, or on an earlier touch or key
 * press, a transition starts and hands control to engine state 1. The fade logic runs in fixed 20
 * ms steps.
 */
package app.game.scene;

import app.core.timing.EngineBootstrap;
import app.core.timing.FrameLimiter;
import app.core.timing.FrameTimeTracker;
import app.graphics.texture.Canvas;
import app.graphics.texture.TextureManager;
import app.locale.Language;
import app.social.facebook.SubmitScoreTask;
import app.sound.Flags;
import app.sound.KeyState;
import app.sound.SfxPlayer;
import app.sound.SocialManager;
import app.sound.Transition;
import app.view.Background;
import app.view.KeyInput;

public final class FadeScreen {
	private static long lastFrameTime;
	private static long frameTime;
	private static long accumulator;
	private static long totalTime;
	private static int shownImage;
	private static int currentImage;
	private static int holdTime;
	private static int fade;
	private static boolean done;
	private static int[] backgroundParams = new int[]{3, 0, 0, 0xffff, 0xffff, 1, 0};

	public static void init() {
		SfxPlayer.disable();
		Language.setLanguage(Flags.flagsC);
		SfxPlayer.enable();
		Background.setLayer(0, backgroundParams);
		TextureManager.loadRange(330, 2);
		KeyState.clear();
		lastFrameTime = FrameTimeTracker.currentTime();
		frameTime = accumulator = 0L;
		done = false;
		Transition.start(1, 1, 100, 0);
		// Because shownImage (-1) differs from currentImage (0) at fade 0, the first step adopts
		// image 0 and starts its hold time.
		shownImage = -1;
		currentImage = 0;
		holdTime = 0;
		fade = 0;
	}

	public static void onTouchDown(int pid) {
		// Only the primary pointer (pid 0 or below) counts, and only while no transition runs and
		// the sequence is not already ending.
		if (pid <= 0 && !Transition.isActive() && !Transition.isActive() && !done) {
			done = true;
			Transition.start(2, 2, 100, 0);
		}

	}

	public static void dispose() {
		TextureManager.unloadRange(330, 2);
		Background.setLayer(-1, null);
	}

	public static void update() {
		long currentTime = FrameTimeTracker.currentTime();
		frameTime = currentTime - lastFrameTime;
		// Long stalls are capped at 500 ms, so at most 25 fixed steps run in one frame.
		if (frameTime > 500L) {
			frameTime = 500L;
		}

		lastFrameTime = currentTime;
		totalTime += frameTime;

		for (accumulator += frameTime; accumulator >= 20L; accumulator -= 20L) {
			// Fade out the shown image, switch to the next one, fade it in and hold it
			if (shownImage != currentImage) {
				if (fade > 0) {
					fade -= 3000;
					if (fade < 0) {
						fade = 0;
					}
				} else {
					shownImage = currentImage;
					holdTime = 3000;
				}
			} else if (fade < 65536) {
				// Each 20 ms step adds 3000 of 65536, so a full fade takes 22 steps, about 440 ms;
				// the hold counts down only once the fade is full.
				fade += 3000;
				if (fade > 65536) {
					fade = 65536;
				}
			} else {
				holdTime -= 20;
				if (holdTime <= 0) {
					if (currentImage + 1 < 2) {
						++currentImage;
					} else {
						done = true;
						Transition.start(2, 2, 100, 0);
					}
				}
			}

			Transition.tick(20);
		}

		SocialManager.tick((int) frameTime);
		Canvas.setColor(16777215);
		Canvas.clearScreen();
		if (fade != 0) {
			TextureManager.draw(shownImage + 330, 400, 240, 0, 255);
		}

		SubmitScoreTask.fillScreen(255 - fade * 255 >> 16 & 255);
		Transition.draw();
		if (KeyInput.isAnyPressed() && !Transition.isActive() && !done) {
			done = true;
			Transition.start(2, 2, 100, 0);
		}

		if (done && !Transition.isActive()) {
			EngineBootstrap.setState(1, 0);
		}

		FrameLimiter.limitFrameRate();
	}
}
