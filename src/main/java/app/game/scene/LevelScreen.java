/*
 * Runs the play screen: init loads textures, places three control buttons and a pause button in a
 * ListContainer, creates a GameState and starts music. update advances the game in fixed 20 ms
 * steps through a state machine: 0 playing, 1 pause screen open, 2 reporting the finished game, 3
 * quitting, 4 idle while the engine switches. Touches go to Screen while it is transitioning and
 * to the button list otherwise.
 */
package app.game.scene;

import app.core.timing.EngineBootstrap;
import app.core.timing.FrameLimiter;
import app.core.timing.FrameTimeTracker;
import app.dialog.Screen;
import app.dialog.Stage;
import app.game.GameState;
import app.game.widget.ListContainer;
import app.game.widget.UiWidget;
import app.graphics.texture.Canvas;
import app.graphics.texture.TextureManager;
import app.net.Network;
import app.sound.Achievements;
import app.sound.Flags;
import app.sound.KeyState;
import app.sound.MessagePool;
import app.sound.MusicPlayer;
import app.sound.SfxPlayer;
import app.sound.SocialManager;
import app.sound.Transition;
import app.view.Background;

public final class LevelScreen {
	private static long lastFrameTime;
	private static long frameTime;
	private static long accumulator;
	private static int state;
	private static GameState game;
	private static ListContainer list;
	private static UiWidget leftButton;
	private static UiWidget rightButton;
	private static UiWidget extraButton;
	private static UiWidget pauseButton;
	private static int margin;
	/**
	 * Handle of quit sound 9, or -1 until quitting; state 3 waits for that sound before leaving.
	 */
	private static int exitSound;
	private static int[] backgroundParams = new int[]{2, 0, 0, 0xffff, 0xffff, 1, 0};

	public static void init() {
		Background.setLayer(0, backgroundParams);
		TextureManager.loadRange(0, 53);
		TextureManager.loadRange(76, 39);
		margin = 7;
		list = new ListContainer(4, 0, 0, 800, 480, 0, 0, 8);
		leftButton = new UiWidget(1, 4, 178, 1);
		rightButton = new UiWidget(2, 4, 179, 1);
		extraButton = new UiWidget(3, 4, 180, 1);
		pauseButton = new UiWidget(0, 0, 118, 1);
		leftButton.markFlagged();
		rightButton.markFlagged();
		extraButton.markFlagged();
		leftButton.clearSounds();
		rightButton.clearSounds();
		extraButton.clearSounds();
		leftButton.useLargeScale();
		rightButton.useLargeScale();
		extraButton.useLargeScale();
		list.addItem(leftButton, margin, 480 - margin, 49);
		list.addItem(rightButton, 800 - margin, 480 - margin, 51);
		list.addItem(pauseButton, 800 - margin, margin, 19);
		// Flag 16 moves the extra button from above the right button to above the left one, one
		// button height plus two margins up from the bottom.
		if (!Flags.isFlagSet(16)) {
			list.addItem(extraButton, 800 - margin, 480 - leftButton.getHeight() - (margin << 1), 51);
		} else {
			list.addItem(extraButton, margin, 480 - leftButton.getHeight() - (margin << 1), 49);
		}

		list.setState(2);
		Screen.setMode(1);
		game = new GameState();
		KeyState.clear();
		MusicPlayer.switchSet(2);
		MusicPlayer.playTrack(0);
		state = 0;
		lastFrameTime = FrameTimeTracker.currentTime();
		frameTime = accumulator = 0L;
		exitSound = -1;
		Transition.start(3, 1, 100, 0);
	}

	/**
	 * The null check covers calls before init has created the game, since Timeline dispatch type 3
	 * lands here from any timeline.
	 */
	public static void updateHud(int timeMs) {
		if (game != null) {
			game.setDelay(timeMs);
		}

	}

	public static void onTouchDown(int x, int y, int pid) {
		if (pid <= 0 && !Transition.isActive()) {
			// Scale normalized touch coordinates to the 800x480 layout
			x = x * 800 >> 16;
			y = y * 480 >> 16;
			if (Screen.isTransitioning()) {
				Screen.onTouchDown(x, y);
			} else {
				list.handlePress(x, y);
			}

		}
	}

	public static void onTouchMove(int x, int y, int pid) {
		if (pid <= 0 && !Transition.isActive()) {
			x = x * 800 >> 16;
			y = y * 480 >> 16;
			if (Screen.isTransitioning()) {
				Screen.onTouchUp(x, y);
			} else {
				list.handleDrag(x, y);
			}

		}
	}

	public static void dispose() {
		MusicPlayer.unloadAll();
		game.clearState();
		TextureManager.unloadRange(0, 53);
		TextureManager.unloadRange(76, 39);
		Background.setLayer(-1, null);
	}

	public static void onTouchUp(int x, int y, int pid) {
		if (pid <= 0 && !Transition.isActive()) {
			x = x * 800 >> 16;
			y = y * 480 >> 16;
			if (Screen.isTransitioning()) {
				Screen.onTouchMove(x, y);
			} else {
				list.handleRelease(x, y);
			}

		}
	}

	public static void update() {
		long currentTime = FrameTimeTracker.currentTime();
		frameTime = currentTime - lastFrameTime;
		// Frame time is capped at 500 ms, so at most 25 fixed steps run per frame.
		if (frameTime > 500L) {
			frameTime = 500L;
		}

		lastFrameTime = currentTime;

		for (accumulator += frameTime; accumulator >= 20L; accumulator -= 20L) {
			list.updateScroll(20);
			if (state == 0) {
				// The game advances only in state 0, so it stays paused while the pause screen is
				// open.
				game.advance(20);
				if (game.getBoard().isFinished() && state == 0) {
					state = 2;
				}
			}

			switch (state) {
				case 0:
					// The focused button's value picks the action: 0 opens pause screen 3, and 1
					// to 3 move the selection in directions 0 to 2.
					UiWidget hoverItem = list.findFocusedItem();
					if (hoverItem != null) {
						switch (hoverItem.getProgress()) {
							case 0:
								state = 1;
								Screen.push(3);
								break;
							case 1:
								game.moveSelection(0);
								break;
							case 2:
								game.moveSelection(1);
								break;
							case 3:
								game.moveSelection(2);
								break;
						}
					}
					break;
				case 1:
					if (!Screen.isTransitioning()) {
						// A result of -1 from the pause screen means quit: the screen plays sound
						// 9, fades out and waits in state 3; any other result resumes play.
						if (Screen.getPendingAction() == -1) {
							if (state != 3) {
								exitSound = SfxPlayer.findSound(9);
								state = 3;
								Transition.start(2, 2, 120, 0);
							}
						} else {
							state = 0;
						}
					}
					break;
				case 2:
					// The score goes to the social, stage and achievement modules before the
					// switch to engine state 3 with the level; state 4 then idles, so this case
					// runs only once.
					SocialManager.update(game.getScore());
					SocialManager.finish();
					Stage.setScore(game.getScore());
					Achievements.setPending(game.getScore());
					EngineBootstrap.setState(3, game.getLevel());
					Transition.start(2, 2, 0, 0);
					Transition.setFull();
					state = 4;
					break;
				case 3:
					// Leaves for engine state 1 only after the fade ends and, if a quit sound was
					// found, once it is no longer pending.
					if (!Transition.isActive() && (exitSound == -1 || !Network.hasPending(9))) {
						EngineBootstrap.setState(1, 0);
					}
			}

			Transition.tick(20);
			MessagePool.tick(20);
			Screen.update(20);
		}

		SocialManager.tick((int) frameTime);
		MusicPlayer.fadeOut((int) frameTime);
		Canvas.setColor(0);
		Canvas.clear();
		game.render();
		list.paint();
		Screen.render();
		Transition.draw();
		MessagePool.draw();
		FrameLimiter.limitFrameRate();
	}
}
