/*
 * Runs a stack of sliding menu panels for the front end and the results screen. loadLevel builds a
 * fixed array of LevelScene nodes and a shared overlay of corner buttons, and pushLevel activates
 * one node; update, draw and the three touch entry points are then called each frame. Each node
 * moves through phase 0 hidden, 1 sliding in, 2 interactive and 3 sliding out, with progress in
 * 16.16 fixed point from 0 to 65536. Buttons picked in update go to handleButton, which switches
 * to another node, pops back to the parent, opens a Banner dialog or asks the whole stack to close
 * with a result. While a dialog exists it takes every touch and node animation stops; once it
 * closes, update acts on its kind and selection according to the current node.
 */
package app.scene3;

import app.facebook.FacebookService2;
import app.game.level.LevelScreen;
import app.graphics.BitmapFont;
import app.graphics.FontTable;
import app.graphics.Graphics;
import app.network.social.AuthenticateTask;
import app.sound3.EmitterOwner;
import app.sound3.FadeEffect;
import app.sound3.MusicPlayer;
import app.sound3.Offsets;
import app.sound3.ScoreTable;
import app.sound3.Scores;
import app.sound3.SfxPlayer;
import app.sound3.SocialFlow;
import app.tables.Language;
import app.tables.StringTable;
import app.tables.TrigTable;
import app.ui.widget.LayoutPanel;
import app.ui.widget.UiElement;

public final class LevelScene {
	/**
	 * Lookup key for findByKind, switchTo and pushLevel; it also picks the side effects in enter
	 * and finishEnter and the decorations in draw. findByKind returns the first node with a given
	 * kind.
	 */
	private int kind;
	/**
	 * String table id of the title drawn above the panel; a negative value means no title and no
	 * extra header height in update and draw.
	 */
	private int textId;
	private LayoutPanel view;
	/**
	 * Node that pop returns to. enter sets it only when given a node and flag bit 1 is clear, and
	 * nothing clears it, so a node reached by pop keeps its own link back.
	 */
	private LevelScene parent;
	private int phase;
	/**
	 * Slide amount from 0, hidden, to 65536, fully in, moved 3000 per update.
	 */
	private int progress;
	/**
	 * Follows progress until ready is set, then climbs on its own to 65536; draw turns it into the
	 * alpha of the tile fill behind views whose own flag 8 is set.
	 */
	private int displayProgress;
	/**
	 * Bit 1 stops parent recording, bit 2 draws the framed background, bit 8 trims the frame
	 * bottom and lowers the panel, bit 16 draws the title plate.
	 */
	private int flags;
	private boolean ready;
	
	private LevelScene(int kind, int textId, LayoutPanel view, int flags) {
		this.kind = kind;
		this.textId = textId;
		this.view = view;
		this.parent = null;
		this.phase = 0;
		this.progress = 0;
		this.displayProgress = 0;
		this.flags = flags;
	}
	
	public LayoutPanel getView() { return view; }
	
	/**
	 * Capacity is 11 in mode 0 and 5 in mode 1; addNode silently drops nodes past that.
	 */
	private static LevelScene[] nodes;
	private static LevelScene current;
	private static int count;
	/**
	 * True from pushLevel until a closing node has slid fully out; switchTo, pop and
	 * requestTransition do nothing while it is false.
	 */
	private static boolean pushed;
	/**
	 * Set by requestTransition; blocks further switches and pops until update sees the current
	 * node reach phase 0 and clears the stack.
	 */
	private static boolean popPending;
	/**
	 * Result of the last close request, read through getResult: 0 from play or resume, -1 from a
	 * pace change or id 13, -2 from the confirm dialog on the main node.
	 */
	private static int pendingResult;
	/**
	 * Node kind that requestLevel could not open yet because a SocialFlow dialog had to be shown
	 * first; the dialog handling in update opens it later.
	 */
	private static int pendingLevel;
	private static int mode;
	private static LayoutPanel overlay;
	private static UiElement pauseButton;
	private static UiElement soundButton;
	private static UiElement musicButton;
	private static UiElement modeButton;
	private static Banner dialog;
	
	/**
	 * Appends in call order, so draw paints nodes in the order they were added, and findByKind
	 * prefers earlier ones.
	 */
	private static void addNode(LevelScene n) {
		if (count < nodes.length) {
			nodes[count++] = n;
		}
	}
	
	/**
	 * Adds the three nodes shared by both modes: kind 5 with buttons 15 and 16, which call
	 * requestLevel, and the score lists of kinds 7 and 6, which enter fills through buildMenu.
	 */
	private static void initMenus() {
		LayoutPanel m = new LayoutPanel(50, 280, 170, 399, 199, 0, 0, 0);
		UiElement b1 = new UiElement(15, 13, 19, 1);
		b1.setIcon(188);
		m.addChild(b1, 199, 0, 0);
		// Spacing is 1.125 times the button height, so a 40 pixel button puts the next one at 45.
		int b1h = b1.getHeight() * 288 >> 8;
		UiElement b2 = new UiElement(16, 13, 18, 1);
		b2.setIcon(189);
		m.addChild(b2, 199, b1h, 0);
		m.alignChildren(13);
		m.layout();
		addNode(new LevelScene(5, 5, m, 18));
		
		LayoutPanel leaderboard = new LayoutPanel(50, 120, 150, 719, 239, 0, 0, 2);
		addNode(new LevelScene(7, 18, leaderboard, 22));
		
		LayoutPanel postScore = new LayoutPanel(52, 120, 150, 719, 239, 0, 0, 2);
		addNode(new LevelScene(6, 19, postScore, 22));
	}
	
	/**
	 * Refills a score panel from SocialFlow each time it is entered; upload chooses which table
	 * pickScores returns.
	 */
	private static void buildMenu(LevelScene node, boolean upload) {
		LayoutPanel panel = node.view;
		panel.clear();
		ScoreTable table = SocialFlow.pickScores(upload);
		int totalHeight = 0;
		if (table.getCount() == 0) {
			UiElement label = new UiElement(-1, 5, 35, 1);
			panel.addChild(label, 0, 0, 0);
		} else {
			for (int i = 0; i < table.getCount(); i++) {
				UiElement row = new UiElement(-1, 6, -1, 1);
				row.setTitle(table.getName(i) + ".");
				row.setLabelRaw(table.getLabel(i));
				row.setSubtext(AuthenticateTask.formatWithSeparators(table.getValue(i)));
				// Each row's y is the running total that already includes its own height, so three
				// 30 pixel rows sit at 30, 60 and 90.
				totalHeight += row.getHeight();
				panel.addChild(row, 0, totalHeight, 17);
			}
			panel.layout();
		}
		panel.layout();
	}
	
	public static void loadLevel(int levelType) {
		reset();
		nodes = null;
		current = null;
		dialog = null;
		LevelScene.mode = levelType;
		pushed = false;
		popPending = false;
		count = 0;
		pendingResult = 0;
		// Only the front end mode drives SocialFlow: it is started on first use, or, if already
		// active and ready, confirmShown is called.
		if (levelType == 0) {
			if (!SocialFlow.isActive()) {
				SocialFlow.start();
			} else if (SocialFlow.isReady()) {
				SocialFlow.confirmShown();
			}
		}
		// Mode was just set from levelType; any value other than 0 or 1 builds no nodes.
		switch (mode) {
			case 0:
				// Five nodes here plus three from initMenus use 8 slots, leaving 3 for pushView.
				nodes = new LevelScene[11];
				LayoutPanel mainLayout = new LayoutPanel(8, 0, 614, 819, 614, 0, 0, 8);
				// The first constructor argument is the id that handleButton reads back with
				// getId, so playBtn and storeBtn both start a game through case 0.
				UiElement loginBtn = new UiElement(3, 4, 210, 0);
				UiElement playBtn = new UiElement(0, 10, -1, 1);
				UiElement soundBtn = new UiElement(21, 10, -1, 1);
				// The language value shifts the third argument of the localized buttons.
				int loc = Language.getLanguage3();
				UiElement leaderboardBtn = new UiElement(2, 4, loc + 255, 1);
				UiElement achBtn = new UiElement(4, 4, loc + 285, 1);
				UiElement shareBtn = new UiElement(1, 4, loc + 300, 1);
				UiElement storeBtn = new UiElement(0, 4, loc + 270, 1);
				UiElement creditsBtn = new UiElement(6, 4, loc + 315, 1);
				mainLayout.addChild(storeBtn, 441, 236, 0);
				mainLayout.addChild(leaderboardBtn, 145, 78, 0);
				mainLayout.addChild(loginBtn, 139, 350, 0);
				mainLayout.addChild(achBtn, 139, 121, 0);
				mainLayout.addChild(shareBtn, 153, 272, 0);
				mainLayout.addChild(creditsBtn, 140, 185, 0);
				playBtn.setWidth(310);
				playBtn.setHeight(204);
				mainLayout.addChild(playBtn, 441, 355, 0);
				soundBtn.setWidth(143);
				soundBtn.setHeight(227);
				mainLayout.addChild(soundBtn, 639, 447, 0);
				// Flag bit 1 keeps the root from taking a parent, so pop never leaves it and the
				// pause button stays disabled there.
				addNode(new LevelScene(0, -1, mainLayout, 1));
				
				LayoutPanel arcadeLayout = new LayoutPanel(7, 200, 87, 559, 366, 0, 0, 2);
				UiElement arcade1 = new UiElement(10, 2, 10, 1);
				// Check states mirror the same EmitterOwner bits that ids 10, 8 and 20 toggle in
				// handleButton.
				arcade1.setChecked(EmitterOwner.isEnabled(2));
				arcadeLayout.addChild(arcade1, 279, 0, 0);
				int h1 = arcade1.getHeight() * 288 >> 8;
				UiElement arcade2 = new UiElement(8, 2, 9, 1);
				arcade2.setChecked(EmitterOwner.isEnabled(1));
				arcadeLayout.addChild(arcade2, 279, h1, 0);
				int h2 = h1 + (arcade2.getHeight() * 288 >> 8);
				UiElement arcade3 = new UiElement(20, 2, 12, 1);
				arcade3.setChecked(EmitterOwner.isEnabled(16));
				arcadeLayout.addChild(arcade3, 279, h2, 0);
				int h3 = h2 + (arcade3.getHeight() * 288 >> 8);
				UiElement arcade4 = new UiElement(19, 1, 13, 1);
				arcade4.setColor(0);
				arcadeLayout.addChild(arcade4, 279, h3, 0);
				int h4 = h3 + (arcade4.getHeight() * 288 >> 8);
				UiElement arcade5 = new UiElement(9, 1, 8, 1);
				arcade5.setColor(0);
				arcadeLayout.addChild(arcade5, 279, h4, 0);
				int h5 = h4 + (arcade5.getHeight() * 288 >> 8);
				// Kept in a static field because update relabels it as 17, 18 or -1 to follow
				// SocialFlow state.
				modeButton = new UiElement(17, 1, 20, 1);
				modeButton.setColor(0);
				arcadeLayout.addChild(modeButton, 279, h5, 0);
				arcadeLayout.alignChildren(2);
				int w = arcadeLayout.measureWidth();
				arcadeLayout.setWidth(w);
				// Centers horizontally on a 960 wide screen: a measured width of 400 gives x 280.
				arcadeLayout.setPosition(960 - w >> 1, 87);
				arcadeLayout.layout();
				addNode(new LevelScene(1, 2, arcadeLayout, 30));
				
				LayoutPanel setupLayout = new LayoutPanel(15, 240, 130, 479, 279, 0, 0, 2);
				int yOff = 0;
				for (int j = 0; j < 15; j++) {
					// Ids 512 to 526 open the matching info dialog; text ids run 36 to 50.
					UiElement level = new UiElement(j + 512, 9, j + 36, 1);
					level.setIconIndex(j);
					setupLayout.addChild(level, 239, yOff, 0);
					yOff += level.getHeight() * 288 >> 8;
				}
				setupLayout.layout();
				addNode(new LevelScene(4, 4, setupLayout, 6));
				
				LayoutPanel beginLayout = new LayoutPanel(10, 200, 150, 559, 239, 1677, 239, 1);
				beginLayout.setScrollOffset(559);
				beginLayout.addChild(new UiElement(-1, 8, 207, 1), 256, 119, 3);
				beginLayout.addChild(new UiElement(-1, 8, 206, 1), 302, 119, 1);
				beginLayout.addChild(new UiElement(-1, 8, 204, 1), 838, 119, 0);
				beginLayout.addChild(new UiElement(-1, 8, 202, 1), 1095, 239, 51);
				UiElement b202 = new UiElement(-1, 8, 201, 1);
				beginLayout.addChild(b202, 582, 239, 49);
				int h = b202.getHeight();
				// Places this item one and a half row heights above the items at y 239.
				beginLayout.addChild(new UiElement(-1, 8, 200, 1), 1095, 239 - (h * 3 >> 1), 51);
				beginLayout.addChild(new UiElement(-1, 8, 205, 1), 1397, 119, 0);
				beginLayout.addChild(new UiElement(-1, 8, 199, 1), 1654, 239 - (h * 3 >> 1), 51);
				beginLayout.addChild(new UiElement(-1, 8, 203, 1), 1654, 239, 51);
				beginLayout.addChild(new UiElement(-1, 8, 201, 1), 1141, 239, 49);
				addNode(new LevelScene(9, 6, beginLayout, 6));
				
				// Pace tiles are drawn at 1.25 times the sprite size.
				int tileW = FontTable.getSpriteWidth(240) * 320 >> 8;
				int tileH = FontTable.getSpriteHeight(240) * 320 >> 8;
				LayoutPanel paceLayout = new LayoutPanel(15, 160, 142, 639, 255, 2556, 255, 1);
				paceLayout.setScrollOffset(639);
				// Centers one tile row on y 127; the second row sits one tileH lower.
				int pacey = 127 - (tileH >> 1);
				int index = 0;
				// 2x2 grid per page, pages laid out side by side
				for (int row = 0; row < 4 && index < 15; row++) {
					int pacex = 319 - (tileW >> 1);
					int col = 0;
					while (col < 4 && index < 15) {
						UiElement pace = new UiElement(index + 256, 4, index + 240, 1);
						// Index 5 has row 1 and col 1, so it lands at pacex + tileW + 639, one
						// page to the right, on the top row.
						paceLayout.addChild(pace, pacex + ((col & 1) * tileW) + row * 639, pacey + ((col >> 1 & 1) * tileH), 0);
						col++;
						index++;
					}
				}
				addNode(new LevelScene(10, 7, paceLayout, 6));
				initMenus();
				break;
			case 1:
				// One node here plus three from initMenus uses 4 of 5 slots, leaving one for
				// pushView.
				nodes = new LevelScene[5];
				LayoutPanel resultLayout = new LayoutPanel(2, 280, 190, 399, 159, 0, 0, 0);
				UiElement button1 = new UiElement(12, 1, 14, 1);
				resultLayout.addChild(button1, 199, 0, 16);
				int button1h = button1.getHeight() * 320 >> 8;
				UiElement button2 = new UiElement(13, 1, 15, 1);
				resultLayout.addChild(button2, 199, button1h, 16);
				resultLayout.alignChildren(1);
				resultLayout.layout();
				addNode(new LevelScene(3, 3, resultLayout, 2));
				initMenus();
				break;
		}
		// Shared by every node and drawn after them; handleTouch gives it the first chance at a
		// press.
		overlay = new LayoutPanel(4, 0, 0, 960, 540, 0, 0, 4);
		pauseButton = new UiElement(7, 0, 117, 0);
		overlay.addChild(pauseButton, 7, 533, 49);
		soundButton = new UiElement(23, 0, 116, 0);
		overlay.addChild(soundButton, 953, 7, 19);
		musicButton = new UiElement(-1, 7, -1, 0);
		overlay.addChild(musicButton, 953, 533, 51);
		overlay.setMode(2);
	}
	
	/**
	 * Adds a kind 8 node around a caller-built panel; it only appears once something switches or
	 * pushes to kind 8, and it is dropped if the array is full.
	 */
	public static void pushView(LayoutPanel panel) {
		addNode(new LevelScene(8, 23, panel, 14));
	}
	
	/**
	 * Dispatches on id ranges first, then on the fixed ids set when the layouts were built.
	 */
	private static void handleButton(UiElement btn) {
		if (btn == null) {
			return;
		}
		int id = btn.getId();
		// ids from 512 open an info dialog, ids from 256 select a pace
		if (id >= 512) {
			// Id 515 gives d 3 and opens the dialog with text 54.
			int d = id - 512;
			dialog = Banner.create(-1, d + 51, 399, 239, 1);
			dialog.start();
			return;
		}
		if (id >= 256) {
			int b = id - 256;
			// Picking the pace already selected just pops; a new pace is stored and closes the
			// stack with result -1.
			if (b != EmitterOwner.selectedPace) {
				EmitterOwner.selectedPace = (byte) b;
				requestTransition(-1);
				return;
			}
			pop();
			return;
		}
		switch (id) {
			case 0: {
				SfxPlayer.lookupSound(11);
				requestTransition(0);
				break;
			}
			case 1:
				switchTo(1);
				break;
			case 2:
				switchTo(4);
				break;
			case 3:
				// Scores below 100000 are wrapped in strings 84 and 85 with separators; higher
				// scores use string 86 alone.
				if (SocialFlow.isSocialReady()) {
					if (GameScreen.getScore() < 100000) {
						SocialFlow.submitPlayerName(StringTable.getString(84) + AuthenticateTask.formatWithSeparators(GameScreen.getScore()) + StringTable.getString(85));
					} else {
						SocialFlow.submitPlayerName(StringTable.getString(86));
					}
				} else {
					// Only when current is kind 8 does update act on this dialog's confirmation,
					// by queueing the same text.
					dialog = Banner.create(7, 34, 559, 239);
					dialog.start();
				}
				break;
			case 4:
				switchTo(5);
				break;
			case 5:
				switchTo(2);
				break;
			case 6:
				switchTo(9);
				break;
			case 7:
				pop();
				break;
			case 8: {
				// The button's new selection state is written straight into the matching
				// EmitterOwner bit.
				EmitterOwner.setEnabled(1, btn.isSelected());
				SfxPlayer.lookupSound(23);
				break;
			}
			case 9: {
				dialog = Banner.create(5, 33, 479, 319);
				dialog.start();
				break;
			}
			case 10: {
				EmitterOwner.setEnabled(2, btn.isSelected());
				MusicPlayer.load();
				break;
			}
			case 11: {
				EmitterOwner.setEnabled(8, btn.isSelected());
				break;
			}
			case 12: {
				MusicPlayer.resume();
				requestTransition(0);
				break;
			}
			case 13: {
				FacebookService2.saveToFile();
				requestTransition(-1);
				break;
			}
			case 15: {
				// Both go through requestLevel, which may show a SocialFlow dialog instead of
				// switching right away.
				requestLevel(6);
				break;
			}
			case 16: {
				requestLevel(7);
				break;
			}
			case 17:
				// Ids 17 and 18 are the labels update gives modeButton; update's kind 1 branch
				// handles their confirmations.
				dialog = Banner.create(1, 28, 639, 319);
				dialog.start();
				break;
			case 18: {
				dialog = Banner.create(2, 29, 639, 319);
				dialog.start();
				break;
			}
			case 19: {
				switchTo(10);
				break;
			}
			case 20: {
				EmitterOwner.setEnabled(16, btn.isSelected());
				break;
			}
			case 21: {
				LevelScreen.retry = true;
				break;
			}
			case 22:
				switchTo(5);
				break;
			case 23: {
				dialog = Banner.create(8, 89, 559, 279);
				dialog.start();
				break;
			}
		}
	}
	
	/**
	 * Priority is the active dialog, then the overlay, then the current view, and the view only
	 * while it is interactive in phase 2.
	 */
	public static boolean handleTouch(int x, int y) {
		if (dialog != null && dialog.isActive()) {
			return dialog.press(x, y);
		}
		if (current != null && current.phase == 2) {
			if (!overlay.handlePress(x, y) && current.view != null) {
				return current.view.handlePress(x, y);
			}
		}
		return false;
	}
	
	/**
	 * Starts the slide-in from phase 0; a node already showing is left alone, and the result is
	 * always false.
	 */
	private boolean enter(LevelScene from) {
		if (phase == 0) {
			if (from != null && (flags & 1) == 0) {
				parent = from;
			}
			phase = 1;
			progress = 0;
			switch (kind) {
				case 0:
					if (!MusicPlayer.isPlaying()) {
						MusicPlayer.play(0);
					}
					break;
				case 3:
					if (MusicPlayer.isPlaying()) {
						MusicPlayer.pause();
					}
					break;
				case 6:
					// findByKind returns the first node of this kind, which is this node unless
					// pushView added another kind 8 earlier.
					buildMenu(findByKind(kind), true);
					break;
				case 7:
					buildMenu(findByKind(kind), false);
					break;
				case 8:
					GameScreen.draw();
					break;
			}
			if (view != null) {
				view.resetScroll();
				view.setMode(1);
				// start above the screen, the slide-in animation brings it down
				if ((view.getFlags() & 8) == 0) {
					view.setPosition(view.getX(), -view.getHeight());
				}
			}
		}
		// Callers ignore this value.
		return false;
	}
	
	public static LevelScene findByKind(int kind) {
		for (int i = 0; i < count; i++) {
			if (nodes[i].kind == kind) {
				return nodes[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 when no node is active, for example after the stack has closed.
	 */
	public static int getKind() {
		if (current != null) {
			return current.kind;
		}
		return -1;
	}
	
	public static int getResult() { return pendingResult; }
	
	/**
	 * Starts the current node sliding out; update clears the stack once it reaches phase 0.
	 */
	private static void requestTransition(int result) {
		if (pushed && !popPending) {
			pendingResult = result;
			popPending = true;
			current.finishEnter();
		}
	}
	
	/**
	 * The target enters with current as its possible parent, then current starts sliding out, so
	 * both animate in the same updates.
	 */
	private static void switchTo(int kind) {
		if (pushed && !popPending) {
			LevelScene next = findByKind(kind);
			if (next != null) {
				next.enter(current);
				current.finishEnter();
				current = next;
			}
		}
	}
	
	/**
	 * Opens the node only when SocialFlow is ready and not done; otherwise it stores the kind and
	 * shows a loading, done or prompt dialog, which update resolves.
	 */
	private static void requestLevel(int kind) {
		if (!SocialFlow.isReady() || SocialFlow.isDone()) {
			pendingLevel = kind;
			if (SocialFlow.isLoading()) {
				dialog = Banner.create(3, 31, 480, 270, 2);
			} else {
				if (SocialFlow.isDone()) {
					dialog = Banner.create(4, 32, 480, 270, 2);
				} else {
					dialog = Banner.create(6, 30, 639, 319);
				}
			}
			dialog.start();
		} else {
			switchTo(kind);
		}
	}
	
	/**
	 * Returns false at a node without a parent; passing null to enter keeps the parent's own link
	 * intact.
	 */
	private static boolean pop() {
		if (pushed && !popPending && current.parent != null) {
			current.finishEnter();
			current.parent.enter(null);
			current = current.parent;
			return true;
		}
		return false;
	}
	
	/**
	 * The dt argument is not read; scroll advances by 20 and slides by 3000 on every call.
	 */
	public static void update(int dt) {
		// Pause means go back, so it is enabled only when there is a parent and no dialog or
		// pending close.
		if (current == null || current.parent == null || dialog != null || popPending) {
			if (pauseButton.isEnabled()) {
				pauseButton.setState(0);
			}
		} else {
			if (!pauseButton.isEnabled()) {
				pauseButton.setState(1);
			}
		}
		// Enabled only on the main node while LevelScreen reports playing.
		if (current != null && current.kind == 0 && LevelScreen.isPlaying() && dialog == null && !popPending) {
			if (!soundButton.isEnabled()) {
				soundButton.setState(1);
			}
		} else {
			if (soundButton.isEnabled()) {
				soundButton.setState(0);
			}
		}
		overlay.updateScroll(20);
		dialogUpdate:
		if (dialog != null) {
			dialog.update(20);
			if (!dialog.isActive()) {
				// Dialog kinds are compared with the same numbers passed first to Banner.create.
				int choice = dialog.getKind();
				Banner b = dialog;
				switch (current.kind) {
					case 0:
						if (b.getKind() == 8 && b.getSelected() == 1) {
							requestTransition(-2);
						}
						break;
					case 1:
						switch (choice) {
							case 1:
								if (b.getSelected() == 1) {
									SocialFlow.beginLoad();
									pop();
								}
								break;
							case 2:
								if (b.getSelected() == 1) {
									SocialFlow.finish();
									pop();
								}
								break;
							case 5:
								if (b.getSelected() == 1) {
									Scores.reset();
									Offsets.reset();
									FacebookService2.saveToFile();
									pop();
								}
								break;
						}
						break;
					case 5:
						switch (choice) {
							case 3:
								// The labelled break skips the dialog = null below, so the dialog
								// just created stays open.
								if (b.getSelected() == 0) {
									dialog = Banner.create(4, 32, 480, 270, 2);
									dialog.start();
									break dialogUpdate;
								}
								break;
							case 4:
								if (b.getSelected() == 0) {
									switchTo(pendingLevel);
								}
								break;
							case 6:
								if (b.getSelected() == 1) {
									SocialFlow.beginLoad();
									// requestLevel may have put a new dialog in place, so clearing
									// is skipped here too.
									requestLevel(pendingLevel);
									break dialogUpdate;
								}
								pop();
								break;
						}
						break;
					case 8:
						if (choice == 7 && b.getSelected() == 1) {
							if (GameScreen.getScore() < 100000) {
								SocialFlow.queueSubmit(StringTable.getString(84) + AuthenticateTask.formatWithSeparators(GameScreen.getScore()) + StringTable.getString(85));
							} else {
								SocialFlow.queueSubmit(StringTable.getString(86));
							}
						}
						break;
				}
				dialog = null;
			}
		} else {
			// Menus only animate and take buttons when no dialog exists.
			UiElement btn = overlay.findSelected();
			if (btn != null) {
				handleButton(btn);
			}
			for (int i = 0; i < count; i++) {
				LevelScene p = nodes[i];
				if (p.phase != 0) {
					int vx = p.view.getX();
					// Subtraction binds before the shift: a 240 high view gives (540 - 240) >> 1 =
					// 150.
					int vy = 540 - p.view.getHeight() >> 1;
					if ((p.flags & 2) != 0 && (p.flags & 8) != 0 && p.textId >= 0) {
						vy += BitmapFont.baselines[0] * 384 >> 9;
					}
					switch (p.phase) {
						case 1:
							// 3000 per step takes 22 updates to reach 65536, since 21 steps give
							// only 63000.
							if (p.progress < 65536) {
								p.progress += 3000;
								if (p.progress >= 65536) {
									p.progress = 65536;
									if (p.view != null) {
										p.view.setMode(2);
									}
									p.phase = 2;
									p.ready = false;
								}
								if ((p.view.getFlags() & 8) == 0) {
									// The angle runs 0 to 90 as progress runs 0 to 65536; at 32768
									// it is 45, and the table cosine sets the share of a 540 pixel
									// offset.
									p.view.setPosition(vx, vy + ((65536 - TrigTable.cos(p.progress * 90 >> 16)) * -540 >> 16));
								}
							}
							break;
						case 2:
							if (p.view != null) {
								UiElement sel = p.view.findSelected();
								if (sel != null) {
									handleButton(sel);
								}
							}
							break;
						case 3:
							// Sliding out mirrors sliding in; at 0 the node is hidden and drops
							// out of the loop.
							if (p.progress > 0) {
								p.progress -= 3000;
								if (p.progress <= 0) {
									p.progress = 0;
									if (p.view != null) {
										p.view.setMode(0);
									}
									p.phase = 0;
								}
								if ((p.view.getFlags() & 8) == 0) {
									p.view.setPosition(vx, vy + ((65536 - TrigTable.cos(p.progress * 90 >> 16)) * -540 >> 16));
								}
							}
							break;
					}
					if (p.view != null) {
						p.view.updateScroll(20);
					}
				}
				// Only the main node gets ready, when it starts closing; reaching phase 2 clears
				// it again.
				if (!p.ready) {
					p.displayProgress = p.progress;
				} else {
					if (p.displayProgress < 65536) {
						p.displayProgress += 3000;
						if (p.displayProgress >= 65536) {
							p.displayProgress = 65536;
						}
					}
				}
			}
			// Closes the whole stack once the node closed by requestTransition is hidden; isPushed
			// then returns false.
			if (pushed && popPending && current.phase == 0) {
				pushed = false;
				popPending = false;
				current = null;
			}
		}
		if (musicButton != null) {
			if (SocialFlow.hasData()) {
				musicButton.setState(1);
			} else {
				musicButton.setState(0);
			}
		}
		if (dialog != null) {
			// Loading dialogs resolve on their own: once loading stops, or while not done, they
			// select 0 when ready and -1 otherwise.
			if (dialog.getKind() == 3) {
				if (!SocialFlow.isLoading() && dialog.isActive()) {
					if (SocialFlow.isReady()) {
						dialog.select(0);
					} else {
						dialog.select(-1);
					}
				}
			} else if (dialog.getKind() == 4 && !SocialFlow.isDone() && dialog.isActive()) {
				if (SocialFlow.isReady()) {
					dialog.select(0);
				} else {
					dialog.select(-1);
				}
			}
		}
		// SocialFlow is reset before the error banner opens, so the same error is shown once.
		if (SocialFlow.hasError() && dialog == null) {
			String msg = SocialFlow.getError();
			SocialFlow.reset();
			dialog = Banner.create(-1, msg, false, 480, 270, 1);
			dialog.start();
		}
		// The id checks stop the label from being reset on every update.
		if (mode == 0 && current != null && current.kind == 1) {
			if (!SocialFlow.hasData()) {
				if (SocialFlow.isReady()) {
					if (modeButton.getId() != 18) {
						modeButton.setId(18);
						modeButton.setText(StringTable.getString(21));
					}
				} else {
					if (modeButton.getId() != 17) {
						modeButton.setId(17);
						modeButton.setText(StringTable.getString(20));
					}
				}
			} else {
				if (modeButton.getId() != -1) {
					modeButton.setId(-1);
					modeButton.setText(StringTable.getString(22));
				}
			}
		}
	}
	
	/**
	 * Routes through dialog.move, then the overlay, then the current view only if that view
	 * registered a press.
	 */
	public static boolean isTouchReleased(int x, int y) {
		if (dialog != null && dialog.isActive()) {
			return dialog.move(x, y);
		}
		if (current != null && current.phase == 2) {
			if (!overlay.onRelease(x, y) && current.view != null && current.view.isPressed()) {
				return current.view.onRelease(x, y);
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Same routing as isTouchReleased, using dialog.release and the onDrag handlers.
	 */
	public static boolean isTouchHeld(int x, int y) {
		if (dialog != null && dialog.isActive()) {
			return dialog.release(x, y);
		}
		if (current != null && current.phase == 2) {
			if (!overlay.onDrag(x, y) && current.view != null && current.view.isPressed()) {
				return current.view.onDrag(x, y);
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Ignored while a stack is open or for a negative kind; current may be null here, in which
	 * case no parent is recorded.
	 */
	public static void pushLevel(int kind) {
		if (!pushed && kind >= 0) {
			LevelScene n = findByKind(kind);
			if (n != null) {
				n.enter(current);
				current = n;
				pushed = true;
				popPending = false;
				pendingResult = 0;
			}
		}
	}
	
	public static boolean isPushed() { return pushed; }
	
	/**
	 * Clears only the array and current; loadLevel resets the other state.
	 */
	public static void reset() {
		nodes = null;
		current = null;
	}
	
	/**
	 * Starts the slide-out from phase 2 and returns true; in any other phase it does nothing and
	 * returns false.
	 */
	private boolean finishEnter() {
		if (phase == 2) {
			if (kind == 0) {
				// Marks the first kind 0 node ready so its displayProgress keeps rising while its
				// progress falls.
				LevelScene b = findByKind(0);
				b.ready = true;
			}
			switch (kind) {
				case 1:
					FacebookService2.saveToFile();
					break;
			}
			phase = 3;
			progress = 65536;
			if (view != null) {
				view.setMode(1);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Paints nodes in array order, then the overlay, then the dialog.
	 */
	public static void draw() {
		for (int i = 0; i < count; i++) {
			LevelScene n = nodes[i];
			if (n.view != null) {
				if (n.phase != 0 && n.progress > 0) {
					// framed background: tiled body, bottom, top and a hanging rope above
					if ((n.flags & 2) != 0) {
						int x = n.view.getX();
						int cx = x + (n.view.getWidth() >> 1);
						int y = n.view.getY();
						int h = n.view.getHeight();
						int w = n.view.getWidth();
						if (n.textId >= 0) {
							y -= BitmapFont.baselines[0];
							h += BitmapFont.baselines[0];
						}
						boolean full = (n.flags & 8) != 0;
						// Horizontal scale in 16.16, at least 1: a 400 wide view over a 200 wide
						// sprite scaled to 171 gives 153300, about 2.34.
						int xs = (w << 16) / (FontTable.getSpriteWidth(174) * 220 >> 8);
						if (xs < 65536) {
							xs = 65536;
						}
						if (full) {
							h -= FontTable.getSpriteHeight(175);
							if (h < 0) {
								h = 0;
							}
						}
						int th = FontTable.getSpriteHeight(176);
						// This local count shadows the static node count; it is the number of body
						// rows, rounded up, so h 300 with th 64 gives 5.
						int count = (h + (th - 1)) / th;
						int dy = y;
						for (int j = 0; j < count; j++) {
							FontTable.drawTile((j & 1) + 176, cx, dy, false, 0, 255, xs, 65536);
							dy += th;
						}
						FontTable.drawTile(175, cx, dy, false, 0, 255, xs, 65536);
						FontTable.drawTile(174, cx, y, false, 0, 255, xs, 65536);
						FontTable.drawSprite(173, cx, y);
						th = FontTable.getSpriteHeight(172);
						// The rope repeats upward from 98 pixels above the frame until it passes
						// the top edge.
						dy = y - 98;
						while (dy >= 0) {
							FontTable.drawSprite(172, cx, dy);
							dy -= th;
						}
					}
					if (n.textId >= 0) {
						String str = StringTable.getString(n.textId);
						int w = BitmapFont.measureText(str, 0);
						// The title sits one and a half baselines above the view.
						int y = n.view.getY() - (BitmapFont.baselines[0] * 384 >> 8);
						if ((n.flags & 16) != 0) {
							int sx = n.view.getX();
							int cx = sx + (n.view.getWidth() >> 1);
							FontTable.drawTile(190, cx, y, false, 0, 255, 65536, 65536);
							if (n.kind == 1) {
								FontTable.drawSprite(192, cx, y);
							}
							if (n.kind == 5 || n.kind == 7 || n.kind == 6) {
								FontTable.drawSprite(191, cx, y);
							}
						}
						// Centers the text: a 400 wide view with 100 wide text starts 150 in.
						Graphics.drawText(n.view.getX() + (n.view.getWidth() - w >> 1), y, str, 0);
					}
				}
				// A view whose own flag 8 is set draws even while hidden.
				if ((n.view.getFlags() & 8) != 0 || n.progress > 0) {
					n.view.draw();
				}
			}
			int kind = n.kind;
			// Runs for kind 8 nodes in any phase, until FadeEffect is full.
			if (!FadeEffect.isFull() && kind == 8) {
				GameScreen.present();
			}
			if (n.view != null && (n.view.getFlags() & 8) != 0) {
				// The fill fades from 128 to 0: displayProgress 32768 gives alpha 64.
				int alpha = (65536 - n.displayProgress) * 128 >> 16;
				AuthenticateTask.fillTiles(alpha);
			}
		}
		overlay.draw();
		if (dialog != null) {
			dialog.close();
		}
	}
}
