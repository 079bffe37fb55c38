/*
 * Runs a scene state machine. setState queues a scene and an argument; the next update closes the
 * current scene, switches to the new one and opens it, and later updates run that scene's
 * per-frame step. Scenes 0 to 3 dispatch to MenuScene, LevelScreen, SplashScene and GameScene, and
 * negative states dispatch nothing. initGame sets up the subsystems in order and queues scene 2.
 * While the state is -1, each update tears down sound, effects and the title.
 */
package app.loop3;

public final class MainLoop {
	public static int pendingState;
	public static int currentState;
	private static int pendingArg;
	private static boolean needsInit;

	static {
		// -2 means there is no scene yet, so the first update closes nothing. Because needsInit is
		// already true and pendingState is still 0, an update before any setState opens scene 0.
		needsInit = true;
		currentState = -2;
	}

	public static void initGame() {
		app.tables.Random.seed = 0L;
		app.io.DataCodec.init();
		app.facebook.FacebookService2.loadFromFile();
		app.graphics.FontTable.init();
		app.graphics.BitmapFont.init();
		app.graphics.BitmapFont.loadFont(0, (short) 459, (short) -26430, (byte) 12, (short) -10722, 0);
		app.graphics.BitmapFont.loadFont(1, (short) 460, (short) 24743, (byte) 12, (short) 11899, -2);
		app.graphics.BitmapFont.loadFont(2, (short) 461, (short) 27855, (byte) 6, (short) 8723, 0);
		app.sound3.Scores.init();
		app.sound3.BitFlags.flagsA = 3;
		app.sound3.BitFlags.flagsB = 0;
		app.sound3.Offsets.reset();
		app.sound3.BitFlags.flagsC = (byte) app.tables.Language.detectLanguage();
		// setLanguage applies flagsC as it stands after this second load.
		app.facebook.FacebookService2.loadFromFile();
		app.tables.Language.setLanguage(app.sound3.BitFlags.flagsC);
		app.sound2.SoundPlayer.init();
		app.tables.TrigTable.initTables();
		app.sound3.SfxPlayer.reset();
		app.sound3.Achievements.init();
		app.effects.particles.Emitter.init();
		app.sound3.FadeEffect.reset();
		app.sound3.FadeEffect.setFull();
		app.sound3.BannerPool.init();
		app.game.level.GameScene.createTitle();
		// The scene is only queued here; scene 2 opens on the next update.
		setState(2, 0);
	}

	public static void setState(int state, int arg) {
		pendingState = state;
		// pendingArg is read only by scene 3, where it is passed to GameScene.load.
		pendingArg = arg;
		needsInit = true;
	}

	// event 0 opens a scene, 1 updates it, 2 closes it
	private static void dispatch(int scene, int event) {
		// Negative states, -2 before the first scene and -1 for teardown, have no handlers.
		if (scene < 0) {
			return;
		}
		switch (scene) {
		case 0:
			switch (event) {
			case 0:
				app.game.level.MenuScene.create();
				break;
			case 1:
				app.game.level.MenuScene.updateAndDraw();
				break;
			case 2:
				app.game.level.MenuScene.destroy();
				break;
			default:
				return;
			}
			break;
		case 1:
			switch (event) {
			case 0:
				app.game.level.LevelScreen.open();
				break;
			case 1:
				app.game.level.LevelScreen.update();
				break;
			case 2:
				app.game.level.LevelScreen.close();
				break;
			default:
				return;
			}
			break;
		case 2:
			switch (event) {
			case 0:
				app.game.level.SplashScene.create();
				break;
			case 1:
				app.game.level.SplashScene.updateAndDraw();
				break;
			case 2:
				app.game.level.SplashScene.destroy();
				break;
			default:
				return;
			}
			break;
		case 3:
			switch (event) {
			case 0:
				app.game.level.GameScene.load(pendingArg);
				break;
			case 1:
				app.game.level.GameScene.updateAndDraw();
				break;
			case 2:
				app.game.level.GameScene.dispose();
				break;
			default:
				return;
			}
			break;
		}
	}

	public static boolean update() {
		boolean running = true;

		if (needsInit) {
			needsInit = false;
			dispatch(currentState, 2);
			currentState = pendingState;
			dispatch(currentState, 0);
			// The transition frame reports false; ordinary frames report true.
			running = false;
		} else {
			dispatch(currentState, 1);
		}

		// Every update while the state is -1 repeats this teardown, because nothing replaces the
		// state until setState is called.
		if (currentState == -1) {
			app.sound2.SoundEngine.stopAll();
			app.sound2.SoundEngine.refresh();
			app.sound3.SfxPlayer.unload();
			app.game.level.GameScene.destroyTitle();
			app.effects.particles.Emitter.shutdown();
			running = true;
		}

		return running;
	}
}
