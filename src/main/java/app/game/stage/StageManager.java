/*
 * Drives a static menu system in which each stage is a scroll container wrapped in a StageManager,
 * and only one stage is current at a time. startMode builds the stages and the HUD for menu type 0
 * or 1. pushStage then enters the first stage. update, called each tick, slides stages in and out
 * and sends selected buttons through handleButton, which moves between stages, opens popups or
 * calls requestExit. update also acts on the choice made in a closed popup. draw paints the stage
 * panels, titles, layers and HUD, and the press, drag and release handlers route input to the open
 * dialog first, then the HUD, then the current layer. startMode must run first, because every
 * other method reads the arrays and HUD widgets it creates.
 */
package app.game.stage;

import app.social.facebook2.FacebookPoster;

import app.facebook.HudDrawer;
import app.locale2.LanguageManager;
import app.locale2.StringTable;
import app.locale2.TrigTables;
import app.render.FixedMath;
import app.render.Palette;
import app.render.Screen;
import app.scene2.BossScene;
import app.scroll.ScrollContainer;
import app.scroll.Widget;
import app.ui.scroll.AchievementTracker;
import app.ui.scroll.Counters;
import app.ui.scroll.FlagRegister;
import app.ui.scroll.KeyBindings;
import app.ui.scroll.MusicPlayer;
import app.ui.scroll.ScoreList;
import app.ui.scroll.SocialManager;
import app.ui.scroll.Transition;

/**
 * Handles menu navigation for the game.
 * Contains information about currently open menu as well as
 * an ID and position for each menu.
 */
public final class StageManager
{
	// True while the menu has an active stage
	private static boolean transitioning;
	// True when exit is pending
	private static boolean exitPending;
	// Exit code to return to caller
	private static int exitCode;
	// Stage ID to navigate to after confirmation
	private static int pendingStageId;
	// Currently active stage
	private static StageManager current;
	// Currently open dialog or null
	private static Popup dialog;
	// HUD overlay with back, help and busy buttons
	private static ScrollContainer hud;
	// Back button in HUD
	private static Widget backButton;
	// Help button in HUD
	private static Widget helpButton;
	// Busy indicator in HUD
	private static Widget soundButton;
	// Toggle button for social network icon
	private static Widget toggleButton;
	// Menu type given to startMode
	private static int menuType;
	// Number of registered stages
	private static int stageCount;
	// All stages for this menu type
	private static StageManager[] stages;
	// True when the display progress runs on its own
	private boolean fadingOut;
	// Logical ID for this stage
	private int stageId;
	// Title string key for header
	private int titleKey;
	// Underlying widget container for this stage
	private ScrollContainer layer;
	// Parent stage for back navigation
	private StageManager parent;
	// 0=inactive, 1=transitioning in, 2=active, 3=transitioning out
	private int state;
	// Transition progress
	private int progress;
	/**
	 * Follows progress unless fadingOut is set. In that case it climbs on its own to 65536, and
	 * draw uses it to size the tile fill.
	 */
	private int displayProgress;
	/**
	 * Bit 1 stops a parent from being recorded, bit 2 draws a panel behind the layer, bit 16 draws
	 * a header sprite behind the title, and bit 8 shortens the panel and shifts it by the shake
	 * offset.
	 */
	private int flags;
	
	/**
	 * A new stage starts inactive (state 0) with no parent, so it stays hidden until activate is
	 * called.
	 */
	private StageManager(int stageId, int titleKey, ScrollContainer layer, int flags)
	{
		this.stageId = stageId;
		this.titleKey = titleKey;
		this.layer = layer;
		parent = null;
		state = 0;
		progress = 0;
		displayProgress = 0;
		this.flags = flags;
	}

	// Initializes stage system for given menu type
	public static void startMode(int type)
	{
		// Resets all static state, so calling startMode again drops every stage built by an
		// earlier call.
		clearStages();
		stages = null;
		current = null;
		dialog = null;
		menuType = type;
		transitioning = false;
		exitPending = false;
		stageCount = 0;
		exitCode = 0;
		
		// Initialize social manager for game type
		if (menuType == 0)
		{
			// Runs only for menu type 0. It starts the social manager if it is not active, or
			// calls finish when it is already active and logged in.
			if (!SocialManager.isActive()) {
				SocialManager.start();
			} else if (SocialManager.isLoggedIn()) {
				SocialManager.finish(); 
			}
		}
		
		switch (menuType) {
		case 0: {
			// Holds 8 stages (0, 1, 4, 9, 10 here plus 5, 7 and 6 from createBonusStages), and
			// addStage drops any beyond the capacity of 11.
			stages = new StageManager[11];
			ScrollContainer layer = new ScrollContainer(8, 0, 384, 512, 384, 0, 0, 8);
			// The first Widget argument is the id that handleButton switches on. For example, 3
			// shares, 0 (the play area) exits with code 0, and 21 (the skip area) sets
			// BossScene.skipWait.
			Widget shareButton = new Widget(3, 4, 210, 0);
			Widget playArea = new Widget(0, 10, -1, 1);
			Widget skipArea = new Widget(21, 10, -1, 1);
			// Offsetting the third argument by the language index picks a different entry for each
			// language.
			int languageId = LanguageManager.getLanguageIndex();
			Widget listButton = new Widget(2, 4, languageId + 255, 1);
			Widget rankingButton = new Widget(4, 4, languageId + 285, 1);
			Widget optionsButton = new Widget(1, 4, languageId + 300, 1);
			Widget playButton = new Widget(0, 4, languageId + 270, 1);
			Widget pagesButton = new Widget(6, 4, languageId + 315, 1);
			layer.addChild(playButton, 276, 148, 0);
			layer.addChild(listButton, 91, 49, 0);
			layer.addChild(shareButton, 87, 219, 0);
			layer.addChild(rankingButton, 87, 76, 0);
			layer.addChild(optionsButton, 96, 170, 0);
			layer.addChild(pagesButton, 88, 116, 0);
			playArea.setWidth(194);
			playArea.setHeight(128);
			layer.addChild(playArea, 276, 222, 0);
			skipArea.setWidth(89);
			skipArea.setHeight(142);
			layer.addChild(skipArea, 400, 280, 0);
			addStage(new StageManager(0, -1, layer, 1));
			
			// Create the options menu
			ScrollContainer options = new ScrollContainer(7, 65, 45, 350, 229, 0, 0, 2);
			Widget musicToggle = new Widget(10, 2, 10, 1);
			musicToggle.setHighlighted(FlagRegister.isFlagSet(2));
			options.addChild(musicToggle, 175, 0, 0);
			// Spaces rows at 288/256 of a row's height. For example, a 32-pixel toggle puts the
			// next row 36 pixels lower.
			int yOff = (musicToggle.getHeight() * 288) >> 8;
			Widget flag1Toggle = new Widget(8, 2, 9, 1);
			flag1Toggle.setHighlighted(FlagRegister.isFlagSet(1));
			options.addChild(flag1Toggle, 175, yOff, 0);
			yOff += (flag1Toggle.getHeight() * 288) >> 8;
			Widget flag16Toggle = new Widget(20, 2, 12, 1);
			flag16Toggle.setHighlighted(FlagRegister.isFlagSet(16));
			options.addChild(flag16Toggle, 175, yOff, 0);
			yOff += (flag16Toggle.getHeight() * 288) >> 8;
			Widget levelsButton = new Widget(19, 1, 13, 1);
			levelsButton.setAlpha(0);
			options.addChild(levelsButton, 175, yOff, 0);
			yOff += (levelsButton.getHeight() * 288) >> 8;
			Widget resetButton = new Widget(9, 1, 8, 1);
			resetButton.setAlpha(0);
			options.addChild(resetButton, 175, yOff, 0);
			yOff += (resetButton.getHeight() * 288) >> 8;
			// The id starts at 17, and update later switches it between 17, 18 and -1 to follow
			// the social sign-in state.
			toggleButton = new Widget(17, 1, 20, 1);
			toggleButton.setAlpha(0);
			options.addChild(toggleButton, 175, yOff, 0);
			options.arrangeChildren(2);
			int contentWidth = options.getContentWidth();
			options.setWidth(contentWidth);
			// Centres the options box on the 480-wide screen. A content width of 300 gives x = 90.
			options.setPosition((480 - contentWidth) >> 1, 45);
			options.fitContent();
			// Flags 30 do not set bit 1, so entering options from stage 0 records stage 0 as its
			// parent and enables the back button.
			addStage(new StageManager(1, 2, options, 30));
			
			// Create list of entries that open a popup each
			ScrollContainer entryList = new ScrollContainer(15, 90, 72, 300, 175, 0, 0, 2);
			yOff = 0;
			for (int i = 0; i < 15; i++) {
				// Ids from 512 upward make handleButton open a popup whose text index is id - 512
				// + 51, so entry 0 uses 51 and entry 14 uses 65.
				Widget entry = new Widget(i + 512, 9, i + 36, 1);
				entry.setFrame(i);
				entryList.addChild(entry, 150, yOff, 0);
				yOff += (entry.getHeight() * 288) >> 8;
			}
			entryList.fitContent();
			addStage(new StageManager(4, 4, entryList, 6));
			
			// Create scrolling picture pages
			ScrollContainer pages = new ScrollContainer(10, 65, 85, 350, 150, 1050, 150, 1);
			// Content is 1050 wide in a 350-wide view, which gives three pages. Starting at 350
			// shows the middle one.
			pages.setScrollPosition(350);
			pages.addChild(new Widget(-1, 8, 207, 1), 160, 75, 3);
			pages.addChild(new Widget(-1, 8, 206, 1), 190, 75, 1);
			pages.addChild(new Widget(-1, 8, 204, 1), 525, 75, 0);
			pages.addChild(new Widget(-1, 8, 202, 1), 685, 150, 51);
			Widget picture = new Widget(-1, 8, 201, 1);
			pages.addChild(picture, 365, 150, 49);
			int pictureHeight = picture.getHeight();
			// Stacks this picture 1.5 picture heights above the one placed at y = 150.
			pages.addChild(new Widget(-1, 8, 200, 1), 685, 150 - ((pictureHeight * 3) >> 1), 51);
			pages.addChild(new Widget(-1, 8, 205, 1), 875, 75, 0);
			pages.addChild(new Widget(-1, 8, 199, 1), 1035, 150 - ((pictureHeight * 3) >> 1), 51);
			pages.addChild(new Widget(-1, 8, 203, 1), 1035, 150, 51);
			pages.addChild(new Widget(-1, 8, 201, 1), 715, 150, 49);
			addStage(new StageManager(9, 6, pages, 6));
			
			// Create level selection screen
			int cellWidth = (FixedMath.scaled(240) * 320) >> 8;
			int cellHeight = (FixedMath.extent(240) * 320) >> 8;
			ScrollContainer levelGrid = new ScrollContainer(15, 40, 80, 400, 160, 1600, 160, 1);
			levelGrid.setScrollPosition(400);
			int top = 80 - (cellHeight >> 1);
			// Lays out 15 levels four to a page in a 2 by 2 grid. j & 1 picks the column, j >> 1 &
			// 1 picks the row, and k * 400 moves to the next 400-wide page. For example, i = 5
			// gives k = 1 and j = 1, which is the right column, top row, second page. The last
			// page holds only 3 cells.
			for (int i = 0, k = 0; k < 4; k++) {
				if (i >= 15) break;
				int left = 200 - (cellWidth >> 1);
				for (int j = 0; j < 4 && i < 15; j++, i++) {
					levelGrid.addChild(
							new Widget(i + 256, 4, i + 240, 1),
							left + (cellWidth * (j & 1)) + (k * 400),
							top + ((cellHeight * (j >> 1 & 1))),
							0);
				}
			}
			addStage(new StageManager(10, 7, levelGrid, 6));
			
			// Create ranking selection and ranking lists
			createBonusStages();
			break;
		}
		case 1: {
			// The pause-style menu has stage 3 plus the three ranking stages. Resume (id 12) exits
			// with code 0, and id 13 saves and exits with code -1.
			stages = new StageManager[5];
			ScrollContainer layer = new ScrollContainer(2, 115, 110, 250, 100, 0, 0, 0);
			Widget resumeButton = new Widget(12, 1, 14, 1);
			layer.addChild(resumeButton, 125, 0, 16);
			// Spaces rows at 320/256 of the button height.
			int yOff = (resumeButton.getHeight() * 320) >> 8;
			layer.addChild(new Widget(13, 1, 15, 1), 125, yOff, 16);
			layer.arrangeChildren(1);
			layer.fitContent();
			addStage(new StageManager(3, 3, layer, 2));
			createBonusStages();
			break;
		}
		}
		
		// The HUD covers the whole 480 by 320 screen. Back (id 7) pops a stage, help (id 23) opens
		// popup 8, and the id -1 indicator only changes state.
		hud = new ScrollContainer(4, 0, 0, 480, 320, 0, 0, 4);
		backButton = new Widget(7, 0, 117, 0);
		hud.addChild(backButton, 5, 315, 49);
		helpButton = new Widget(23, 0, 116, 0);
		hud.addChild(helpButton, 475, 5, 19);
		soundButton = new Widget(-1, 7, -1, 0);
		hud.addChild(soundButton, 475, 315, 51);
		hud.setMode(2);
	}

	/**
	 * Rebuilds the list each time stage 6 or 7 is activated. An empty board shows a single message
	 * widget, and each row otherwise shows "label.", the name and the score with thousands
	 * grouping.
	 */
	private static void buildRankingList(StageManager entry, boolean type) {
		ScrollContainer layer = entry.layer;
		layer.clearChildren();
		ScoreList board = SocialManager.getBoard(type);
		if (board.getCount() == 0) {
			// Empty ranking list
			layer.addChild(new Widget(-1, 5, 35, 1), 0, 0, 0);
		} else {
			// Add all ranking entries
			int yOff = 0;
			for (int i = 0; i < board.getCount(); i++) {
				Widget row = new Widget(-1, 6, -1, 1);
				row.setLeftText(board.getLabel(i) + ".");
				row.setText(board.getName(i));
				row.setRightText(HudDrawer.formatThousands(board.getScore(i)));
				// yOff grows before the row is added, so the first row sits one row height down
				// rather than at 0.
				yOff += row.getHeight();
				layer.addChild(row, 0, yOff, 17);
			}
			layer.fitContent();
		}
		layer.fitContent();
	}

	/**
	 * Adds stage 8, whose activation calls GlRenderer.beginFrame and whose draw pass calls
	 * endFrame. It is lost if the stage array is already full.
	 */
	public static void pushScreen(ScrollContainer layer)
	{
		// Register a new stage with given widget
		addStage(new StageManager(8, 23, layer, 14));
	}

	/**
	 * Maps a widget id to an action. Ids from 512 are list entries, ids from 256 are levels, and
	 * smaller ids go through the switch. An id with no case, such as -1, does nothing.
	 */
	private static void handleButton(Widget button)
	{
		if (button == null)
		{
			return; 
		}
		
		int id = button.getLayer();
		if (id >= 512)
		{
			// Popup for the selected list entry
			dialog = Popup.createLocalizedPopup(-1, id - 512 + 51, 250, 150, 1);
			dialog.open();
		}
		else if (id >= 256)
		{
			// Level selection
			int lvl = id - 256;
			// Choosing a different level stores it in the byte flagsC and leaves the menu with
			// code -1, while re-choosing the current level only goes back one stage.
			if (lvl != FlagRegister.flagsC) // new level selected
			{
				FlagRegister.flagsC = (byte)lvl;
				requestExit(-1);
			}
			else // already lvl selected
			{
				popStage();
			}				
		}
		else
		{
			switch (id)
			{
			case 0:
				KeyBindings
						.lookup(11);
				requestExit(0);
				break;
			case 1:
				goToStage(1);
				break;
			case 2:
				goToStage(4);
				break;
			case 3:
				// Without the feature, popup 7 opens, and the stage 8 handler in update acts on
				// its choice. Otherwise the share text includes the formatted coin total below
				// 100000 and uses string 86 at or above it.
				if (!SocialManager.isFeatureAvailable()) {
					dialog = Popup.createScorePopup(7, 34, 350, 150);
					dialog.open();
					break;
				}
				
				if (GlRenderer.getCoins() < 100000)
				{
					SocialManager.setShareText(StringTable
							.getString(84)
							+ HudDrawer.formatThousands(GlRenderer
									.getCoins()) + StringTable.getString(85));
				}
				else
				{
					SocialManager.setShareText(StringTable
							.getString(86));
				}
				break;
			case 4:
				// Scores
				goToStage(5);
				break;
			case 5:
				goToStage(2);
				break;
			case 6:
				goToStage(9);
				break;
			case 7:
				popStage();
				break;
			case 8:
				// Each toggle copies the widget's flipped state into its FlagRegister bit. Music
				// (bit 2) also makes the player re-read the setting.
				FlagRegister.setFlag(1, button.isFlipped());
				KeyBindings.lookup(23);
				break;
			case 9:
				dialog = Popup.createScorePopup(5, 33, 300, 200);
				dialog.open();
				break;
			case 10:
				FlagRegister.setFlag(2, button.isFlipped());
				MusicPlayer.refreshEnabled();
				break;
			case 11:
				FlagRegister.setFlag(8, button.isFlipped());
				break;
			case 12:
				MusicPlayer.resume();
				requestExit(0);
				break;
			case 13:
				// Save and leave the menu
				FacebookPoster.saveState();
				requestExit(-1);
				break;
			case 15:
				// The ranking lists need a signed-in user, so confirmStage may show a popup before
				// navigating.
				confirmStage(6);
				break;
			case 16:
				confirmStage(7);
				break;
			case 17:
				dialog = Popup.createScorePopup(1, 28, 400, 200);
				dialog.open();
				break;
			case 18:
				dialog = Popup.createScorePopup(2, 29, 400, 200);
				dialog.open();
				break;
			case 19:
				// Level selection
				goToStage(10);
				break;
			case 20:
				FlagRegister.setFlag(16, button.isFlipped());
				break;
			case 21:
				BossScene.skipWait = true;
				break;
			case 22:
				// Scores
				goToStage(5);
				break;
			case 23:
				dialog = Popup.createScorePopup(8, 89, 350, 175);
				dialog.open();
				break;
			}
		}
	}

	/**
	 * An open dialog takes every press. Otherwise the press reaches the current layer only when
	 * that stage is fully in (state 2) and the HUD did not take it.
	 */
	public static boolean onPress(int x, int y)
	{
		if (dialog != null && dialog.isOpen())
		{
			return dialog.tryPress(x, y);
		}
		
		return (current != null && current.state == 2 &&
				!hud.onPress(x, y) && current.layer != null) ?
				current.layer.onPress(x, y) : false;
	}

	/**
	 * Only an inactive stage can start entering. The stage being left becomes the parent unless
	 * flag bit 1 is set, and passing null keeps the old parent. The method returns false on both
	 * paths.
	 */
	private boolean activate(StageManager child)
	{
		if (state != 0)
		{
			return false;
		}
		
		if (child != null && (flags & 1) == 0)
		{
			parent = child;
		}
		
		state = 1;
		progress = 0;
		switch (stageId)
		{
		case 0:
			if (!MusicPlayer.isPlaying())
			{
				MusicPlayer.play(0);
			}
			break;
		case 3:
			if (MusicPlayer.isPlaying())
			{
				MusicPlayer.pause();
			}
			break;
		case 6:
			// The two ranking stages fill from different boards, chosen by the boolean.
			buildRankingList(findStage(stageId), true);
			break;
		case 7:
			buildRankingList(findStage(stageId), false);
			break;
		case 8:
			GlRenderer.beginFrame();
			break;
		}
		
		if (layer != null)
		{
			layer.stopScroll();
			layer.setMode(1);
			// Unless the layer has flag 8, it is moved to -height so that it starts above the
			// screen and update slides it in.
			if ((layer.getFlags() & 8) == 0)
			{
				layer.setPosition(layer.getX(), -layer.getHeight());
			}
		}
		
		return false;
	}

	public static void clearStages()
	{
		stages = null;
		current = null;
	}

	public static void pushStage(int nextStageId)
	{
		// Ignored while a session is already active, so only the first call after startMode or
		// after an exit finishes starts a stage. A negative or unknown id does nothing.
		if (transitioning || nextStageId < 0)
		{
			return;
		}
		
		StageManager next = findStage(nextStageId);
		if (next != null)
		{
			next.activate(current);
			current = next;
			transitioning = true;
			exitPending = false;
			exitCode = 0;
		}
	}

	private static void addStage(StageManager stage)
	{
		// Silently drops stages past the array length.
		if (stageCount < stages.length)
		{
			stages[stageCount++] = stage;
		}
	}

	public static boolean onDrag(int x, int y)
	{
		if (dialog != null && dialog.isOpen())
		{
			return dialog.isOver(x, y);
		}
		
		// A drag reaches the layer only if the layer reports it is dragging, which presumably
		// means a press on it began the drag.
		return (current != null && current.state == 2 &&
				!hud.onDrag(x, y) && current.layer != null &&
				current.layer.isDragging()) ?
				current.layer.onDrag(x, y) : false;
	}

	public static StageManager findStage(int id)
	{
		// Returns the first stage with the id, or null if there is none.
		for (int i = 0; i < stageCount; i++)
		{
			if (stages[i].stageId == id)
			{
				return stages[i];
			}
		}
		
		return null;
	}

	public static boolean isTransitioning()
	{
		return transitioning;
	}

	public static boolean onRelease(int x, int y)
	{
		if (dialog != null && dialog.isOpen())
		{
			return dialog.tryRelease(x, y);
		}
		
		return (current != null && current.state == 2 &&
				!hud.onRelease(x, y) && current.layer != null &&
				current.layer.isDragging()) ?
				current.layer.onRelease(x, y) : false;
	}

	public static int getExitCode() {
		return exitCode;
	}

	/**
	 * Dialogs and scrolling advance by a fixed step of 20, and delta is not used.
	 */
	public static void update(int delta)
	{
		// The back button is enabled only when there is somewhere to go back to and nothing else
		// is in progress. The help button below follows the same rule on stage 0 once BossScene is
		// ready.
		if (current != null && current.parent != null && dialog == null && !exitPending)
		{
			if (!backButton.isEnabled())
				backButton.setState(1);
		}
		else if (backButton.isEnabled())
		{
			backButton.setState(0);
		}
		
		if (current != null && current.stageId == 0 && BossScene.isReady() && dialog == null && !exitPending)
		{
			if (!helpButton.isEnabled())
				helpButton.setState(1);
		}
		else if (helpButton.isEnabled())
		{
			helpButton.setState(0);
		}
		
		hud.updateScroll(20);
		dialogUpdate:
		if (dialog != null)
		{
			dialog.update(20);
			if (!dialog.isOpen())
			{
				// A closed dialog is handled by the current stage id and dialog handle, and
				// selection 1 or 0 picks the confirming choice. After the switch the dialog is
				// cleared.
				Popup p = dialog;
				int dlg = p.getHandle();
				switch (current.stageId)
				{
				case 0:
					if (p.getHandle() == 8 && p.getSelection() == 1)
					{
						requestExit(-2);
					}
					break;
				case 1:
					switch (dlg) {
					case 1:
						if (p.getSelection() == 1) {
							SocialManager.beginSignIn();
							popStage();
						}
						break;
					case 2:
						if (p.getSelection() == 1) {
							SocialManager.openProfile();
							popStage();
						}
						break;
					case 5:
						if (p.getSelection() == 1) {
							AchievementTracker.clearCounts();
							Counters.reset();
							FacebookPoster.saveState();
							popStage();
						}
						break;
					}
					break;
				case 5:
					switch (dlg) {
					case 4:
						if (p.getSelection() == 0) {
							goToStage(pendingStageId);
						}
						break;
					case 3:
						if (p.getSelection() == 0) {
							// The labelled break skips the dialog = null below, so the newly
							// opened popup 4 stays in place.
							dialog = Popup.createLocalizedPopup(4, 32, 240, 160, 2);
							dialog.open();
							// Keep the dialog that was just opened
							break dialogUpdate;
						}
						break;
					case 6:
						if (p.getSelection() == 1) {
							SocialManager.beginSignIn();
							// confirmStage may replace dialog or navigate, and the break keeps
							// whatever it left there.
							confirmStage(pendingStageId);
							// Keep the dialog reference unchanged
							break dialogUpdate;
						} else {
							popStage();
						}
						break;
					}
					break;
				case 8:
					if (dlg == 7)
					{
						if (p.getSelection() == 1)
						{
							if (GlRenderer.getCoins() < 100000)
							{
								SocialManager.share(
										StringTable
												.getString(84)
												+ HudDrawer.formatThousands(GlRenderer
														.getCoins())
												+ StringTable
														.getString(85));
							}
							else
							{
								SocialManager
										.share(StringTable.getString(86));
							}
						}
					}
					break;
				}
				
				dialog = null;
			}
		}
		else
		{
			Widget selected = hud.findSelectedChild();
			if (selected != null)
			{
				handleButton(selected);
			}
			
			for (int i = 0; i < stageCount; i++)
			{				
				StageManager next = stages[i];
				if (next.state != 0)
				{
					int x = next.layer.getX();
					// Centres the layer vertically on the 320-high screen. A height of 160 gives y
					// = 80. Panels with bits 2 and 8 and a title move down by 3/4 of the shake
					// offset.
					int y = ((320 - next.layer.getHeight()) >> 1);
					if ((next.flags & 2) != 0 && (next.flags & 8) != 0 && next.titleKey >= 0)
					{
						y += (Palette.shakeOffsets[0] * 384) >> 9;
					}
					
					Widget selectedChild;
					switch (next.state)
					{
					case 1:
						if (next.progress < 65536)
						{
							// Each tick adds 3000 out of 65536, so a slide takes 22 ticks. The
							// layer switches to mode 2 and becomes clickable only at the end.
							next.progress += 3000;
							if (next.progress >= 65536)
							{
								next.progress = 65536;
								if (next.layer != null)
								{
									next.layer.setMode(2);
								}
								next.state = 2;
								next.fadingOut = false;
							}
							
							if ((next.layer.getFlags() & 8) == 0)
							{
								// (progress * 90) >> 16 maps progress 0..65536 onto a cosine angle
								// of 0..90.
								next.layer.setPosition(x, y + (((65536 - TrigTables.cos((next.progress * 90) >> 16)) * -320) >> 16));
							}							
						}
						break;
					case 2:
						if (next.layer != null)
						{
							// Only fully active stages dispatch their selected buttons. Stages
							// still sliding ignore them.
							selectedChild = next.layer.findSelectedChild();
							if (selectedChild != null)
							{
								handleButton(selectedChild);
							}
						}
						break;
					case 3:
						if (next.progress > 0)
						{
							// The reverse of entry: progress falls by 3000 per tick, and at 0 the
							// stage becomes inactive with its layer in mode 0.
							next.progress -= 3000;
							if (next.progress <= 0)
							{
								next.progress = 0;
								if (next.layer != null)
								{
									next.layer.setMode(0);
								}
								next.state = 0;
							}
							
							if ((next.layer.getFlags() & 8) == 0)
							{
								next.layer.setPosition(x, y + (((65536 - TrigTables.cos((next.progress * 90) >> 16)) * -320) >> 16));
							}
						}
						break;
					}
					
					if (next.layer != null)
					{
						next.layer.updateScroll(20);
					}
				}
				
				// displayProgress follows progress except for stage 0 after it starts leaving,
				// when it keeps rising to 65536 while progress falls.
				if (!next.fadingOut)
				{
					next.displayProgress = next.progress;
				}
				else if (next.displayProgress < 65536)
				{
					next.displayProgress += 3000;
					if (next.displayProgress >= 65536)
					{
						next.displayProgress = 65536;
					}
				}
			}
			
			// Ends the session once the stage that was current at exit time has fully slid out.
			// After this isTransitioning returns false and getExitCode holds the requested code.
			if (transitioning && exitPending && current.state == 0)
			{
				transitioning = false;
				exitPending = false;
				current = null;
			}
		}
		
		if (soundButton != null)
		{
			if (SocialManager.isBusy())
			{
				soundButton.setState(1);
			}
			else
			{
				soundButton.setState(0);
			}
		}
		
		// Update active dialog
		if (dialog != null)
		{
			// Popups 3 and 4 close on their own when the sign-in state settles. They select 0 if
			// logged in and -1 otherwise, which drives the stage 5 handling above on a later tick.
			if (dialog.getHandle() == 3)
			{
				if (!SocialManager.isSigningIn() && dialog.isOpen())
				{
					if (SocialManager.isLoggedIn())
					{
						dialog.select(0);
					}
					else
					{
						dialog.select(-1);
					}
				}
			}
			else if (dialog.getHandle() == 4)
			{
				if (!SocialManager.isDone() && dialog.isOpen())
				{
					if (SocialManager.isLoggedIn())
					{
						dialog.select(0);
					}
					else
					{
						dialog.select(-1);
					}
				}
			}
		}
		
		// An error is shown only when no dialog is open, and it is cleared so it appears once.
		if (SocialManager.hasError() && dialog == null)
		{
			String message = SocialManager.getErrorMessage();
			SocialManager.clearError();
			dialog = Popup.createPopup(-1, message, false, 240, 160, 1);
			dialog.open();
		}
		
		// On the options stage the toggle follows the social state. It becomes inert (id -1) while
		// busy, opens the profile popup (18) when logged in, and opens the sign-in popup (17)
		// otherwise. The id check avoids resetting the label every tick.
		if (menuType == 0 && current != null && current.stageId == 1)
		{
			if (SocialManager.isBusy())
			{
				if (toggleButton.getLayer() != -1)
				{
					toggleButton.setLayer(-1);
					toggleButton.setLabel(StringTable.getString(22));
				}
			}
			else if (SocialManager.isLoggedIn())
			{
				if (toggleButton.getLayer() != 18)
				{
					toggleButton.setLayer(18);
					toggleButton.setLabel(StringTable.getString(21));
				}
			}
			else if (toggleButton.getLayer() != 17)
			{
				toggleButton.setLayer(17);
				toggleButton.setLabel(StringTable.getString(20));
			}
		}
	}

	public static int getCurrentStageId() {
		return (current != null) ? current.stageId : -1;
	}

	/**
	 * Works once per session: it records the code and starts the current stage's slide out, and
	 * update finishes the exit. The codes used here are 0 for play and resume, -1 for level change
	 * and save, and -2 for the help popup.
	 */
	private static void requestExit(int code)
	{
		if (transitioning && !exitPending)
		{
			exitCode = code;
			exitPending = true;
			current.finishFade();
		}
	}

	/**
	 * Stages are painted in registration order, so later ones sit on top.
	 */
	public static void draw()
	{
		int i = 0;
		while (i < stageCount)
		{
			StageManager next = stages[i];
			if (next.layer != null)
			{
				if (next.state != 0 && next.progress > 0)
				{
					if ((next.flags & 2) != 0)
					{
						int x = next.layer.getX();
						int centerX = (next.layer.getWidth() >> 1) + x;
						int y = next.layer.getY();
						int height = next.layer.getHeight();
						if (next.titleKey >= 0)
						{
							y -= Palette.shakeOffsets[0];
							height += Palette.shakeOffsets[0];
						}
						
						int width = next.layer.getWidth();
						boolean isShakeMode = (next.flags & 8) != 0;
						// Stretches the panel to the layer width relative to 220/256 of sprite
						// 174's scaled width, but never narrower than the sprite, which is a scale
						// of 65536.
						int scaleX = (width << 16) / ((FixedMath.scaled(174) * 220) >> 8);
						if (scaleX < 65536)
						{
							scaleX = 65536;
						}
						
						int frame;
						if (isShakeMode)
						{
							height -= FixedMath.extent(175);
							if (height < 0)
							{
								height = 0;
							}
						}
						
						int tileHeight = FixedMath.extent(176);
						// Ceiling division. A height of 100 with 30-pixel tiles gives 4 tiles,
						// alternating sprites 176 and 177.
						int tileCount = (height + (tileHeight - 1)) / tileHeight;
						int posY = y;
						for (frame = 0; frame < tileCount; frame++)
						{
							FixedMath.drawSprite(176 + (frame & 1), centerX, posY, false, 0, 255, scaleX, 65536);
							posY += tileHeight;
						}
						
						// Draw the panel ends
						FixedMath.drawSprite(175, centerX, posY, false, 0, 255, scaleX, 65536);
						FixedMath.drawSprite(174, centerX, y, false, 0, 255, scaleX, 65536);
						FixedMath.drawSpriteAt(173, centerX, y);
						
						// Draw decoration above the panel
						int decoH = FixedMath.extent(172);
						posY = y - 62;
						// Repeats the decoration upward from 62 pixels above the panel until it
						// passes the top of the screen.
						while (posY >= 0)
						{
							FixedMath.drawSpriteAt(172, centerX, posY);
							posY -= decoH;
						}
					}
					
					if (next.titleKey >= 0)
					{
						// Draw stage title
						String title = StringTable.getString(next.titleKey);
						int titleWidth = Palette.textWidth(title, 0);
						// The title sits 1.5 shake offsets above the layer. Ranking stages 5, 6
						// and 7 and options stage 1 also get extra header sprites.
						int titleY = next.layer.getY() - ((Palette.shakeOffsets[0] * 384) >> 8);
						if ((next.flags & 16) != 0)
						{
							int x = next.layer.getX();
							int centerX = (next.layer.getWidth() >> 1) + x;
							FixedMath.drawSprite(190, centerX, titleY, false, 0, 255, 65536, 65536);
							if (next.stageId == 1) {
								FixedMath.drawSpriteAt(192, centerX, titleY);
							}
							
							if (next.stageId == 5 || next.stageId == 7 || next.stageId == 6) {
								FixedMath.drawSpriteAt(191, centerX, titleY);
							}
						}
						
						Screen.drawText(
								next.layer.getX() + ((next.layer.getWidth() - titleWidth) >> 1),
								titleY,
								title,
								0);
					}
				}
				
				// Layers without flag 8 are not drawn while fully out. Flag 8 layers are drawn
				// every frame.
				if ((next.layer.getFlags() & 8) == 0 && next.progress <= 0)
				{
					// do nothing
				}
				else
				{
					next.layer.draw();
				}
			}
			
			int stageId = next.stageId;
			if (!Transition.isFull() && stageId == 8)
			{
				GlRenderer.endFrame();
			}
			
			if (next.layer != null && (next.layer.getFlags() & 8) != 0)
			{
				// The fill amount is (65536 - displayProgress) * 128 >> 16, so it is 128 at
				// progress 0, 64 at 32768 and 0 at full.
				HudDrawer.fillTiles(((65536 - next.displayProgress) * 128) >> 16);
			}
			
			i++;
		}
		
		hud.draw();
		
		if (dialog != null)
		{
			dialog.close();
		}
	}

	private static void goToStage(int nextStageId)
	{
		// If a stage is active and no exit is pending,
		// activate the destination stage and move to it
		if (transitioning && !exitPending)
		{
			StageManager stage = findStage(nextStageId);
			if (stage != null)
			{
				stage.activate(current);
				current.finishFade();
				current = stage;
			}
		}
	}

	private static void confirmStage(int nextStageId)
	{
		// If logged in and not done, just navigate to stage
		// Otherwise show a dialog first
		if (SocialManager.isLoggedIn() && !SocialManager.isDone())
		{
			goToStage(nextStageId);
		}
		else
		{
			pendingStageId = nextStageId;
			if (SocialManager.isSigningIn())
			{
				dialog = Popup.createLocalizedPopup(3, 31, 240, 160, 2);
			}
			else if (SocialManager.isDone())
			{
				dialog = Popup.createLocalizedPopup(4, 32, 240, 160, 2);
			}
			else
			{
				dialog = Popup.createScorePopup(6, 30, 400, 200);
			}
			
			dialog.open();
		}
	}

	/**
	 * Starts the slide out only from state 2, with progress at full. Leaving stage 0 also starts
	 * its separate displayProgress rise, and leaving options calls saveState.
	 */
	private boolean finishFade()
	{
		if (state != 2)
		{
			return false;
		}
		
		if (stageId == 0)
		{
			findStage(0).fadingOut = true;
		}
		
		switch (stageId)
		{
		case 1:
			FacebookPoster.saveState();
			break;
		}
		
		state = 3;
		progress = 65536;
		if (layer != null)
		{
			layer.setMode(1);
		}
		return true;
	}

	/**
	 * Goes back only when a parent exists and no exit is pending. Activating the parent with null
	 * keeps that parent's own back link, and the method returns true when it navigated.
	 */
	private static boolean popStage()
	{
		if (transitioning && !exitPending && current.parent != null)
		{
			current.finishFade();
			current.parent.activate(null);
			current = current.parent;
			return true;
		}
		return false;
	}

	private static void createBonusStages()
	{
		ScrollContainer rankingMenu;
		ScrollContainer plainBoardList;
		Widget button;
		int yOff;
		// Create ranking selection screen
		rankingMenu = new ScrollContainer(50, 115, 97, 250, 125, 0, 0, 0);
		// Ids 15 and 16 go through confirmStage to stages 6 and 7.
		button = new Widget(15, 13, 19, 1);
		button.setIcon(188);
		rankingMenu.addChild(button, 125, 0, 0);
		yOff = (button.getHeight() * 288) >> 8;
		button = new Widget(16, 13, 18, 1);
		button.setIcon(189);
		rankingMenu.addChild(button, 125, yOff, 0);
		rankingMenu.arrangeChildren(13);
		rankingMenu.fitContent();
		addStage(new StageManager(5, 5, rankingMenu, 18));
		
		// Create ranking list filled from the board without flag
		plainBoardList = new ScrollContainer(50, 15, 85, 450, 150, 0, 0, 2);
		// Starts empty, and buildRankingList fills it each time the stage is activated.
		addStage(new StageManager(7, 18, plainBoardList, 22));
		
		// Create ranking list filled from the board with flag
		ScrollContainer flaggedBoardList = new ScrollContainer(52, 15, 85, 450, 150, 0, 0, 2);
		addStage(new StageManager(6, 19, flaggedBoardList, 22));
	}

	public final ScrollContainer getLayer() {
		return layer;
	}
}
