/*
 * Runs the main menu scene. create must come first: it sets up the display, images, button layout,
 * panel and music, and only setPanelAlpha checks for a missing panel. updateAndDraw runs logic in
 * fixed 20 ms steps driven by the state field, then draws. The touch handlers drop touches with id
 * above 0 or during a fade, scale coordinates to 960x540, and send them to the pushed level
 * overlay if there is one, else to the layout. destroy undoes create.
 */
package app.game.level;

import app.display.DisplayEngine;
import app.effects.particles.Context2;
import app.graphics.FontTable;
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
import app.sound3.Scores;
import app.sound3.SfxPlayer;
import app.sound3.SocialFlow;
import app.ui.widget.LayoutPanel;
import app.ui.widget.UiElement;

public final class MenuScene {
	/**
	 * state values: 0 lets buttons act and updates the panel, 1 waits for the overlay pushed by
	 * button 0, 2 hands off once the panel is done, 3 waits for the exit fade, 4 is left after the
	 * hand-off and matches no case.
	 */
	private static int state, buttonMargin, selectedIndex;
	private static long lastTime, frameDelta, accumulator;
	private static LayoutPanel layout;
	private static Context2 panel;
	private static UiElement playButton, optionsButton, quitButton, backButton;
	/** Display configuration applied while the scene is active. */
	private static int[] displayConfig = new int[] { 2, 0, 0, 65535, 65535, 1, 0 };

	/** Loads the menu images, lays out the buttons, creates the panel, starts the music and fades in. */
	public static void create() {
		DisplayEngine.configure(0, displayConfig);
		FontTable.loadImages(0, 53);
		FontTable.loadImages(76, 39);
		buttonMargin = 7;
		layout = new LayoutPanel(4, 0, 0, 960, 540, 0, 0, 8);
		playButton = new UiElement(1, 4, 178, 1);
		optionsButton = new UiElement(2, 4, 179, 1);
		quitButton = new UiElement(3, 4, 180, 1);
		backButton = new UiElement(0, 0, 118, 1);
		playButton.enable();
		optionsButton.enable();
		quitButton.enable();
		playButton.resetSounds();
		optionsButton.resetSounds();
		quitButton.resetSounds();
		playButton.enlarge();
		optionsButton.enlarge();
		quitButton.enlarge();
		// With margin 7, play sits at (7,533), options at (953,533) and back at (953,7).
		layout.addChild(playButton, buttonMargin, 540 - buttonMargin, 49);
		layout.addChild(optionsButton, 960 - buttonMargin, 540 - buttonMargin, 51);
		layout.addChild(backButton, 960 - buttonMargin, buttonMargin, 19);
		if (!BitFlags.isFlagSet(16)) {
			// Quit goes one button height plus two margins above the bottom row. If play is 60
			// high, y is 540-60-14 = 466. It sits on the right unless flag 16 is set, and then on
			// the left.
			layout.addChild(quitButton, 960 - buttonMargin, 540 - playButton.getHeight() - (buttonMargin << 1), 51);
		} else {
			layout.addChild(quitButton, buttonMargin, 540 - playButton.getHeight() - (buttonMargin << 1), 49);
		}
		layout.setMode(2);
		LevelScene.loadLevel(1);
		panel = new Context2();
		Achievements.clear();
		MusicPlayer.setMode(2);
		MusicPlayer.play(0);
		state = 0;
		lastTime = FrameTimer.now();
		frameDelta = 0;
		accumulator = 0;
		selectedIndex = -1;
		FadeEffect.start(3, 1, 100, 0);
	}

	/** Forwards a value to the panel, if one exists. */
	public static void setPanelAlpha(int value) {
		// Timeline commands can call this before create has made a panel, so a null panel is
		// skipped.
		if (panel != null) {
			panel.setAlpha(value);
		}
	}

	/** Delegates touch to overlay while pushed, otherwise to the button layout. */
	public static void handlePress(int id, int x, int y) {
		if (id > 0 || FadeEffect.isActive()) {
			return;
		}

		// Input is a 16.16 fraction of the screen: x = 32768 gives (32768*960)>>16 = 480, the
		// centre.
		x = (x * 960) >> 16;
		y = (y * 540) >> 16;
		if (LevelScene.isPushed()) {
			LevelScene.handleTouch(x, y);
			return;
		}
		if (layout.handlePress(x, y)) {
			return;
		}
	}

	/** Stops the music, disposes the panel, frees the menu images and resets the display configuration. */
	public static void destroy() {
		MusicPlayer.stop();
		// panel is used without a null check, so create must have run.
		panel.dispose();
		FontTable.unloadImages(0, 53);
		FontTable.unloadImages(76, 39);
		DisplayEngine.configure(-1, null);
	}

	/** Delegates touch-up to overlay while pushed, otherwise to the button layout. */
	public static void handleRelease(int id, int x, int y) {
		if (id > 0 || FadeEffect.isActive()) {
			return;
		}

		x = (x * 960) >> 16;
		y = (y * 540) >> 16;
		if (LevelScene.isPushed()) {
			LevelScene.isTouchHeld(x, y);
			return;
		}
		if (layout.onDrag(x, y)) {
			return;
		}
	}

	/**
	 * Advances the layout, panel and overlays in fixed 20 ms steps, handles button selection and the resulting state
	 * changes, then draws the menu.
	 */
	public static void updateAndDraw() {
		long time = FrameTimer.now();
		frameDelta = time - lastTime;
		// The 500 ms cap means one long stall replays at most 25 steps. A remainder below 20 ms
		// carries over to the next frame.
		if (frameDelta > 500) {
			frameDelta = 500;
		}
		lastTime = time;
		accumulator += frameDelta;
		UiElement element;
		while (accumulator >= 20) {
			layout.updateScroll(20);
			if (state == 0) {
				panel.update(20);
				// Once the panel reports done, state becomes 2 and the hand-off runs in the same
				// step.
				if (panel.getState().isDone()) {
					if (state == 0) {
						state = 2;
					}
				}
			}

			switch (state) {
			case 0:
				element = layout.findSelected();
				if (element != null) {
					switch (element.getId()) {
					case 0:
						state = 1;
						LevelScene.pushLevel(3);
						break;
					case 1:
						panel.selectPage(0);
						break;
					case 2:
						panel.selectPage(1);
						break;
					case 3:
						panel.selectPage(2);
						break;
					}
				}
				break;
			case 1:
				if (!LevelScene.isPushed()) {
					// A result other than -1 after the overlay closes returns to the buttons. A
					// result of -1 plays sound 9 and starts the exit fade.
					if (LevelScene.getResult() != -1) {
						state = 0;
					} else {
						if (state != 3) {
							selectedIndex = SfxPlayer.lookupSound(9);
							state = 3;
							FadeEffect.start(2, 2, 120, 0);
						}
					}
				}
				break;
			case 2:
				SocialFlow.openBoard(panel.getSelection());
				SocialFlow.confirmShown();
				GameScreen.setScore(panel.getSelection());
				Scores.setPending(panel.getSelection());
				// The panel's selection goes to the social board, the score and the pending
				// scores. The main loop then switches with the panel's mode, and state 4 keeps
				// this from running again.
				MainLoop.setState(3, panel.getMode());
				FadeEffect.start(2, 2, 0, 0);
				FadeEffect.setFull();
				state = 4;
				break;
			case 3:
				if (!FadeEffect.isActive()) {
					// The scene leaves for state 1 after the fade ends. It also waits for sound 9
					// to stop, unless the lookup returned -1.
					if (selectedIndex == -1 || !SoundEngine.isSoundPlaying(9)) {
						MainLoop.setState(1, 0);
					}
				}
				break;
			}
			FadeEffect.tick(20);
			BannerPool.tick(20);
			LevelScene.update(20);
			accumulator -= 20;
		}
		SocialFlow.update((int) frameDelta);
		MusicPlayer.update((int) frameDelta);
		Graphics.setColor(0);
		Graphics.clear();
		// Later draws cover earlier ones, so the fade and banners appear above the overlay, layout
		// and panel.
		panel.draw();
		layout.draw();
		LevelScene.draw();
		FadeEffect.draw();
		BannerPool.draw();
		FrameLimiter.limitFrameRate();
	}

	/** Delegates a touch move to the overlay while pushed, otherwise to the button layout. */
	public static void handleMove(int id, int x, int y) {
		if (id > 0 || FadeEffect.isActive()) {
			return;
		}

		x = (x * 960) >> 16;
		y = (y * 540) >> 16;
		if (LevelScene.isPushed()) {
			LevelScene.isTouchReleased(x, y);
			return;
		}
		if (layout.handleMove(x, y)) {
			return;
		}
	}
}
