package app.game.level;

import app.display.DisplayEngine;
import app.display.KeyState;
import app.facebook.ui.LevelState;
import app.graphics.FontTable;
import app.graphics.Graphics;
import app.loop3.FrameLimiter;
import app.loop3.FrameTimer;
import app.loop3.MainLoop;
import app.sound3.Achievements;
import app.sound3.BitFlags;
import app.sound3.FadeEffect;
import app.sound3.SfxPlayer;
import app.sound3.SocialFlow;
import app.tables.Language;

public final class SplashScene {
	private static boolean done;
	private static long lastTime, frameDelta, accumulator, elapsed;
	private static int state, stage, countdown, fadeLevel;
	/** Display configuration applied while the scene is active. */
	private static int[] displayConfig = new int[] { 3, 0, 0, 65535, 65535, 1, 0 };

	/** Reloads the sound effects for the current language, loads the logo images and fades in. */
	public static void create() {
		SfxPlayer.unload();
		Language.setLanguage(BitFlags.languageIndex);
		SfxPlayer.load();
		DisplayEngine.configure(0, displayConfig);
		FontTable.loadImages(330, 2);
		Achievements.clear();
		lastTime = FrameTimer.now();
		frameDelta = 0;
		accumulator = 0;
		done = false;
		FadeEffect.start(1, 1, 100, 0);
		// state starts at -1, so the first step takes the switch branch with fadeLevel 0 and sets
		// up logo 0 with a 3000 ms hold.
		state = -1;
		stage = 0;
		countdown = 0;
		fadeLevel = 0;
	}

	/** Starts the exit fade on a touch-down. */
	public static void skipIntro(int id) {
		if (id > 0 || FadeEffect.isActive() || FadeEffect.isActive() || done) {
			return;
		}
		done = true;
		FadeEffect.start(2, 2, 100, 0);
	}

	/** Frees the logo images and resets the display configuration. */
	public static void destroy() {
		FontTable.unloadImages(330, 2);
		DisplayEngine.configure(-1, null);
	}

	/** Fades each logo in, holds it, fades it out, then fades out the scene and moves on to the next state. */
	public static void updateAndDraw() {
		long time = FrameTimer.now();
		frameDelta = time - lastTime;
		if (frameDelta > 500) {
			frameDelta = 500;
		}
		lastTime = time;
		accumulator += frameDelta;
		elapsed += frameDelta;
		while (accumulator >= 20) {
			if (state != stage) {
				if (fadeLevel > 0) {
					fadeLevel -= 3000;
					if (fadeLevel < 0) {
						fadeLevel = 0;
					}
				} else {
					state = stage;
					countdown = 3000;
				}
			} else {
				// fadeLevel runs from 0 to 65536 in steps of 3000 per 20 ms, so a fade in or out
				// takes 22 steps, about 440 ms.
				if (fadeLevel < 65536) {
					fadeLevel += 3000;
					if (fadeLevel > 65536) {
						fadeLevel = 65536;
					}
				} else {
					countdown -= 20;
					if (countdown <= 0) {
						// There are two logos, images 330 and 331, matching the two images loaded
						// in create.
						if (stage + 1 < 2) {
							stage++;
						} else {
							done = true;
							FadeEffect.start(2, 2, 100, 0);
						}
					}
				}
			}
			FadeEffect.tick(20);
			accumulator -= 20;
		}
		SocialFlow.update((int) frameDelta);
		Graphics.setColor(16777215);
		Graphics.fillBar(0, 960);
		if (fadeLevel != 0) {
			// state is the logo index. It lags stage until the previous logo has faded out.
			FontTable.drawImage(state + 330, 480, 270, 0, 255);
		}
		LevelState.scaleToFit(((255 - fadeLevel * 255) >> 16) & 0xFF);
		FadeEffect.draw();
		if (KeyState.wasPressed()) {
			if (!FadeEffect.isActive() && !done) {
				done = true;
				FadeEffect.start(2, 2, 100, 0);
			}
		}
		// The scene leaves once the exit fade started by the timeout, a tap or a key press has
		// ended.
		if (done && !FadeEffect.isActive()) {
			MainLoop.setState(1, 0);
		}
		FrameLimiter.limitFrameRate();
	}
}
