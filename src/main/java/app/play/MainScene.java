/*
 * Runs a level's animated sequence, then an interactive stage and a result step, and leaves to
 * game mode 0 or 1. load must run before start, because start rewinds the menu and outro timelines
 * that load creates; unload frees them. start loads the level's intro timeline, which stop
 * releases. update advances fixed 20 ms steps through a stage value: 0 plays the intro, 1 the menu
 * timeline, 2 the outro, and 3 waits to end. maybeEnd then opens the result screen and activates
 * the stage manager, and the stage manager's result picks the next mode after the closing
 * transition.
 */
package app.play;

import app.display.Screen;
import app.graphics.Canvas;
import app.loop4.FrameLimiter;
import app.loop4.FrameTimer;
import app.loop4.GameLoop;
import app.social.flow.BannerQueue;
import app.social.flow.BitFlags;
import app.social.flow.Joypad;
import app.social.flow.MusicPlayer;
import app.social.flow.SocialFlow;
import app.social.flow.Transition;
import app.social.flow.Unlocks;
import app.storage.Saves;
import app.timeline.Timeline;
import game.stage.ResultScreen;
import game.stage.StageManager;

public final class MainScene {
	
	private static long lastTime;
	private static long frameDelta;
	private static long accumulator;
	
	/**
	 * Animation stage: 0 intro, 1 menu timeline, 2 outro, 3 done playing.
	 */
	private static int stage;
	/**
	 * Set by maybeEnd once the result stage opens. From then on, stage 0 jumps straight to 3, and
	 * presses no longer call maybeEnd.
	 */
	private static boolean paused;
	
	private static Timeline introTimeline;
	private static Timeline menuTimeline;
	private static Timeline outroTimeline;
	
	/**
	 * Set once the stage manager has closed after maybeEnd opened it. It keeps the result handling
	 * to a single run and triggers the exit after the transition.
	 */
	private static boolean finished;
	private static boolean won;
	
	private static short[] levelIds = {
		4451, 6905, 11686, -361, 13085, 29823, -18228, -23101
	};
	
	private static int[] transitionParams = {
		2, 0, 0, 65535, 65535, 1, 0
	};
	
	public static void stop() {
		/* stop game */
		introTimeline.dispatchForward();
		introTimeline = null;
		Screen.setTransition(-1, (int[])null);
	}

	/**
	 * level indexes levelIds, so it must be 0 to 7. load must have run first, or the menu and
	 * outro seeks fail on null.
	 */
	public static void start(int level) {
		Screen.setTransition(0, transitionParams);
		Unlocks.clear();
		
		/* initialize game */
		introTimeline = Timeline.load(levelIds[level]);
		// Passes each layer value named by the new timeline's instant records to
		// SpriteRenderer.disableLayer; stop later makes the matching dispatchForward call.
		introTimeline.dispatchReverse();
		menuTimeline.seek(0);
		outroTimeline.seek(0);
		
		stage = 0;
		lastTime = FrameTimer.now();
		frameDelta = 0L;
		accumulator = 0L;
		finished = false;
		paused = false;
		
		/* start fade in */
		Transition.startTransition(2, 1, 200, 0);
	}
	
	public static void onPress(int x, int y, int index) {
		if (index > 0 || Transition.isRunning()) {
			return;
		}
		/* transform coordinates */
		x = (x * 1280 >> 16);
		// Both axes arrive as 16.16 fractions of the screen, so an x of 32768 becomes 640, the
		// center of 1280.
		y = (y * 752 >> 16);
		
		if (StageManager.isActive()) {
			StageManager.onPress(x, y);
		} else if (!MainScene.paused) {
			// maybeEnd acts only in stage 3, so a press then opens the result stage and earlier
			// presses do nothing.
			maybeEnd();
		}
	}

	public static void load() {
		MainScene.menuTimeline = Timeline.load((short)-32521);
		MainScene.outroTimeline = Timeline.load((short)-20503);
		
		MainScene.menuTimeline.dispatchReverse();
		MainScene.outroTimeline.dispatchReverse();
	}

	public static void onDrag(int x, int y, int index) {
		if (index > 0 || Transition.isRunning()) {
			return;
		}
		/* transform coordinates */
		x = (x * 1280 >> 16);
		y = (y * 752 >> 16);
		
		if (StageManager.isActive()) {
			StageManager.onRelease(x, y);
		}
	}

	public static void unload() {
		/* unload sprites */
		MainScene.menuTimeline.dispatchForward();
		MainScene.outroTimeline.dispatchForward();
		MainScene.menuTimeline = null;
		MainScene.outroTimeline = null;
	}

	public static void onRelease(int x, int y, int index) {
		if (index > 0 || Transition.isRunning()) {
			return;
		}
		/* transform coordinates */
		x = (x * 1280 >> 16);
		y = (y * 752 >> 16);
		
		if (StageManager.isActive()) {
			StageManager.onDrag(x, y);
		}
	}

	public static void update() {
		long current = FrameTimer.now();
		MainScene.frameDelta = (current - MainScene.lastTime);
		if (MainScene.frameDelta > 500L) {
			MainScene.frameDelta = 500L;
		}
		MainScene.lastTime = current;
		MainScene.accumulator += MainScene.frameDelta;
		
		while (MainScene.accumulator >= 20L) {
			/* update animation stage */
			switch (MainScene.stage) {
			case 0:
				MainScene.introTimeline.advance(20);
				// When the intro ends, play normally continues with the menu timeline; once
				// paused, it skips straight to stage 3.
				if (MainScene.introTimeline.isFinished()) {
					if (!MainScene.paused) {
						MainScene.stage = 1;
					} else {
						MainScene.stage = 3;
					}
				}
				break;
			case 1:
				MainScene.menuTimeline.advance(20);
				if (MainScene.menuTimeline.isFinished()) {
					// With flag 1 set, the outro plays next and button 8 is read. Otherwise the
					// outro is skipped.
					if (BitFlags.isSet(1)) {
						MainScene.stage = 2;
						Joypad.readButton(8);
					} else {
						MainScene.stage = 3;
					}
				}
				break;
			case 2:
				MainScene.outroTimeline.advance(20);
				// The outro keeps advancing only while save flag 8 is set; its own end is not
				// checked.
				if (!Saves.hasFlag(8)) {
					MainScene.stage = 3;
				}
				break;
			default:
				break;
			}
			
			/* attempt to end animation after each update */
			if (MainScene.stage == 3 && !MainScene.finished && !MainScene.paused) {
				maybeEnd();
			}
			
			/* advance to next stage once stage is finished */
			if (MainScene.paused && !MainScene.finished && !StageManager.isActive()) {
				// A result of -1 counts as a loss and any other value as a win.
				MainScene.won = StageManager.getResult() != -1;
				MainScene.finished = true;
				ResultScreen.hide();
				if (MainScene.won) {
					SocialFlow.markDisplayed();
				}
				Transition.startTransition(1, 2, 100, 0);
			}
			
			ResultScreen.update(20);
			BannerQueue.updateAll(20);
			Transition.tick(20);
			StageManager.update(20);
			MainScene.accumulator -= 20L;
		}
		
		/* synchronize internal timers */
		SocialFlow.tick((int)MainScene.frameDelta);
		MusicPlayer.tick((int)MainScene.frameDelta);
		
		/* render timeline images */
		Canvas.clearColor(0);
		Canvas.flush();
		// The intro is always drawn, and the stage selects whether the menu or outro timeline is
		// drawn over it. The stage manager, transition and banners are drawn on top.
		MainScene.introTimeline.draw(640, 376);
		switch (MainScene.stage) {
		case 1:
			MainScene.menuTimeline.draw(1280, 752);
			break;
		case 2:
			MainScene.outroTimeline.draw(1280, 752);
			break;
		default:
			break;
		}
		StageManager.draw();
		Transition.draw();
		BannerQueue.drawAll();
		
		/* exit scene once complete */
		if (MainScene.finished && !Transition.isRunning()) {
		    // A win requests mode 0 and a loss mode 1.
		    if (MainScene.won) {
		        GameLoop.requestMode(0, 0);
		    } else {
		    	GameLoop.requestMode(1, 0);
		    }
		}
		
		FrameLimiter.throttle();
	}

	private static void maybeEnd() {
		// Acts only once the stage manager is idle and the timelines have reached stage 3. Setting
		// paused stops further calls from update and onPress.
		if (!StageManager.isActive() && MainScene.stage == 3) {
			MainScene.paused = true;
			ResultScreen.show();
			ResultScreen.reset();
			StageManager.activate(8);
		}
	}
	
}
