/*
 * Starts the subsystems in order, then drives a four-state scene machine one tick at a time. init
 * loads tables, fonts, language and pools, then requests state 2. setState only records the
 * request; tick applies it by leaving the old state with step 2 and entering the new one with step
 * 0, and otherwise updates the current state with step 1. State -1 shuts audio, channels and
 * sprites down.
 */
package app.loop;

import app.audio.MediaPlayerPool;
import app.audio.SoundManager;
import app.data.AngleTable;
import app.data.Language;
import app.data.RandomSource;
import app.effects.SpriteSystem;
import app.game2.GameScene;
import app.game2.MenuScene;
import app.game2.SplashScene;
import app.game2.TitleScene;
import app.io.DataTables;
import app.render.Canvas;
import app.render.FontData;
import app.scene.Achievements;
import app.scene.BitFlags;
import app.scene.ChannelGroup;
import app.scene.EffectPool;
import app.scene.FadeTransition;
import app.scene.SharedCounters;
import app.scene.SlotFlags;
import app.social.facebook.ProgressSync;

public final class Startup {

	/** Requested state, applied on the next tick. */
	public static int nextState;

	private static int		stepArg;
	private static boolean	ready	= true;

	/** Active state index; -2 before the first tick, -1 shuts down. */
	public static int currentState						= -2;

	public static void init() {
		RandomSource.seed = 0L;
		DataTables.init();
		ProgressSync.load();
		Canvas.init();
		FontData.init();
		FontData.loadFont( 0, (short) 459, (short) 39106, (byte) 12, (short) -10722, 0 );
		FontData.loadFont( 1, (short) 460, (short) 24743, (byte) 12, (short) 11899, -2 );
		FontData.loadFont( 2, (short) 461, (short) 27855, (byte) 6, (short) 8723, 0 );
		Achievements.init();
		BitFlags.flagsA = 3;
		BitFlags.flagsB = 0;
		SharedCounters.resetCounters();
		// setLanguage later receives flagsC as it stands after the second ProgressSync.load, not
		// the detected value directly.
		BitFlags.flagsC = (byte) Language.detectLanguage();
		ProgressSync.load();
		Language.setLanguage( BitFlags.flagsC );
		MediaPlayerPool.initPool();
		AngleTable.initTables();
		ChannelGroup.resetChannels();
		SlotFlags.init();
		SpriteSystem.begin();
		FadeTransition.resetFade();
		FadeTransition.complete();
		EffectPool.init();
		TitleScene.init();
		// Only marks state 2 as pending; its init runs on the first tick.
		setState( 2, 0 );
	}

	public static void setState( int nextState, int nextStateStep ) {
		Startup.nextState = nextState;
		stepArg = nextStateStep;
		// With ready set, the next tick runs the leave and enter transition instead of an update;
		// stepArg is used only by state 3's start.
		ready = true;
	}

	/** Step 0 enters the state, 1 updates it, 2 leaves it. */
	private static void applyState( int state, int step ) {
		// Negative states, including -2 before the first tick, have no handlers, so the first
		// transition leaves nothing.
		if ( state < 0 ) {
			return;
		}
		switch ( state ) {
		case 0:
			switch ( step ) {
			case 0:
				MenuScene.init();
				break;
			case 1:
				MenuScene.update();
				break;
			case 2:
				MenuScene.dispose();
				break;
			}
			return;
		case 1:
			switch ( step ) {
			case 0:
				GameScene.initialize();
				break;
			case 1:
				GameScene.update();
				break;
			case 2:
				GameScene.release();
				break;
			}
			return;
		case 2:
			switch ( step ) {
			case 0:
				SplashScene.init();
				break;
			case 1:
				SplashScene.update();
				break;
			case 2:
				SplashScene.dispose();
				break;
			}
			return;
		case 3:
			switch ( step ) {
			case 0:
				TitleScene.start(Startup.stepArg);
				break;
			case 1:
				TitleScene.update();
				break;
			case 2:
				TitleScene.releaseIntro();
				break;
			}
		}
	}

	public static boolean tick() {
		boolean exiting = false;
		if ( ready ) {
			ready = false;
			applyState( currentState, 2 );
			currentState = nextState;
			applyState( currentState, 0 );
		}
		else {
			applyState( currentState, 1 );
			exiting = true;
		}
		// Checked on every tick, so switching to -1 shuts down at once.
		if ( currentState == -1 ) {
			SoundManager.stopAll();
			SoundManager.updateAudio();
			ChannelGroup.disableChannels();
			TitleScene.releaseMenu();
			SpriteSystem.end();
			exiting = true;
		}
		return exiting;
	}
}
