/*
 * Plays a staged sequence: a per-level timeline, then a shared result timeline, then a bonus
 * timeline while sound 8 is pending, and at state 3 it pushes screen 8 before returning control to
 * the engine. init parses the shared timelines once and must run before loadLevel, which rewinds
 * them; dispose releases them. update advances the current stage in fixed 20 ms steps.
 */
package app.game.scene;

import animation.Timeline;
import app.core.timing.EngineBootstrap;
import app.core.timing.FrameLimiter;
import app.core.timing.FrameTimeTracker;
import app.dialog.Screen;
import app.dialog.Stage;
import app.graphics.texture.Canvas;
import app.net.Network;
import app.sound.Flags;
import app.sound.KeyState;
import app.sound.MessagePool;
import app.sound.MusicPlayer;
import app.sound.SfxPlayer;
import app.sound.SocialManager;
import app.sound.Transition;
import app.view.Background;

public final class GameFlow {
	private static long lastFrameTime;
	private static long frameTime;
	private static long accumulator;
	/**
	 * 0 is the level timeline, 1 the result timeline, 2 the bonus timeline, and 3 ready to leave.
	 */
	private static int state;
	private static boolean exitRequested;
	private static Timeline levelTimeline;
	private static Timeline resultTimeline;
	private static Timeline bonusTimeline;
	private static boolean hasPendingAction;
	private static boolean leaving;
	/**
	 * Offsets passed to Timeline.parse and indexed by loadLevel, so valid levels are 0 to 7.
	 */
	private static short[] levelOffsets = new short[]{4451, 6905, 11686, -361, 13085, 29823, -18228, -23101};
	private static int[] backgroundParams = new int[]{2, 0, 0, 0xffff, 0xffff, 1, 0};

	public static void unload() {
		// fireForward unloads the textures that fireBackward loaded in loadLevel.
		levelTimeline.fireForward();
		levelTimeline = null;
		Background.setLayer(-1, null);
	}

	public static void loadLevel(int levelIndex) {
		Background.setLayer(0, backgroundParams);
		KeyState.clear();
		levelTimeline = Timeline.parse(levelOffsets[levelIndex]);
		levelTimeline.fireBackward();
		// The shared timelines are rewound rather than parsed again, so init must have run.
		resultTimeline.seek(0);
		bonusTimeline.seek(0);
		state = 0;
		lastFrameTime = FrameTimeTracker.currentTime();
		frameTime = accumulator = 0L;
		leaving = exitRequested = false;
		Transition.start(2, 1, 200, 0);
	}

	public static void onTouchDown(int x, int y, int pid) {
		if (pid <= 0 && !Transition.isActive()) {
			// Scale normalized touch coordinates to the 800x480 layout
			x = x * 800 >> 16;
			y = y * 480 >> 16;
			if (Screen.isTransitioning()) {
				Screen.onTouchDown(x, y);
			} else if (!exitRequested) {
				// beginExit acts only in state 3, so taps while the timelines play are ignored.
				beginExit();
			}

		}
	}

	public static void init() {
		resultTimeline = Timeline.parse((short) -32521);
		bonusTimeline = Timeline.parse((short) -20503);
		resultTimeline.fireBackward();
		bonusTimeline.fireBackward();
	}

	public static void onTouchMove(int x, int y, int pid) {
		if (pid <= 0 && !Transition.isActive()) {
			x = x * 800 >> 16;
			y = y * 480 >> 16;
			if (Screen.isTransitioning()) {
				Screen.onTouchUp(x, y);
			}

		}
	}

	public static void dispose() {
		resultTimeline.fireForward();
		bonusTimeline.fireForward();
		resultTimeline = null;
		bonusTimeline = null;
	}

	public static void onTouchUp(int x, int y, int pid) {
		if (pid <= 0 && !Transition.isActive()) {
			x = x * 800 >> 16;
			y = y * 480 >> 16;
			if (Screen.isTransitioning()) {
				Screen.onTouchMove(x, y);
			}

		}
	}

	public static void update() {
		long currentTime = FrameTimeTracker.currentTime();
		frameTime = currentTime - lastFrameTime;
		if (frameTime > 500L) {
			frameTime = 500L;
		}

		lastFrameTime = currentTime;

		for (accumulator += frameTime; accumulator >= 20L; accumulator -= 20L) {
			switch (state) {
				case 0:
					levelTimeline.advance(20);
					if (levelTimeline.isFinished()) {
						if (!exitRequested) {
							state = 1;
						} else {
							state = 3;
						}
					}
					break;
				case 1:
					resultTimeline.advance(20);
					if (resultTimeline.isFinished()) {
						// Flag 1 gates the bonus stage; without it the sequence goes straight to
						// state 3.
						if (Flags.isFlagSet(1)) {
							state = 2;
							SfxPlayer.findSound(8);
						} else {
							state = 3;
						}
					}
					break;
				case 2:
					bonusTimeline.advance(20);
					// The bonus stage lasts as long as Network reports sound 8 as pending.
					if (!Network.hasPending(8)) {
						state = 3;
					}
			}

			if (state == 3 && !leaving && !exitRequested) {
				beginExit();
			}

			// Once screen 8 closes, leaving guards this block so it runs once: it records the
			// choice, releases stage resources and starts the closing transition.
			if (exitRequested && !leaving && !Screen.isTransitioning()) {
				hasPendingAction = Screen.getPendingAction() != -1;
				leaving = true;
				Stage.releaseResources();
				if (hasPendingAction) {
					SocialManager.finish();
				}

				Transition.start(1, 2, 100, 0);
			}

			Stage.updateStage(20);
			MessagePool.tick(20);
			Transition.tick(20);
			Screen.update(20);
		}

		SocialManager.tick((int) frameTime);
		MusicPlayer.fadeOut((int) frameTime);
		Canvas.setColor(0);
		Canvas.clear();
		levelTimeline.draw(400, 240);
		// The result and bonus timelines are drawn at 800,480, above the level timeline drawn at
		// 400,240.
		switch (state) {
			case 0:
			default:
				break;
			case 1:
				resultTimeline.draw(800, 480);
				break;
			case 2:
				bonusTimeline.draw(800, 480);
		}

		Screen.render();
		Transition.draw();
		MessagePool.draw();
		// After the closing transition, a chosen action leads to engine state 0 and no action to
		// state 1.
		if (leaving && !Transition.isActive()) {
			if (hasPendingAction) {
				EngineBootstrap.setState(0, 0);
			} else {
				EngineBootstrap.setState(1, 0);
			}
		}

		FrameLimiter.limitFrameRate();
	}

	private static void beginExit() {
		if (!Screen.isTransitioning() && state == 3) {
			exitRequested = true;
			Stage.startStage();
			Stage.resetStage();
			Screen.push(8);
		}
	}
}
