/*
 * Runs the game's menu screens as a table of panels that slide in and out. loadStages builds the
 * stage set for a mode (main menu or pause), and activate opens one of them. Each update call
 * advances every visible panel's slide animation, passes the focused control of the overlay or of
 * a shown panel to handleButton, and applies the choice of any dialog that has closed against the
 * current stage. Touch events from onPress, onRelease and onDrag go to an open dialog if there is
 * one; otherwise, once the current stage is fully shown, they go to the overlay and then to that
 * stage's panel. switchTo and goBack move between stages through shared static state, and
 * requestTransition slides the current stage out, after which update ends the session and
 * getResult reports the chosen code.
 */
package game.stage;

import app.network.social.ReportScoreAction;
import app.network.social.SessionStoreTask;
import app.play.PlayScene;
import app.social.flow.BitFlags;
import app.social.flow.Joypad;
import app.social.flow.MusicPlayer;
import app.social.flow.Score;
import app.social.flow.ScoreBoard;
import app.social.flow.SocialFlow;
import app.social.flow.Transition;
import app.social.flow.ViewOffsets;
import app.ui.widget2.Control;
import app.ui.widget2.ScrollPanel;
import app.util.Language;
import app.util.StringTable;
import app.util.TrigTables;
import app.graphics.Canvas;
import app.graphics.Font;
import app.graphics.SpriteRenderer;

/**
 * Each instance is one menu screen: a panel, its title key, its behaviour flags and its slide
 * state; the static side keeps the registry, the single current stage and the one dialog.
 */
public final class StageManager
{
	/**
	 * True from activate until the current stage has finished sliding out after requestTransition;
	 * isActive reports it, and switchTo, goBack and requestTransition do nothing while it is
	 * false.
	 */
	private static boolean s_paused;

	/**
	 * Set once requestTransition starts the exit; while true, further transitions and back
	 * navigation are refused and the back and info buttons are disabled.
	 */
	private static boolean s_transitioning;

	/**
	 * Code passed to requestTransition (0, -1 or -2 here); getResult reads it after the session
	 * ends, and activate resets it to 0.
	 */
	private static int s_pendingResult;

	/**
	 * Stage id that showMenu wanted to open while the social service was not ready; the dialog
	 * handlers in update use it once the user confirms.
	 */
	private static int s_pendingArg;

	/**
	 * Stage that receives input and back navigation; null before activate and after a finished
	 * exit.
	 */
	private static StageManager s_current;

	/**
	 * At most one modal dialog; while it is non-null, update skips the stage loop and services
	 * only the dialog, and while it is open it takes all touch input.
	 */
	private static Dialog dialog;

	/**
	 * Screen-wide layer holding the back, info and menu buttons; it is drawn above all stages and
	 * gets input before the current panel.
	 */
	private static ScrollPanel overlay;

	/**
	 * Overlay control with id 7, which handleButton routes to goBack; update enables it only when
	 * back navigation is possible.
	 */
	private static Control backButton;

	/**
	 * Overlay control with id 23, which opens dialog 8; enabled only on the main stage while
	 * PlayScene is active.
	 */
	private static Control infoButton;

	/**
	 * Overlay control with id -1, so handleButton does nothing for it; update sets its style from
	 * SocialFlow.isLoading.
	 */
	private static Control menuButton;

	/**
	 * Last row of the options panel; update rebinds its id and text from the social state, so a
	 * tap reaches case 17, case 18 or nothing.
	 */
	private static Control actionButton;

	/**
	 * Mode passed to loadStages: 0 builds the main menu set and 1 the pause set; update rebinds
	 * actionButton only in mode 0.
	 */
	private static int mode;

	/**
	 * Number of filled slots in stages; findStage, update and draw only look below it.
	 */
	private static int stageCount;

	/**
	 * Drawing follows registration order, so stages registered later paint over earlier ones.
	 */
	private static StageManager[] stages;

	/**
	 * Set on the main stage when it starts to slide out; while set, displayProgress keeps climbing
	 * to 65536 instead of following progress, and it is cleared when a slide-in completes.
	 */
	private boolean finished;

	private int id;

	/**
	 * 0 hidden, 1 sliding in, 2 fully shown and taking input, 3 sliding out.
	 */
	private int state;

	private ScrollPanel view;

	/**
	 * Stage that goBack returns to; enter sets it unless flag value 1 is present.
	 */
	private StageManager parent;

	/**
	 * Slide position in 16.16 fixed point, 0 hidden to 65536 fully in, stepped by 3000 per update,
	 * so 22 updates each way.
	 */
	private int progress;

	/**
	 * Copy of progress that draw uses for the background fade; see finished.
	 */
	private int displayProgress;

	/**
	 * String table key of the title drawn above the panel; a negative value means no title and no
	 * extra frame room for one.
	 */
	private int labelKey;

	/**
	 * Value 1 stops enter from recording a parent, 2 draws a frame, 8 adds a footer to that frame
	 * and lowers the panel, 16 draws a backdrop behind the title.
	 */
	private int flags;

	/**
	 * New stages start hidden with no parent; register adds them to the table.
	 */
	private StageManager(int id, int labelKey, ScrollPanel view, int flags)
	{
		this.id = id;
		this.labelKey = labelKey;
		this.view = view;
		this.parent = null;
		this.state = 0;
		this.progress = 0;
		this.displayProgress = 0;
		this.flags = flags;
	}

	/**
	 * Rebuilds the whole stage table for a mode and resets all navigation state, dropping any
	 * earlier dialog and current stage; activate then looks stages up in this table. The arrays
	 * are sized larger than the stages built here, leaving room for others such as the one
	 * showCredits adds.
	 */
	public static void loadStages(int mod)
	{
		clearStages();
		stages = null;
		s_current = null;
		dialog = null;
		mode = mod;
		s_paused = false;
		s_transitioning = false;
		stageCount = 0;
		s_pendingResult = 0;
		// In the main menu the social service is started on first entry or, if it is already
		// running and ready, told it has been displayed.
		if (mode == 0)
		{
			if (!SocialFlow.isActive())
			{
				SocialFlow.start();
			}
			else if (SocialFlow.isReady())
			{
				SocialFlow.markDisplayed();
			}
		}
		switch (mode)
		{
		case 0:
			stages = new StageManager[11];
			ScrollPanel mainPanel = new ScrollPanel(8, 0, 768, 1024, 768, 0, 0, 8);
			Control shareButton = new Control(3, 4, 210, 0);
			Control playArea = new Control(0, 10, -1, 1);
			Control resumeArea = new Control(21, 10, -1, 1);
			int languageOffset = Language.getLanguage4();
			Control helpButton = new Control(2, 4, languageOffset + 255, 1);
			Control scoresButton = new Control(4, 4, languageOffset + 285, 1);
			Control optionsButton = new Control(1, 4, languageOffset + 300, 1);
			Control playButton = new Control(0, 4, languageOffset + 270, 1);
			Control guideButton = new Control(6, 4, languageOffset + 315, 1);
			mainPanel.addChild(playButton, 552, 296, 0);
			mainPanel.addChild(helpButton, 182, 98, 0);
			mainPanel.addChild(shareButton, 175, 438, 0);
			mainPanel.addChild(scoresButton, 174, 152, 0);
			mainPanel.addChild(optionsButton, 192, 341, 0);
			mainPanel.addChild(guideButton, 176, 232, 0);
			// Ids 0 and 21 route to the play transition and to PlayScene.reloading; their extent
			// is set from half width and half height instead of a sprite.
			playArea.setHalfWidth(388);
			playArea.setHalfHeight(256);
			mainPanel.addChild(playArea, 552, 445, 0);
			resumeArea.setHalfWidth(179);
			resumeArea.setHalfHeight(285);
			mainPanel.addChild(resumeArea, 800, 560, 0);
			// The root stage has flag value 1, so enter never gives it a parent and goBack stops
			// there.
			StageManager.register(new StageManager(0, -1, mainPanel, 1));
			// Options rows are stacked with a gap: each y advances by the previous row's height
			// times 288/256, so a 64-pixel row moves the next one down 72. The toggles start from
			// the saved BitFlags bits (2, 1 and 16) that handleButton writes back.
			ScrollPanel optionsPanel = new ScrollPanel(7, 290, 147, 700, 458, 0, 0, 2);
			Control musicToggle = new Control(10, 2, 10, 1);
			musicToggle.setValue(BitFlags.isSet(2));
			optionsPanel.addChild(musicToggle, 350, 0, 0);
			int y1 = (musicToggle.getHeight() * 288 >> 8) + 0;
			Control soundToggle = new Control(8, 2, 9, 1);
			soundToggle.setValue(BitFlags.isSet(1));
			optionsPanel.addChild(soundToggle, 350, y1, 0);
			int y2 = y1 + (soundToggle.getHeight() * 288 >> 8);
			Control extraToggle = new Control(20, 2, 12, 1);
			extraToggle.setValue(BitFlags.isSet(16));
			optionsPanel.addChild(extraToggle, 350, y2, 0);
			int y3 = y2 + (extraToggle.getHeight() * 288 >> 8);
			Control selectButton = new Control(19, 1, 13, 1);
			selectButton.setTint(0);
			optionsPanel.addChild(selectButton, 350, y3, 0);
			int y4 = y3 + (selectButton.getHeight() * 288 >> 8);
			Control resetButton = new Control(9, 1, 8, 1);
			resetButton.setTint(0);
			optionsPanel.addChild(resetButton, 350, y4, 0);
			int y5 = y4 + (resetButton.getHeight() * 288 >> 8);
			(actionButton = new Control(17, 1, 20, 1)).setTint(0);
			optionsPanel.addChild(actionButton, 350, y5, 0);
			optionsPanel.layoutChildren(2);
			// After layout the panel is narrowed to its content and centred on the 1280-wide
			// screen: a span of 700 gives x = (1280 - 700) >> 1 = 290.
			int contentWidth = optionsPanel.contentSpan();
			optionsPanel.setWidth(contentWidth);
			optionsPanel.setPosition(1280 - contentWidth >> 1, 147);
			optionsPanel.layout();
			StageManager.register(new StageManager(1, 2, optionsPanel, 30));
			// Help entries get ids 512 to 526, which handleButton turns into dialogs with text 51
			// to 65.
			StageManager helpStage = new StageManager(4, 4, new ScrollPanel(15, 340, 201, 600, 350, 0, 0, 2), 6);
			int entryY = 0;
			int index = 0;
			while (index < 15)
			{
				Control entry = new Control(index + 512, 9, index + 36, 1);
				entry.setStateIndex(index);
				helpStage.view.addChild(entry, 300, entryY, 0);
				entryY += entry.getHeight() * 288 >> 8;
				index += 1;
			}
			helpStage.view.layout();
			StageManager.register(helpStage);
			// The guide panel shows 700 pixels of a 2100-wide strip and starts scrolled to 700;
			// its controls have id -1, so handleButton does nothing for them. Two of them are
			// raised above y 300 by one and a half times the height of the 201 control.
			StageManager guideStage = new StageManager(9, 6, new ScrollPanel(10, 290, 226, 700, 300, 2100, 300, 1), 6);
			guideStage.view.scrollTo(700);
			guideStage.view.addChild(new Control(-1, 8, 207, 1), 320, 150, 3);
			guideStage.view.addChild(new Control(-1, 8, 206, 1), 380, 150, 1);
			guideStage.view.addChild(new Control(-1, 8, 204, 1), 1050, 150, 0);
			guideStage.view.addChild(new Control(-1, 8, 202, 1), 1370, 300, 51);
			Control tallImage = new Control(-1, 8, 201, 1);
			guideStage.view.addChild(tallImage, 730, 300, 49);
			int imageHeight = tallImage.getHeight();
			guideStage.view.addChild(new Control(-1, 8, 200, 1), 1370, 300 - (imageHeight * 3 >> 1), 51);
			guideStage.view.addChild(new Control(-1, 8, 205, 1), 1750, 150, 0);
			guideStage.view.addChild(new Control(-1, 8, 199, 1), 2070, 300 - (imageHeight * 3 >> 1), 51);
			guideStage.view.addChild(new Control(-1, 8, 203, 1), 2070, 300, 51);
			guideStage.view.addChild(new Control(-1, 8, 201, 1), 1430, 300, 49);
			StageManager.register(guideStage);
			// Selection cells are sized from sprite 240 scaled by 320/256, that is 1.25 times.
			int cellWidth = SpriteRenderer.spriteWidth(240) * 320 >> 8;
			int cellHeight = SpriteRenderer.spriteHeight(240) * 320 >> 8;
			ScrollPanel selectPanel = new ScrollPanel(15, 240, 216, 800, 320, 3200, 320, 1);
			selectPanel.scrollTo(800);
			int gridTop = 160 - (cellHeight >> 1);
			int itemIndex = 0;
			int page = 0;
			// 2x2 grid per page, 15 items in all
			while (page < 4 && itemIndex < 15)
			{
				// Each page is 800 wide; item i lands on page i / 4, column i & 1 and row (i >> 1)
				// & 1. Item 5, for example, sits at x = gridLeft + cellWidth + 800, y = gridTop,
				// and the last page holds only three items.
				int gridLeft = 400 - (cellWidth >> 1);
				int cell = 0;
				while (cell < 4 && itemIndex < 15)
				{
					// Ids 256 to 270 make handleButton treat the cell as a selection value from 0
					// to 14.
					selectPanel.addChild(new Control(itemIndex + 256, 4, itemIndex + 240, 1), (cell & 1) * cellWidth + gridLeft + page * 800, (cell >> 1 & 1) * cellHeight + gridTop, 0);
					cell += 1;
					itemIndex += 1;
				}
				page += 1;
			}
			StageManager.register(new StageManager(10, 7, selectPanel, 6));
			// The scores stage and both leaderboard stages are added in both modes.
			StageManager.registerMenus();
			break;
		case 1:
			stages = new StageManager[5];
			// The pause set has stage 3 with resume (id 12) and save-and-quit (id 13), spaced at
			// 320/256 of the first item's height.
			ScrollPanel pausePanel = new ScrollPanel(2, 390, 276, 500, 200, 0, 0, 0);
			Control firstItem = new Control(12, 1, 14, 1);
			pausePanel.addChild(firstItem, 250, 0, 16);
			int secondY = (firstItem.getHeight() * 320 >> 8) + 0;
			pausePanel.addChild(new Control(13, 1, 15, 1), 250, secondY, 16);
			pausePanel.layoutChildren(1);
			pausePanel.layout();
			StageManager.register(new StageManager(3, 3, pausePanel, 2));
			StageManager.registerMenus();
			break;
		default:
			break;
		}
		// The overlay is rebuilt for every mode, so its buttons exist whenever update runs.
		overlay = new ScrollPanel(4, 0, 0, 1280, 752, 0, 0, 4);
		backButton = new Control(7, 0, 117, 0);
		overlay.addChild(backButton, 10, 742, 49);
		infoButton = new Control(23, 0, 116, 0);
		overlay.addChild(infoButton, 1270, 10, 19);
		menuButton = new Control(-1, 7, -1, 0);
		overlay.addChild(menuButton, 1270, 742, 51);
		overlay.setMode(2);
	}

	/**
	 * Refills a leaderboard panel from the board SocialFlow picks for primary or secondary. y
	 * advances before each row is added, so the first row sits one row height down. An empty board
	 * shows a single message control with text 35 instead.
	 */
	private static void buildList(StageManager table, boolean primary)
	{
		ScrollPanel panel = table.view;
		panel.clear();
		ScoreBoard board = SocialFlow.pickTable(primary);
		if (board.getCount() != 0)
		{
			int y = 0;
			int row = 0;
			while (row < board.getCount())
			{
				Control entry = new Control(-1, 6, -1, 1);
				entry.setLeftText(board.getRankLabel(row) + ".");
				entry.setLabel(board.getPlayerName(row));
				entry.setRightText(ReportScoreAction.formatThousands(board.getScore(row)));
				y += entry.getHeight();
				panel.addChild(entry, 0, y, 17);
				row += 1;
			}
			panel.layout();
		}
		else
		{
			panel.addChild(new Control(-1, 5, 35, 1), 0, 0, 0);
		}
		panel.layout();
	}

	/**
	 * Registers a panel built elsewhere as stage 8, if the table still has a free slot; entering
	 * it lays out ResultScreen, and flags 14 give it a frame with a footer.
	 */
	public static void showCredits(ScrollPanel panel)
	{
		StageManager.register(new StageManager(8, 23, panel, 14));
	}

	/**
	 * Maps a control id to an action: ids from 512 open the matching help dialog, ids from 256
	 * pick a selection value, and smaller ids go through the switch. Null and unlisted ids do
	 * nothing.
	 */
	private static void handleButton(Control control)
	{
		if (control != null)
		{
			int id = control.getId();
			if (id >= 512)
			{
				int entry = id - 512;
				StageManager.dialog = Dialog.createByTextId(-1, entry + 51, 500, 300, 1);
				StageManager.dialog.open();
			}
			else
			{
				if (id >= 256)
				{
					int selection = id - 256;
					// Choosing the value already stored just goes back; a new value is stored as a
					// byte and ends the session with result -1.
					if (selection != BitFlags.tempFlags)
					{
						BitFlags.tempFlags = (byte)selection;
						StageManager.requestTransition(-1);
					}
					else
					{
						StageManager.goBack();
					}
				}
				else
				{
					switch (id)
					{
					case 0:
						Joypad.readButton(11);
						StageManager.requestTransition(0);
						break;
					case 1:
						StageManager.switchTo(1);
						break;
					case 2:
						StageManager.switchTo(4);
						break;
					case 3:
						// Sharing needs SocialFlow.canSubmit; otherwise dialog 7 opens, and update
						// handles its confirmation while stage 8 is current. Scores of 100000 or
						// more use a fixed message instead of the formatted score.
						if (!SocialFlow.canSubmit())
						{
							StageManager.dialog = Dialog.create(7, 34, 700, 300);
							StageManager.dialog.open();
							break;
						}
						if (ResultScreen.getScore() < 100000)
						{
							SocialFlow.submitMessage(StringTable.getString(84) + ReportScoreAction.formatThousands(ResultScreen.getScore()) + StringTable.getString(85));
							break;
						}
						SocialFlow.submitMessage(StringTable.getString(86));
						break;
					case 4:
						StageManager.switchTo(5);
						break;
					case 5:
						StageManager.switchTo(2);
						break;
					case 6:
						StageManager.switchTo(9);
						break;
					case 7:
						StageManager.goBack();
						break;
					case 8:
						// Toggle states are written straight into the saved bit flags.
						BitFlags.setFlag(1, control.isToggled());
						Joypad.readButton(23);
						break;
					case 9:
						StageManager.dialog = Dialog.create(5, 33, 600, 400);
						StageManager.dialog.open();
						break;
					case 10:
						BitFlags.setFlag(2, control.isToggled());
						MusicPlayer.refresh();
						break;
					case 11:
						BitFlags.setFlag(8, control.isToggled());
						break;
					case 12:
						MusicPlayer.resume();
						StageManager.requestTransition(0);
						break;
					case 13:
						SessionStoreTask.saveSession();
						StageManager.requestTransition(-1);
						break;
					// The leaderboard buttons go through showMenu, which may first have to wait
					// for the social service.
					case 15:
						StageManager.showMenu(6);
						break;
					case 16:
						StageManager.showMenu(7);
						break;
					case 17:
						StageManager.dialog = Dialog.create(1, 28, 800, 400);
						StageManager.dialog.open();
						break;
					case 18:
						StageManager.dialog = Dialog.create(2, 29, 800, 400);
						StageManager.dialog.open();
						break;
					case 19:
						StageManager.switchTo(10);
						break;
					case 20:
						BitFlags.setFlag(16, control.isToggled());
						break;
					case 21:
						PlayScene.reloading = true;
						break;
					case 22:
						StageManager.switchTo(5);
						break;
					case 23:
						StageManager.dialog = Dialog.create(8, 89, 700, 350);
						StageManager.dialog.open();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * An open dialog takes every press. Otherwise presses count only once the current stage is
	 * fully shown; the overlay is tried before the panel, and if the overlay takes the press the
	 * result is false.
	 */
	public static boolean onPress(int x, int y)
	{
		boolean handled;
		if ((StageManager.dialog != null) && (StageManager.dialog.isOpen()))
		{
			handled = StageManager.dialog.onTap(x, y);
		}
		else if ((StageManager.s_current == null) || (StageManager.s_current.state != 2))
		{
			handled = false;
		}
		else if (StageManager.overlay.onPress(x, y))
		{
			handled = false;
		}
		else if (StageManager.s_current.view != null)
		{
			handled = StageManager.s_current.view.onPress(x, y);
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * Starts the slide-in only from hidden; a stage that is already visible is left as it is.
	 * Returns false in every case.
	 */
	private boolean enter(StageManager previous)
	{
		if (this.state == 0)
		{
			// Root stages and calls with null keep the existing parent, so when goBack re-enters a
			// parent, that parent's own parent is not overwritten.
			if (((previous != null) && ((this.flags & 1) == 0)))
			{
				this.parent = previous;
			}
			this.state = 1;
			this.progress = 0;
			switch (this.id)
			{
			// The main stage starts music if none is playing, the pause stage pauses it,
			// leaderboards are rebuilt from fresh data (6 primary, 7 secondary), and the result
			// stage is laid out.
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
				StageManager.buildList(StageManager.findStage(this.id), true);
				break;
			case 7:
				StageManager.buildList(StageManager.findStage(this.id), false);
				break;
			case 8:
				ResultScreen.layout();
				break;
			default:
				break;
			}
			if (this.view != null)
			{
				this.view.resetScroll();
				this.view.setMode(1);
				// start above the screen unless the panel is fixed in place
				if ((this.view.getFlags() & 8) == 0)
				{
					this.view.setPosition(this.view.getX(), -this.view.getHeight());
				}
			}
		}
		return false;
	}

	/**
	 * Drops the stage table and the current stage.
	 */
	public static void clearStages()
	{
		StageManager.s_current = null;
		StageManager.stages = null;
	}

	/**
	 * Opens a stage session; ignored while one is already active or for a negative id. The stage
	 * is entered with the old current stage as its parent, and the result code is reset.
	 */
	public static void activate(int stageId)
	{
		if ((!StageManager.s_paused) && (stageId >= 0))
		{
			StageManager stage = StageManager.findStage(stageId);
			if (stage != null)
			{
				stage.enter(StageManager.s_current);
				StageManager.s_current = stage;
				StageManager.s_paused = true;
				StageManager.s_transitioning = false;
				StageManager.s_pendingResult = 0;
			}
		}
	}

	/**
	 * Appends while slots remain; any registration beyond the array length is dropped without
	 * notice.
	 */
	private static void register(StageManager stage)
	{
		if (StageManager.stageCount < StageManager.stages.length)
		{
			StageManager[] list = StageManager.stages;
			int slot = StageManager.stageCount;
			StageManager.stageCount = slot + 1;
			list[slot] = stage;
		}
	}

	/**
	 * Same routing as onPress, but through the dialog's hitTest and the onDrag handlers, and the
	 * panel gets the event only while it reports a press in progress.
	 */
	public static boolean onRelease(int x, int y)
	{
		boolean handled;
		if ((StageManager.dialog != null) && (StageManager.dialog.isOpen()))
		{
			handled = StageManager.dialog.hitTest(x, y);
		}
		else if ((StageManager.s_current == null) || (StageManager.s_current.state != 2))
		{
			handled = false;
		}
		else if (StageManager.overlay.onDrag(x, y))
		{
			handled = false;
		}
		else if ((StageManager.s_current.view != null) && (StageManager.s_current.view.isPressed()))
		{
			handled = StageManager.s_current.view.onDrag(x, y);
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * Linear search of the registered stages; returns the first with the id, or null.
	 */
	public static StageManager findStage(int stageId)
	{
		int index = 0;
		while (index < StageManager.stageCount)
		{
			if (StageManager.stages[index].id == stageId)
			{
				return StageManager.stages[index];
			}
			index += 1;
		}
		return null;
	}

	public static boolean isActive()
	{
		return StageManager.s_paused;
	}

	/**
	 * Same routing again, through the onRelease handlers, and again only for a panel with a press
	 * in progress.
	 */
	public static boolean onDrag(int x, int y)
	{
		boolean handled;
		if ((StageManager.dialog != null) && (StageManager.dialog.isOpen()))
		{
			handled = StageManager.dialog.onRelease(x, y);
		}
		else if ((StageManager.s_current == null) || (StageManager.s_current.state != 2))
		{
			handled = false;
		}
		else if (StageManager.overlay.onRelease(x, y))
		{
			handled = false;
		}
		else if ((StageManager.s_current.view != null) && (StageManager.s_current.view.isPressed()))
		{
			handled = StageManager.s_current.view.onRelease(x, y);
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * Holds the code given to requestTransition; it matters once isActive has turned false.
	 */
	public static int getResult()
	{
		return StageManager.s_pendingResult;
	}

	/**
	 * Advances one frame of the menu. It refreshes the button states first, then either services
	 * the dialog or animates the stages and handles their focused controls, and finally feeds
	 * social state back into the dialogs and the options button.
	 */
	public static void update(int elapsed)
	{
		// Back is enabled only when the current stage has a parent and no dialog or exit is under
		// way; checking isEnabled first means the style changes only on a change of state.
		if ((StageManager.s_current == null) || (StageManager.s_current.parent == null) || (StageManager.dialog != null) || (StageManager.s_transitioning))
		{
			if (StageManager.backButton.isEnabled())
			{
				StageManager.backButton.setStyle(0);
			}
		}
		else if (!StageManager.backButton.isEnabled())
		{
			StageManager.backButton.setStyle(1);
		}
		// Info is enabled only on the main stage while PlayScene is active.
		if ((StageManager.s_current == null) || (StageManager.s_current.id != 0) || (!PlayScene.isActive()) || (StageManager.dialog != null) || (StageManager.s_transitioning))
		{
			if (StageManager.infoButton.isEnabled())
			{
				StageManager.infoButton.setStyle(0);
			}
		}
		else if (!StageManager.infoButton.isEnabled())
		{
			StageManager.infoButton.setStyle(1);
		}
		StageManager.overlay.update(20);
		handleDialog:
		if (StageManager.dialog != null)
		{
			StageManager.dialog.update(20);
			// Once the dialog closes, its selection is applied according to the current stage and
			// the dialog id.
			if (!StageManager.dialog.isOpen())
			{
				Dialog closed = StageManager.dialog;
				int dialogId = closed.getId();
				switch (StageManager.s_current.id)
				{
				case 0:
					// On the main stage, selection 1 on dialog 8 (opened by the info button) ends
					// the session with result -2.
					if ((closed.getId() == 8) && (closed.getSelection() == 1))
					{
						StageManager.requestTransition(-2);
					}
					break;
				// Options dialogs 1 and 2 come from actionButton (ids 17 and 18) and 5 from the
				// reset button; selection 1 on each performs the action and then returns to the
				// parent stage.
				case 1:
					switch (dialogId)
					{
					case 1:
						if (closed.getSelection() == 1)
						{
							SocialFlow.beginExit();
							StageManager.goBack();
						}
						break;
					case 2:
						if (closed.getSelection() == 1)
						{
							SocialFlow.disconnect();
							StageManager.goBack();
						}
						break;
					case 5:
						if (closed.getSelection() == 1)
						{
							Score.reset();
							ViewOffsets.reset();
							SessionStoreTask.saveSession();
							StageManager.goBack();
						}
						break;
					}
					break;
				// Scores-stage dialogs come from showMenu: 3 while connecting, 4 while a request
				// is pending, 6 when the service is not ready. For 3 and 4 the selection is set
				// further down from the social state.
				case 5:
					switch (dialogId)
					{
					case 3:
						if (closed.getSelection() == 0)
						{
							// Selection 0 on the connecting dialog moves on to the pending-request
							// dialog.
							StageManager.dialog = Dialog.createByTextId(4, 32, 640, 376, 2);
							StageManager.dialog.open();
							// keep the new dialog
							break handleDialog;
						}
						break;
					case 4:
						if (closed.getSelection() == 0)
						{
							// Selection 0 on dialog 4 opens the stage remembered in s_pendingArg.
							StageManager.switchTo(StageManager.s_pendingArg);
						}
						break;
					case 6:
						if (closed.getSelection() == 1)
						{
							// Selection 1 on dialog 6 calls beginExit and retries showMenu for the
							// remembered stage, keeping whatever dialog that opens; any other
							// selection goes back.
							SocialFlow.beginExit();
							StageManager.showMenu(StageManager.s_pendingArg);
							break handleDialog;
						}
						StageManager.goBack();
						break;
					default:
						break;
					}
					break;
				case 8:
					if ((dialogId == 7) && (closed.getSelection() == 1))
					{
						if (ResultScreen.getScore() < 100000)
						{
							SocialFlow.queueMessage(StringTable.getString(84) + ReportScoreAction.formatThousands(ResultScreen.getScore()) + StringTable.getString(85));
						}
						else
						{
							SocialFlow.queueMessage(StringTable.getString(86));
						}
					}
					break;
				default:
					break;
				}
				// Clearing the dialog lets the stage loop run again on the next update.
				StageManager.dialog = null;
			}
		}
		else
		{
			// Overlay buttons are handled first, then the focused control of each shown stage.
			Control focused = StageManager.overlay.findFocused();
			if (focused != null)
			{
				StageManager.handleButton(focused);
			}
			int index = 0;
			while (index < StageManager.stageCount)
			{
				StageManager stage = StageManager.stages[index];
				// Every non-hidden stage is animated, not only the current one, so an old stage
				// slides out while the new one slides in.
				if (stage.state != 0)
				{
					int x = stage.view.getX();
					// Panels rest vertically centred in the 752-high area: a 458-high panel rests
					// at (752 - 458) >> 1 = 147. Framed panels with a footer and a title sit lower
					// by three quarters of the font height.
					int baseY = 752 - stage.view.getHeight() >> 1;
					if (((stage.flags & 2) != 0) && ((stage.flags & 8) != 0) && (stage.labelKey >= 0))
					{
						baseY += Font.metrics[0] * 384 >> 9;
					}
					// state 1 slides in, 2 is shown, 3 slides out
					switch (stage.state)
					{
					case 1:
						if (stage.progress < 65536)
						{
							// After 22 steps of 3000 progress reaches 65536, clamped from 66000;
							// at that point the panel switches to mode 2 and the stage counts as
							// shown.
							stage.progress += 3000;
							if (stage.progress >= 65536)
							{
								stage.progress = 65536;
								if (stage.view != null)
								{
									stage.view.setMode(2);
								}
								stage.state = 2;
								stage.finished = false;
							}
							if ((stage.view.getFlags() & 8) == 0)
							{
								// The angle runs from 0 to 90 as progress runs from 0 to 65536, so
								// 32768 gives 45; panels with view flag 8 never move.
								int ease = TrigTables.cos(stage.progress * 90 >> 16);
								stage.view.setPosition(x, baseY + ((65536 - ease) * -752 >> 16));
							}
						}
						break;
					case 2:
						// Any fully shown stage handles its focused control, even when it is not
						// current.
						if (stage.view != null)
						{
							Control pressed = stage.view.findFocused();
							if (pressed != null)
							{
								StageManager.handleButton(pressed);
							}
						}
						break;
					case 3:
						if (stage.progress > 0)
						{
							// Sliding out mirrors sliding in; at 0 the stage is hidden again and
							// its panel put in mode 0.
							stage.progress -= 3000;
							if (stage.progress <= 0)
							{
								stage.progress = 0;
								if (stage.view != null)
								{
									stage.view.setMode(0);
								}
								stage.state = 0;
							}
							if ((stage.view.getFlags() & 8) == 0)
							{
								int ease = TrigTables.cos(stage.progress * 90 >> 16);
								stage.view.setPosition(x, baseY + ((65536 - ease) * -752 >> 16));
							}
						}
						break;
					default:
						break;
					}
					if (stage.view != null)
					{
						stage.view.update(20);
					}
				}
				// Unless finished is set, displayProgress mirrors progress; once set, it climbs by
				// the same 3000 step to 65536, which draw turns into the background fade.
				if (!stage.finished)
				{
					stage.displayProgress = stage.progress;
				}
				else if (stage.displayProgress < 65536)
				{
					stage.displayProgress += 3000;
					if (stage.displayProgress >= 65536)
					{
						stage.displayProgress = 65536;
					}
				}
				index += 1;
			}
			// The exit started by requestTransition completes here, once the current stage is
			// fully hidden: the session ends and no stage is current.
			if ((StageManager.s_paused) && (StageManager.s_transitioning) && (StageManager.s_current.state == 0))
			{
				StageManager.s_paused = false;
				StageManager.s_transitioning = false;
				StageManager.s_current = null;
			}
		}
		if (StageManager.menuButton != null)
		{
			if (SocialFlow.isLoading())
			{
				StageManager.menuButton.setStyle(1);
			}
			else
			{
				StageManager.menuButton.setStyle(0);
			}
		}
		// Dialogs 3 and 4 are settled from the social state: once connecting or the pending
		// request ends, selection 0 means ready and -1 not ready, and the close handling above
		// acts on that.
		if (StageManager.dialog != null)
		{
			if (StageManager.dialog.getId() == 3)
			{
				if ((!SocialFlow.isConnecting()) && (StageManager.dialog.isOpen()))
				{
					if (SocialFlow.isReady())
					{
						StageManager.dialog.setSelection(0);
					}
					else
					{
						StageManager.dialog.setSelection(-1);
					}
				}
			}
			else if ((StageManager.dialog.getId() == 4) && (!SocialFlow.hasPendingRequest()) && (StageManager.dialog.isOpen()))
			{
				if (SocialFlow.isReady())
				{
					StageManager.dialog.setSelection(0);
				}
				else
				{
					StageManager.dialog.setSelection(-1);
				}
			}
		}
		// A social error becomes a message dialog only when no other dialog is up; resetting
		// SocialFlow first keeps the same error from opening it again.
		if ((SocialFlow.hasError()) && (StageManager.dialog == null))
		{
			String message = SocialFlow.getErrorMessage();
			SocialFlow.reset();
			StageManager.dialog = Dialog.createWithIcon(-1, message, false, 640, 376, 1);
			StageManager.dialog.open();
		}
		if (StageManager.mode == 0)
		{
			// The options action button follows the connection state: while loading it has id -1
			// and does nothing, when ready id 18 (dialog 2), otherwise id 17 (dialog 1). Comparing
			// the id first keeps the text from being reset every frame.
			if ((StageManager.s_current != null) && (StageManager.s_current.id == 1))
			{
				if (SocialFlow.isLoading())
				{
					if (actionButton.getId() != -1)
					{
						actionButton.setId(-1);
						actionButton.setText(StringTable.getString(22));
					}
				}
				else if (SocialFlow.isReady())
				{
					if (actionButton.getId() != 18)
					{
						actionButton.setId(18);
						actionButton.setText(StringTable.getString(21));
					}
				}
				else if (actionButton.getId() != 17)
				{
					actionButton.setId(17);
					actionButton.setText(StringTable.getString(20));
				}
			}
		}
	}

	/**
	 * Returns -1 when no stage is current.
	 */
	public static int getCurrentId()
	{
		int currentId;
		if (StageManager.s_current == null)
		{
			currentId = -1;
		}
		else
		{
			currentId = StageManager.s_current.id;
		}
		return currentId;
	}

	/**
	 * Starts ending the session with a result code; ignored when no session is active or one is
	 * already ending. The current stage slides out, and update ends the session once it is hidden.
	 */
	private static void requestTransition(int result)
	{
		if ((StageManager.s_paused) && (!StageManager.s_transitioning))
		{
			StageManager.s_pendingResult = result;
			StageManager.s_transitioning = true;
			StageManager.s_current.finish();
		}
	}

	/**
	 * Paints the stages in table order, then the overlay, then handles the dialog; a stage's frame
	 * and title appear only while it is at least partly visible.
	 */
	public static void draw()
	{
		int index = 0;
		while (index < StageManager.stageCount)
		{
			StageManager stage = StageManager.stages[index];
			if (stage.view != null)
			{
				if ((stage.state != 0) && (stage.progress > 0))
				{
					// framed panel: tiled sides, footer, header and chain above
					if ((stage.flags & 2) != 0)
					{
						int left = stage.view.getX();
						int centerX = (stage.view.getWidth() >> 1) + left;
						int top = stage.view.getY();
						int height = stage.view.getHeight();
						if (stage.labelKey >= 0)
						{
							top -= Font.metrics[0];
							height += Font.metrics[0];
						}
						int width = stage.view.getWidth();
						int hasFooter = 0;
						if ((stage.flags & 8) != 0)
						{
							hasFooter = 1;
						}
						// The frame scales across to the panel width against sprite 174 at 220/256
						// size, but never below 1:1; with a 256-wide sprite that base is 220, so a
						// 700-wide panel scales by 700 * 65536 / 220, about 3.18 times.
						int scaleX = (width << 16) / (SpriteRenderer.spriteWidth(174) * 220 >> 8);
						if (scaleX < 65536)
						{
							scaleX = 65536;
						}
						if (hasFooter != 0)
						{
							height -= SpriteRenderer.spriteHeight(175);
							if (height < 0)
							{
								height = 0;
							}
						}
						int tileHeight = SpriteRenderer.spriteHeight(176);
						// The count rounds up, so a partly covered last tile is still drawn;
						// sprites 176 and 177 alternate, and the footer goes right after the last
						// tile.
						int tileCount = (tileHeight - 1 + height) / tileHeight;
						int tile = 0;
						int frameTop = top;
						int tileY = frameTop;
						while (tile < tileCount)
						{
							SpriteRenderer.drawScaled(176 + (tile & 1), centerX, tileY, false, 0, 255, scaleX, 65536);
							tile += 1;
							tileY += tileHeight;
						}
						SpriteRenderer.drawScaled(175, centerX, tileY, false, 0, 255, scaleX, 65536);
						SpriteRenderer.drawScaled(174, centerX, frameTop, false, 0, 255, scaleX, 65536);
						SpriteRenderer.draw(173, centerX, frameTop);
						int chainHeight = SpriteRenderer.spriteHeight(172);
						// The chain repeats upward from 123 above the frame top until it passes
						// the top of the screen.
						tileY = frameTop - 123;
						while (tileY >= 0)
						{
							SpriteRenderer.draw(172, centerX, tileY);
							tileY -= chainHeight;
						}
					}
					if (stage.labelKey >= 0)
					{
						String label = StringTable.getString(stage.labelKey);
						int labelWidth = Font.measure(label, 0);
						// The title sits one and a half font heights above the panel and is
						// centred on it; flag value 16 adds a backdrop, with badge 192 for stage 1
						// and badge 191 for stages 5, 6 and 7.
						int labelY = stage.view.getY() - (Font.metrics[0] * 384 >> 8);
						if ((stage.flags & 16) != 0)
						{
							int panelX = stage.view.getX();
							int labelCenterX = (stage.view.getWidth() >> 1) + panelX;
							SpriteRenderer.drawScaled(190, labelCenterX, labelY, false, 0, 255, 65536, 65536);
							if (stage.id == 1)
							{
								SpriteRenderer.draw(192, labelCenterX, labelY);
							}
							if (stage.id == 5 || stage.id == 7 || stage.id == 6)
							{
								SpriteRenderer.draw(191, labelCenterX, labelY);
							}
						}
						Canvas.drawText(stage.view.getX() + (stage.view.getWidth() - labelWidth >> 1), labelY, label, 0);
					}
				}
				// Panels with view flag 8 are always drawn; others only while partly visible.
				if ((stage.view.getFlags() & 8) != 0 || stage.progress > 0)
				{
					stage.view.draw();
				}
			}
			int stageId = stage.id;
			// The result stage is redrawn whenever the transition is not fully shown, whatever its
			// slide state.
			if (!(Transition.isFullyShown()))
			{
				if (stageId == 8)
				{
					ResultScreen.redraw();
				}
			}
			if (stage.view != null)
			{
				if ((stage.view.getFlags() & 8) != 0)
				{
					// Fixed panels get a background fill whose alpha falls from 128 to 0 as
					// displayProgress rises: 32768 gives 64.
					int alpha = (65536 - stage.displayProgress) * 128 >> 16;
					ReportScoreAction.fillBackground(alpha);
				}
			}
			index += 1;
		}
		StageManager.overlay.draw();
		if (StageManager.dialog != null)
		{
			StageManager.dialog.dispose();
		}
	}

	/**
	 * Moves forward to another stage: the target is entered with the current stage as its parent,
	 * the current stage slides out, and both animate together. Ignored when no session is active,
	 * one is ending, or the id is not registered.
	 */
	private static void switchTo(int stageId)
	{
		if ((StageManager.s_paused) && (!StageManager.s_transitioning))
		{
			StageManager stage = StageManager.findStage(stageId);
			if (stage != null)
			{
				stage.enter(StageManager.s_current);
				StageManager.s_current.finish();
				StageManager.s_current = stage;
			}
		}
	}

	/**
	 * Opens a stage that needs the social service. If the service is ready with nothing pending it
	 * switches at once; otherwise it stores the target and opens dialog 3, 4 or 6, which update
	 * later settles.
	 */
	private static void showMenu(int stageId)
	{
		if ((SocialFlow.isReady()) && (!SocialFlow.hasPendingRequest()))
		{
			StageManager.switchTo(stageId);
		}
		else
		{
			StageManager.s_pendingArg = stageId;
			if (SocialFlow.isConnecting())
			{
				StageManager.dialog = Dialog.createByTextId(3, 31, 640, 376, 2);
			}
			else if (SocialFlow.hasPendingRequest())
			{
				StageManager.dialog = Dialog.createByTextId(4, 32, 640, 376, 2);
			}
			else
			{
				StageManager.dialog = Dialog.create(6, 30, 800, 400);
			}
			StageManager.dialog.open();
		}
	}

	/**
	 * Starts the slide-out of a fully shown stage and returns true; in any other state it returns
	 * false and changes nothing.
	 */
	private boolean finish()
	{
		boolean result;
		if (this.state == 2)
		{
			// The main stage marks itself finished, so its background fade runs to zero instead of
			// reversing with the slide-out.
			if (this.id == 0)
			{
				StageManager mainStage = StageManager.findStage(0);
				mainStage.finished = true;
			}
			switch (this.id)
			{
			// Leaving the options stage saves the session.
			case 1:
				SessionStoreTask.saveSession();
				break;
			default:
				break;
			}
			this.state = 3;
			this.progress = 65536;
			if (this.view != null)
			{
				this.view.setMode(1);
			}
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Returns to the parent stage: the current stage slides out and the parent slides back in,
	 * keeping its own parent. Returns false when no session is active, one is ending, or the
	 * current stage has no parent.
	 */
	private static boolean goBack()
	{
		boolean result;
		if ((!StageManager.s_paused) || (StageManager.s_transitioning) || (StageManager.s_current.parent == null))
		{
			result = false;
		}
		else
		{
			StageManager.s_current.finish();
			StageManager.s_current.parent.enter(null);
			StageManager.s_current = StageManager.s_current.parent;
			result = true;
		}
		return result;
	}

	/**
	 * Builds the scores stage and the two leaderboard stages it leads to: button 15 opens stage 6
	 * with the primary board and button 16 opens stage 7 with the secondary one. buildList fills
	 * their rows each time they are entered.
	 */
	private static void registerMenus()
	{
		ScrollPanel scoresPanel = new ScrollPanel(50, 390, 251, 500, 250, 0, 0, 0);
		Control firstBoardButton = new Control(15, 13, 19, 1);
		firstBoardButton.setIconSprite(188);
		scoresPanel.addChild(firstBoardButton, 250, 0, 0);
		int secondY = (firstBoardButton.getHeight() * 288 >> 8) + 0;
		Control secondBoardButton = new Control(16, 13, 18, 1);
		secondBoardButton.setIconSprite(189);
		scoresPanel.addChild(secondBoardButton, 250, secondY, 0);
		scoresPanel.layoutChildren(13);
		scoresPanel.layout();
		StageManager.register(new StageManager(5, 5, scoresPanel, 18));
		ScrollPanel secondBoardPanel = new ScrollPanel(50, 190, 226, 900, 300, 0, 0, 2);
		StageManager.register(new StageManager(7, 18, secondBoardPanel, 22));
		ScrollPanel firstBoardPanel = new ScrollPanel(52, 190, 226, 900, 300, 0, 0, 2);
		StageManager.register(new StageManager(6, 19, firstBoardPanel, 22));
	}

	public final ScrollPanel getView()
	{
		return this.view;
	}
}
