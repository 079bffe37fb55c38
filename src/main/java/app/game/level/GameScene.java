package app.game.level;

import app.display.DisplayEngine;
import app.graphics.Graphics;
import app.loop3.FrameLimiter;
import app.loop3.FrameTimer;
import app.loop3.MainLoop;
import app.scene3.GameScreen;
import app.scene3.LevelScene;
import app.sound2.SoundEngine;
import app.sound3.Achievements;
import app.sound3.BannerPool;
import app.sound3.BitFlags;
import app.sound3.FadeEffect;
import app.sound3.MusicPlayer;
import app.sound3.SfxPlayer;
import app.sound3.SocialFlow;
import scene.timeline.Timeline;

public final class GameScene {
	private static int phase;
	private static long lastTime, frameDelta, accumulator;
	private static boolean finished, exiting, nextAvailable;
	/**
	 * Indexed by the index passed to load, which must be 0-7.
	 */
	private static short[] timelineIds = new short[] { 4451, 6905, 11686, -361, 13085, 29823, -18228, -23101 };
	/** Display configuration applied while the scene is active. */
	private static int[] displayConfig = new int[] { 2, 0, 0, 65535, 65535, 1, 0 };
	private static Timeline introTimeline, titleTimeline, outroTimeline;

	/** Releases the intro track's images, drops the track and resets the display configuration. */
	public static void destroy() {
		// introTimeline is null afterwards, and updateAndDraw draws it unconditionally. So
		// updateAndDraw must not run between destroy and the next load.
		introTimeline.runStartEvents();
		introTimeline = null;
		DisplayEngine.configure(-1, null);
	}

	/** Configures the display, loads the track for {@code index}, rewinds the title and outro tracks and fades in. */
	public static void load(int index) {
		DisplayEngine.configure(0, displayConfig);
		Achievements.clear();
		// titleTimeline and outroTimeline are reset below, so createTitle must have run before
		// load.
		introTimeline = Timeline.create(timelineIds[index]);
		introTimeline.runEndEvents();
		titleTimeline.reset(0);
		outroTimeline.reset(0);
		phase = 0;
		lastTime = FrameTimer.now();
		frameDelta = 0;
		accumulator = 0;
		exiting = false;
		finished = false;
		FadeEffect.start(2, 1, 200, 0);
	}

	/** Routes a touch-down to the pushed level overlay, otherwise tries to begin the exit. */
	public static void handlePress(int id, int x, int y) {
		if (id <= 0 && !FadeEffect.isActive()) {
			// Touch coordinates arrive as 0..65535 and are scaled to 960x540, so x 32768 gives
			// 480.
			x = (x * 960) >> 16;
			y = (y * 540) >> 16;
			if (LevelScene.isPushed()) {
				LevelScene.handleTouch(x, y);
			} else if (!finished) {
				// beginExit acts only in phase 3, so taps during the intro, title and outro do
				// nothing.
				beginExit();
			}
		}
	}

	/** Loads the title and outro tracks and acquires their images. */
	public static void createTitle() {
		titleTimeline = Timeline.create((short) -32521);
		outroTimeline = Timeline.create((short) -20503);
		titleTimeline.runEndEvents();
		outroTimeline.runEndEvents();
	}

	/** Forwards touch-up to the pushed level overlay. */
	public static void handleRelease(int id, int x, int y) {
		if (id <= 0 && !FadeEffect.isActive()) {
			x = (x * 960) >> 16;
			y = (y * 540) >> 16;
			if (LevelScene.isPushed()) {
				LevelScene.isTouchHeld(x, y);
			}
		}
	}

	/** Releases the images of the title and outro tracks and drops both tracks. */
	public static void destroyTitle() {
		titleTimeline.runStartEvents();
		outroTimeline.runStartEvents();
		titleTimeline = null;
		outroTimeline = null;
	}

	/** Forwards a touch move to the pushed level overlay. */
	public static void handleMove(int id, int x, int y) {
		if (id <= 0 && !FadeEffect.isActive()) {
			x = (x * 960) >> 16;
			y = (y * 540) >> 16;
			if (LevelScene.isPushed()) {
				LevelScene.isTouchReleased(x, y);
			}
		}
	}

	/**
	 * Advances the intro, title and outro phases in fixed 20 ms steps, opens the result overlay at the end, draws the
	 * scene and leaves to the next state once the exit fade has finished.
	 */
	public static void updateAndDraw() {
		long time = FrameTimer.now();
		int delta;
		frameDelta = time - lastTime;
		// Capping the gap at 500 ms limits catch-up after a stall to 25 fixed steps.
		if (frameDelta > 500) {
			frameDelta = 500;
		}
		lastTime = time;
		accumulator += frameDelta;
		while (accumulator >= 20) {
			delta = 20;
			switch (phase) {
			case 0:
				introTimeline.advance(delta);
				// Phases are 0 intro, 1 title, 2 outro while sound 8 plays, 3 exit. If the scene
				// has already finished, the title is skipped.
				if (introTimeline.isFinished()) {
					if (finished) {
						phase = 3;
					} else {
						phase = 1;
					}
				}
				break;
			case 1:
				titleTimeline.advance(delta);
				if (titleTimeline.isFinished()) {
					// Flag 1 also gates sound playback in Timeline. Without it, the outro phase,
					// which waits on sound 8, is skipped.
					if (BitFlags.isFlagSet(1)) {
						phase = 2;
						SfxPlayer.lookupSound(8);
					} else {
						phase = 3;
					}
				}
				break;
			case 2:
				outroTimeline.advance(delta);
				if (!SoundEngine.isSoundPlaying(8)) {
					phase = 3;
				}
				break;
			}
			if (phase == 3 && !exiting && !finished) {
				beginExit();
			}
			if (finished && !exiting && !LevelScene.isPushed()) {
				nextAvailable = LevelScene.getResult() != -1;
				exiting = true;
				GameScreen.clear();
				if (nextAvailable) {
					SocialFlow.confirmShown();
				}
				FadeEffect.start(1, 2, 100, 0);
			}
			GameScreen.tick(delta);
			BannerPool.tick(delta);
			FadeEffect.tick(delta);
			LevelScene.update(delta);
			accumulator -= 20;
		}
		SocialFlow.update((int) frameDelta);
		MusicPlayer.update((int) frameDelta);
		Graphics.setColor(0);
		Graphics.clear();
		// The intro is drawn centred on the 960x540 screen, while the title and outro get 960,540
		// as their origin.
		introTimeline.draw(480, 270);
		switch (phase) {
		case 1:
			titleTimeline.draw(960, 540);
			break;
		case 2:
			outroTimeline.draw(960, 540);
			break;
		}
		LevelScene.draw();
		FadeEffect.draw();
		BannerPool.draw();
		if (exiting && !FadeEffect.isActive()) {
			if (nextAvailable) {
				MainLoop.setState(0, 0);
			} else {
				MainLoop.setState(1, 0);
			}
		}
		FrameLimiter.limitFrameRate();
	}

	/** In the final phase, marks the scene finished and pushes the result overlay. */
	private static void beginExit() {
		if (!LevelScene.isPushed() && phase == 3) {
			finished = true;
			GameScreen.init();
			GameScreen.reset();
			LevelScene.pushLevel(8);
		}
	}
}
