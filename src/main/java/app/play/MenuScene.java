/*
 * Runs a play session over a GameLogic instance, steered with on-screen buttons, and then reports
 * the result. init enables sprite regions, builds a full-screen ScrollPanel holding four controls,
 * creates the game, and starts the music and the opening transition; dispose undoes this and needs
 * init to have run. update advances fixed 20 ms steps through a stage value. In stage 0 the game
 * plays and is steered by the focused button; stage 1 waits on the stage manager opened by the
 * corner button; stage 2 submits the distance and switches to mode 3; stage 3 waits for the
 * closing transition and returns to mode 1. Pointer events are scaled and go to the stage manager
 * while it is active, otherwise to the panel.
 */
package app.play;

import app.display.Screen;
import app.effects2.GameLogic;
import app.graphics.Canvas;
import app.graphics.SpriteRenderer;
import app.loop4.FrameLimiter;
import app.loop4.FrameTimer;
import app.loop4.GameLoop;
import app.social.flow.BannerQueue;
import app.social.flow.BitFlags;
import app.social.flow.Joypad;
import app.social.flow.MusicPlayer;
import app.social.flow.Score;
import app.social.flow.SocialFlow;
import app.social.flow.Transition;
import app.social.flow.Unlocks;
import app.storage.Saves;
import app.ui.widget2.Control;
import app.ui.widget2.ScrollPanel;
import game.stage.ResultScreen;
import game.stage.StageManager;

public final class MenuScene {
	
	private static long lastTime;
	private static long frameDelta;
	private static long accumulator;
	
	/**
	 * Stage: 0 playing, 1 stage manager open, 2 run finished, 3 closing toward mode 1, 4 idle
	 * after handing off to mode 3.
	 */
	private static int stage;
	/**
	 * Null until init runs; tickMenu checks for that because timeline commands can call it at any
	 * time.
	 */
	private static GameLogic menu;
	
	private static ScrollPanel screen;
	private static Control leftButton;
	private static Control rightButton;
	private static Control centerButton;
	private static Control cornerButton;
	
	private static int margin;
	/**
	 * Stays -1 unless the stage manager closes with result -1, when it takes the value read for
	 * button 9. It decides whether stage 3 may exit.
	 */
	private static int selectedIndex;
	
	private static int[] transitionParams = {
		2, 0, 0, 65535, 65535, 1, 0
	};
	
	public static void init() {
		Screen.setTransition(0, transitionParams);
		SpriteRenderer.enableRegion(0, 53);
		SpriteRenderer.enableRegion(76, 39);
		
		MenuScene.margin = 10;
		
		/* create buttons */
		MenuScene.screen = new ScrollPanel(4, 0, 0, 1280, 752, 0, 0, 8);
		MenuScene.leftButton = new Control(1, 4, 178, 1);
		MenuScene.rightButton = new Control(2, 4, 179, 1);
		MenuScene.centerButton = new Control(3, 4, 180, 1);
		MenuScene.cornerButton = new Control(0, 0, 118, 1);
		MenuScene.leftButton.enableDragLock();
		MenuScene.rightButton.enableDragLock();
		MenuScene.centerButton.enableDragLock();
		MenuScene.leftButton.resetSounds();
		MenuScene.rightButton.resetSounds();
		MenuScene.centerButton.resetSounds();
		MenuScene.leftButton.setFullAlpha();
		MenuScene.rightButton.setFullAlpha();
		MenuScene.centerButton.setFullAlpha();
		// Controls 1, 2 and 3 steer the game and control 0 opens the stage manager. The two bottom
		// buttons sit margin pixels in from the lower corners.
		MenuScene.screen.addChild(MenuScene.leftButton, MenuScene.margin, 752 - MenuScene.margin, 49);
		MenuScene.screen.addChild(MenuScene.rightButton, (1280 - MenuScene.margin), 752 - MenuScene.margin, 51);
		MenuScene.screen.addChild(MenuScene.cornerButton, (1280 - MenuScene.margin), MenuScene.margin, 19);
		// The center button's y is 752 minus the left button's height minus twice the margin. With
		// a margin of 10, it sits one button height plus 20 px above the bottom edge, and flag 16
		// moves it from the right side to the left.
		if (!BitFlags.isSet(16)) {
			MenuScene.screen.addChild(MenuScene.centerButton, (1280 - MenuScene.margin), (752 - MenuScene.leftButton.getHeight()) - (MenuScene.margin << 1), 51);
		} else {
			MenuScene.screen.addChild(MenuScene.centerButton, MenuScene.margin, (752 - MenuScene.leftButton.getHeight()) - (MenuScene.margin << 1), 49);
		}
		MenuScene.screen.setMode(2);
		
		StageManager.loadStages(1);
		
		/* initialize gameplay */
		menu = new GameLogic();
		Unlocks.clear();
		MusicPlayer.selectSet(2);
		MusicPlayer.play(0);
		
		stage = 0;
		lastTime = FrameTimer.now();
		frameDelta = 0L;
		accumulator = 0L;
		MenuScene.selectedIndex = -1;
		
		/* start fade in */
		Transition.startTransition(3, 1, 100, 0);
	}

	/**
	 * Called by Timeline for command 3 with the record's instant or tweened value.
	 */
	public static void tickMenu(int parameter) {
		if (menu != null) {
			menu.spawnSparks(parameter);
		}
	}

	public static void onPress(int x, int y, int index) {
		if (index > 0 || Transition.isRunning()) {
			return;
		}
		/* transform coordinates */
		x = x * 1280 >> 16;
		y = y * 752 >> 16;
		
		// The ScrollPanel's return value is not acted on.
		if (StageManager.isActive()) {
			StageManager.onPress(x, y);
		} else if (MenuScene.screen.onPress(x, y)) {
		}
	}

	public static void dispose() {
		MusicPlayer.unload();
		menu.resetPlayer();
		
		SpriteRenderer.disableRegion(0, 53);
		SpriteRenderer.disableRegion(76, 39);
		Screen.setTransition(-1, (int[])null);
	}

	public static void onDrag(int x, int y, int index) {
		if (index > 0 || Transition.isRunning()) {
			return;
		}
		/* transform coordinates */
		x = x * 1280 >> 16;
		y = y * 752 >> 16;
		
		if (StageManager.isActive()) {
			StageManager.onRelease(x, y);
		} else if (MenuScene.screen.onDrag(x, y)) {
		}
	}

	public static void update() {
		long current = FrameTimer.now();
		MenuScene.frameDelta = (current - MenuScene.lastTime);
		if (MenuScene.frameDelta > 500L) {
			MenuScene.frameDelta = 500L;
		}
		MenuScene.lastTime = current;
		MenuScene.accumulator += MenuScene.frameDelta;
		
		while (MenuScene.accumulator >= 20L) {
			/* update interface */
			MenuScene.screen.update(20);
			
			if (MenuScene.stage == 0) {
				MenuScene.menu.update(20);
				// The run ends when the game's player reports finished. Stage 2 then reports the
				// result exactly once.
				if (MenuScene.menu.getPlayer().isFinished() && MenuScene.stage == 0) {
					MenuScene.stage = 2;
				}
			}
			
			switch (MenuScene.stage) {
			case 0:
				Control focused = MenuScene.screen.findFocused();
				if (focused != null) {
					switch (focused.getId()) {
					case 1:
						MenuScene.menu.steer(0);
						break;
					case 2:
						MenuScene.menu.steer(1);
						break;
					case 3:
						MenuScene.menu.steer(2);
						break;
					// The corner control opens the stage manager with 3, and steering stops until
					// the manager closes.
					case 0:
						MenuScene.stage = 1;
						StageManager.activate(3);
						break;
					}
				}
				break;
			case 1:
				/* advance to next stage once stage is finished */
				if (!StageManager.isActive()) {
					// A result of -1 leaves the scene; any other result resumes play in stage 0.
					if (StageManager.getResult() == -1) {
						if (MenuScene.stage != 3) {
							MenuScene.selectedIndex = Joypad.readButton(9);
							MenuScene.stage = 3;
							Transition.startTransition(2, 2, 120, 0);
						}
					} else {
						MenuScene.stage = 0;
					}
				}
				break;
			case 2:
				// The same distance goes to the social flow, the result screen and the pending
				// score, and mode 3 receives the game state. A zero-length transition forced fully
				// shown covers the hand-off at once. Stage 4 has no case, so nothing here repeats.
				SocialFlow.submitScore(MenuScene.menu.getDistance());
				SocialFlow.markDisplayed();
				ResultScreen.setScore(MenuScene.menu.getDistance());
				Score.setPending(MenuScene.menu.getDistance());
				GameLoop.requestMode(3, MenuScene.menu.getState());
				Transition.startTransition(2, 2, 0, 0);
				Transition.setFullyShown();
				MenuScene.stage = 4;
				break;
			case 3:
				/* exit scene once complete */
				if (!Transition.isRunning()) {
					// When a button value was read and save flag 9 is set, the scene stays in
					// stage 3 and does not request mode 1.
					if (MenuScene.selectedIndex != -1 && Saves.hasFlag(9)) {
						break;
					}
					GameLoop.requestMode(1, 0);
				}
				break;
			}
			
			Transition.tick(20);
			BannerQueue.updateAll(20);
			StageManager.update(20);
			
			MenuScene.accumulator -= 20L;
		}
		
		/* synchronize internal timers */
		SocialFlow.tick((int)MenuScene.frameDelta);
		MusicPlayer.tick((int)MenuScene.frameDelta);
		
		Canvas.clearColor(0);
		Canvas.flush();
		MenuScene.menu.render();
		MenuScene.screen.draw();
		StageManager.draw();
		Transition.draw();
		BannerQueue.drawAll();
		
		FrameLimiter.throttle();
	}

	public static void onRelease(int x, int y, int index) {
		if (index > 0 || Transition.isRunning()) {
			return;
		}
		/* transform coordinates */
		x = x * 1280 >> 16;
		y = y * 752 >> 16;
		
		if (StageManager.isActive()) {
			StageManager.onDrag(x, y);
		} else if (MenuScene.screen.onRelease(x, y)) {
		}
	}
}
