/*
 * Runs the menu layer of the game: setMode builds a fixed set of panel screens for a mode into a
 * static array, plus an overlay of back, home and music buttons, and later calls find screens by
 * type. One current screen and at most one popup take input, and the touch handlers give the popup
 * first claim, then the overlay, then the current panel. Each frame, update animates panels
 * through hidden, opening, active and closing, polls focused widgets into handleClick and resolves
 * finished popups, and render draws backings, titles, views and the overlay. setMode must run
 * before update or render, and push must open a screen before switching, going back or exiting do
 * anything.
 */
package app.dialog;

import app.game.scene.SceneController;
import app.game.widget.ListContainer;
import app.game.widget.UiWidget;
import app.graphics.texture.Canvas;
import app.graphics.texture.Font;
import app.graphics.texture.Texture;
import app.graphics.texture.TextureManager;
import app.locale.Language;
import app.locale.SineTable;
import app.locale.StringTable;
import app.social.facebook.SubmitScoreTask;
import app.sound.Achievements;
import app.sound.Flags;
import app.sound.MusicPlayer;
import app.sound.Offsets;
import app.sound.RankTable;
import app.sound.SfxPlayer;
import app.sound.SocialManager;
import app.sound.Transition;

/**
 * Instances are single panels, while all navigation state is static, so one menu system exists at
 * a time.
 */
public final class Screen
{
    private static final int INDEX_PAUSE = 3;
    private static final int INDEX_ABOUT = 5;

    private static final int SCREEN_MENU = 0;
    private static final int SCREEN_PAUSE = 3;
    private static final int SCREEN_ABOUT = 5;
    private static final int SCREEN_WORLD_RANK = 6;
    private static final int SCREEN_FRIEND_RANK = 7;
    private static final int SCREEN_GAME_RANK = 8;
    private static final int SCREEN_GALLERY = 9;
    private static final int SCREEN_SHOP = 10;

    private static final int STATE_HIDDEN = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_ACTIVE = 2;
    private static final int STATE_CLOSING = 3;

    /**
     * Bit flags for the flags field: a screen with bit 1 never records a parent in activate, so
     * goBack cannot leave it, and bit 2 makes render draw a tiled textured backing behind the
     * view.
     */
    private static final int FLAG_INHERIT_PARENT = 1;
    private static final int FLAG_FADE_OUT = 2;
    /**
     * Bit 8 adds the bar texture to the backing and, together with bit 2 and a title, lowers the
     * resting position by three quarters of a text line; bit 16 draws icons behind the title.
     */
    private static final int FLAG_TITLE_CENTER = 8;
    private static final int FLAG_SHOW_ICONS = 16;

    /**
     * Stored into pendingAction when the main menu's exit popup is answered with selection 1; the
     * other exits store 0 or -1.
     */
    private static final int ACTION_EXIT_GAME = -2;

    /**
     * Identity used by findByType and by the per-type switches in activate, finishOpen, update and
     * render.
     */
    private int type;
    /**
     * One of the STATE_ constants; the view's own state is set in step with the same numbers.
     */
    private int state;
    /**
     * String table key for the panel title; a negative key means no title, which also skips the
     * extra line of backing height.
     */
    private int titleKey;
    /**
     * Animation position in 16.16 fixed point, 0 closed to 0x10000 fully open, moved 3000 per
     * frame in update, so a full open or close takes 22 frames.
     */
    private int progress;
    /**
     * Copy of progress used to fade the background of views with flag 8; once settled, it climbs
     * on its own instead of following progress.
     */
    private int displayProgress;
    private int flags;
    private ListContainer view;
    /**
     * Screen to return to on goBack; it survives later activations that pass a null parent.
     */
    private Screen parent;
    /**
     * Set only on the menu screen when it starts closing, and cleared whenever a screen finishes
     * opening.
     */
    private boolean settled;

    /**
     * Mode passed to setMode: 0 builds the main menu set, 1 the in-game pause set.
     */
    private static int mode;
    /**
     * Every screen built for the mode, in creation order; count says how many slots are used, and
     * addEntry silently drops screens past the capacity.
     */
    private static Screen[] stack;
    private static int count;
    /**
     * Screen that gets panel input and that navigation starts from; null until push, and null
     * again after an exit completes.
     */
    private static Screen current;
    private static ListContainer overlay;
    /**
     * The single popup; while it exists, update handles no panel or overlay clicks.
     */
    private static PopupWindow dialog;

    /**
     * True from push until the screen being left has fully closed; switchTo, goBack and
     * scheduleExit do nothing while it is false.
     */
    private static boolean transitioning;
    /**
     * Set by scheduleExit so only the first exit request counts and further navigation is blocked
     * until the close finishes.
     */
    private static boolean exitPending;
    /**
     * Result code of the last exit, read by the caller through getPendingAction.
     */
    private static int pendingAction;
    /**
     * Screen type remembered by showDialog while a social popup is shown, opened later when that
     * popup is answered.
     */
    private static int pendingScreen;

    private static UiWidget backButton;
    private static UiWidget homeButton;
    private static UiWidget musicButton;
    private static UiWidget modeButton;

    public Screen()
    {
    }

    /**
     * Creates a hidden, fully closed screen; the parent is set only later, by activate.
     */
    private Screen(int type, int titleKey, ListContainer view, int flags)
    {
        this.type = type;
        this.titleKey = titleKey;
        this.view = view;
        parent = null;
        state = STATE_HIDDEN;
        progress = 0;
        displayProgress = 0;
        this.flags = flags;
    }

    /**
     * Rebuilds the whole menu system for a mode, dropping every screen, the current screen and any
     * popup, so any running transition or pending exit is lost.
     */
    public static void setMode(int mode)
    {
        reset();
        stack = null;
        current = null;
        dialog = null;
        Screen.mode = mode;

        transitioning = false;
        exitPending = false;
        count = 0;
        pendingAction = 0;

        // On the main menu the social service is started if it is inactive, or finished if it is
        // already ready.
        if (mode == 0)
        {
            if (!SocialManager.isActive())
            {
                SocialManager.start();
            }
            else if (SocialManager.isReady())
            {
                SocialManager.finish();
            }
        }

        switch (mode)
        {
            default:
                break;

            case 0:
                // Eleven slots: eight screens are added here and in initMenus, which leaves room
                // for a view added later by pushView.
                stack = new Screen[11];

                ListContainer mainMenu = new ListContainer(8, 0, 614, 819, 614, 0, 0, 8);
                UiWidget gallery = new UiWidget(0x03, 0x04, 210, 0x00);
                UiWidget gameTitle = new UiWidget(0x00, 0x0A, -1, 0x01);
                UiWidget developer = new UiWidget(0x15, 0x0A, -1, 0x01);
                int textBase = Language.getLanguage2();
                UiWidget startButton = new UiWidget(0x02, 0x04, textBase + 0xFF, 0x01);
                UiWidget helpButton = new UiWidget(0x04, 0x04, textBase + 0x11D, 0x01);
                UiWidget settingsButton = new UiWidget(0x01, 0x04, textBase + 0x12C, 0x01);
                UiWidget exitButton = new UiWidget(0x00, 0x04, textBase + 0x10E, 0x01);
                UiWidget aboutButton = new UiWidget(0x06, 0x04, textBase + 0x13B, 0x01);

                // These widgets carry action codes 0 to 6 for handleClick; startButton's code 2
                // opens type 4, settingsButton's code 1 opens type 1, and exitButton's code 0
                // exits with code 0.
                mainMenu.addItem(exitButton, 0x1B9, 0xEC, 0x00);
                mainMenu.addItem(startButton, 0x91, 0x4E, 0x00);
                mainMenu.addItem(gallery, 0x8B, 0x15E, 0x00);
                mainMenu.addItem(helpButton, 0x8B, 0x79, 0x00);
                mainMenu.addItem(settingsButton, 0x99, 0x110, 0x00);
                mainMenu.addItem(aboutButton, 0x8C, 0xB9, 0x00);

                gameTitle.setWidth(0x136);
                gameTitle.setHeight(0xCC);
                mainMenu.addItem(gameTitle, 0x1B9, 0x163, 0x00);
                developer.setWidth(0x8F);
                developer.setHeight(0xE3);
                mainMenu.addItem(developer, 0x27F, 0x1BF, 0x00);
                // Flags 1 keep the menu from ever getting a parent, so the back button stays
                // disabled on it.
                addEntry(new Screen(SCREEN_MENU, -1, mainMenu, 0x0001));

                ListContainer hudList = new ListContainer(7, 120, 57, 559, 366, 0, 0, 0x02);
                UiWidget soundFx = new UiWidget(10, 2, 10, 0x01);
                // Toggle widgets start highlighted from the saved flag bits that handleClick
                // writes back: bit 2 for code 10, bit 1 for code 8 and bit 16 for code 0x14.
                soundFx.setHighlight(Flags.isFlagSet(2));
                hudList.addItem(soundFx, 0x117, 0, 0x00);
                // Rows step down by 288/256 of each widget's height, so a 64-pixel widget gives 72
                // pixels of spacing.
                int hudY = (soundFx.getHeight() * 288 >> 8) + 0;
                UiWidget music = new UiWidget(8, 2, 9, 0x01);
                music.setHighlight(Flags.isFlagSet(1));
                hudList.addItem(music, 0x117, hudY, 0x00);
                hudY += music.getHeight() * 288 >> 8;
                UiWidget twoPlayer = new UiWidget(0x14, 2, 12, 0x01);
                twoPlayer.setHighlight(Flags.isFlagSet(16));
                hudList.addItem(twoPlayer, 0x117, hudY, 0x00);
                hudY += twoPlayer.getHeight() * 288 >> 8;
                UiWidget rankingButton = new UiWidget(0x13, 1, 13, 0x01);
                rankingButton.setTint(0x00);
                hudList.addItem(rankingButton, 0x117, hudY, 0x00);
                hudY += rankingButton.getHeight() * 288 >> 8;
                UiWidget pauseBtn = new UiWidget(9, 1, 8, 0x01);
                pauseBtn.setTint(0x00);
                hudList.addItem(pauseBtn, 0x117, hudY, 0x00);
                hudY += pauseBtn.getHeight() * 288 >> 8;
                // Kept in a static so update can relabel it and change its action code as the
                // social state changes.
                modeButton = new UiWidget(0x11, 1, 20, 0x01);
                modeButton.setTint(0x00);
                hudList.addItem(modeButton, 0x117, hudY, 0x00);

                hudList.alignItems(2);
                int hudWidth = hudList.measureWidth();
                hudList.setWidth(hudWidth);
                // The expression parses as (800 - width) >> 1, which centers the list on an
                // 800-pixel-wide screen; a width of 560 gives x 120.
                hudList.setPosition(0x320 - hudWidth >> 1, 0x39);
                hudList.layoutItems();
                addEntry(new Screen(1, 2, hudList, 0x1E));

                ListContainer helpList = new ListContainer(0x0F, 0xA0, 0x64, 0x1DF, 0x117, 0x00, 0x00, 0x02);
                int itemY = 0;
                // Fifteen help entries, each with action code 0x200 + j, which handleClick turns
                // into a popup for text id j + 0x33.
                for (int j = 0; j < 0x0F; j++)
                {
                    UiWidget helpItem = new UiWidget(0x200 + j, 0x09, 0x24 + j, 0x01);
                    helpItem.setBitIndex(j);
                    helpList.addItem(helpItem, 0xEF, itemY, 0x00);
                    itemY += helpItem.getHeight() * 288 >> 8;
                }
                helpList.layoutItems();
                addEntry(new Screen(4, 4, helpList, 0x0006));

                // The content width of 1677 is three times the visible width of 559, and items are
                // spread across those three pages; scrollTo is given one page width.
                ListContainer pauseList = new ListContainer(10, 120, 120, 559, 239, 1677, 239, 0x01);
                pauseList.scrollTo(559);
                pauseList.addItem(new UiWidget(-1, 8, 207, 0x01), 0x100, 0x77, 0x03);
                pauseList.addItem(new UiWidget(-1, 8, 206, 0x01), 0x12E, 0x77, 0x01);
                pauseList.addItem(new UiWidget(-1, 8, 204, 0x01), 0x346, 0x77, 0x00);
                pauseList.addItem(new UiWidget(-1, 8, 202, 0x01), 0x447, 0xEF, 0x33);
                UiWidget pauseCenter = new UiWidget(-1, 8, 201, 0x01);
                pauseList.addItem(pauseCenter, 0x246, 0xEF, 0x31);
                int pauseH = pauseCenter.getHeight();
                // These items sit one and a half center-item heights above the row at y 0xEF.
                pauseList.addItem(new UiWidget(-1, 8, 200, 0x01), 0x447, 0xEF - (pauseH * 3 >> 1), 0x33);
                pauseList.addItem(new UiWidget(-1, 8, 205, 0x01), 0x575, 0x77, 0x00);
                pauseList.addItem(new UiWidget(-1, 8, 199, 0x01), 0x676, 0xEF - (pauseH * 3 >> 1), 0x33);
                pauseList.addItem(new UiWidget(-1, 8, 203, 0x01), 0x676, 0xEF, 0x33);
                pauseList.addItem(new UiWidget(-1, 8, 201, 0x01), 0x475, 0xEF, 0x31);
                addEntry(new Screen(SCREEN_GALLERY, 6, pauseList, 0x06));

                // Thumbnails are scaled to 320/256 of texture 240, so a 128-pixel texture gives
                // 160.
                int thumbW = TextureManager.getWidth(240) * 320 >> 8;
                int thumbH = TextureManager.getHeight(240) * 320 >> 8;
                ListContainer galleryList = new ListContainer(0x0F, 0x50, 0x70, 0x27F, 0xFF, 0x9FC, 0xFF, 0x01);
                galleryList.scrollTo(0x27F);
                // gy and gx center a two-by-two block on each page: gy is 127 minus half a thumb
                // height, and gx is 319 minus half a thumb width.
                int gy = 0x7F - (thumbH >> 1);
                int idx = 0;
                // 2x2 thumbnails per page, one page per 639 pixels of scroll width
                for (int row = 0; row < 4 && idx < 0x0F; row++)
                {
                    int gx = 0x13F - (thumbW >> 1);
                    // Example: idx 5 has row 1 and col 1, so it lands one thumb width right of gx
                    // on the second page (x + 639) at y gy; the cap of 15 leaves three thumbs on
                    // the last page.
                    for (int col = 0; col < 4 && idx < 0x0F; col++, idx++)
                    {
                        // Action codes 0x100 + idx are handled in handleClick as a choice stored
                        // in Flags.flagsC.
                        galleryList.addItem(new UiWidget(0x100 + idx, 0x04, 0xF0 + idx, 0x01),
                                ((col & 1) * thumbW) + gx + row * 0x27F,
                                ((col >> 1 & 1) * thumbH) + gy, 0x00);
                    }
                }
                addEntry(new Screen(SCREEN_SHOP, 7, galleryList, 0x0006));

                initMenus();
                break;

            case 1:
                // Five slots: the pause panel plus the three from initMenus, with one left free
                // for pushView.
                stack = new Screen[5];

                ListContainer hudMenuList = new ListContainer(2, 200, 160, 399, 159, 0, 0, 0);
                // Code 0x0C resumes and exits with code 0; code 0x0D saves the texture cache and
                // exits with -1.
                UiWidget continueBtn = new UiWidget(0x0C, 0x01, 0x0E, 0x01);
                hudMenuList.addItem(continueBtn, 0x0C7, 0x00, 0x10);
                // Spacing here is 320/256 of the first button's height.
                int hudMenuY = (continueBtn.getHeight() * 320 >> 8) + 0;
                UiWidget exitBtn = new UiWidget(0x0D, 0x01, 0x0F, 0x01);
                hudMenuList.addItem(exitBtn, 0x0C7, hudMenuY, 0x10);
                hudMenuList.alignItems(1);
                hudMenuList.layoutItems();
                // Flags 2 give the pause panel a textured backing; since bit 1 is clear, it
                // records a parent when opened from another screen.
                addEntry(new Screen(INDEX_PAUSE, 3, hudMenuList, 0x0002));
                initMenus();
                break;
        }

        // The overlay covers the full 800 by 480 screen and holds three corner buttons that update
        // enables or disables every frame.
        overlay = new ListContainer(4, 0, 0, 0x320, 0x1E0, 0x00, 0x00, 0x04);
        backButton = new UiWidget(0x07, 0x00, 117, 0x00);
        overlay.addItem(backButton, 0x07, 0x1D9, 0x31);
        homeButton = new UiWidget(0x17, 0x00, 116, 0x00);
        overlay.addItem(homeButton, 0x319, 0x07, 0x13);
        // Has no action code (-1); update sets its state each frame from SocialManager.hasBoard.
        musicButton = new UiWidget(-1, 0x07, -1, 0x00);
        overlay.addItem(musicButton, 0x319, 0x1D9, 0x33);
        overlay.setState(0x02);
    }

    /**
     * Replaces the items of a ranking screen's view with rows from the world or friend board; an
     * empty board yields a single placeholder row.
     */
    private static void buildList(Screen screen, boolean worldRank)
    {
        ListContainer list = screen.view;
        list.clearItems();

        RankTable rankTable = SocialManager.getBoard(worldRank);

        if (rankTable.getCount() == 0)
        {
            list.addItem(new UiWidget(-1, 5, 35, 1), 0, 0, 0);
        }
        else
        {
            int yPos = 0;
            for (int i = 0; i < rankTable.getCount(); i++)
            {
                // Each row's y is increased before the row is added, so the first row sits one row
                // height down; 40-pixel rows land at 40, 80 and 120.
                UiWidget item = new UiWidget(-1, 6, -1, 1);
                item.setTopLabel(rankTable.getLabel(i) + ".");
                item.setPlainText(rankTable.getText(i));
                item.setBottomLabel(SubmitScoreTask.formatNumber(rankTable.getLevel(i)));
                yPos += item.getHeight();
                list.addItem(item, 0, yPos, 17);
            }

            list.layoutItems();
        }

        list.layoutItems();
    }

    /**
     * Registers an extra screen of type 8 around the caller's view without opening it, so push(8)
     * is still needed. addEntry drops it if the array is full, and a second call adds another type
     * 8 entry that findByType never reaches.
     */
    public static void pushView(ListContainer view)
    {
        addEntry(new Screen(SCREEN_GAME_RANK, 0x17, view, 0x0E));
    }

    /**
     * Dispatches a widget's action code, read from getProgress, by range: 0x200 and up opens a
     * help popup, 0x100 to 0x1FF picks a gallery entry, and smaller codes run the switch. Most
     * navigation goes through switchTo, goBack and scheduleExit, which do nothing unless a screen
     * was pushed and no exit is pending.
     */
    private static void handleClick(UiWidget widget)
    {
        if (widget == null)
        {
            return;
        }

        int progress = widget.getProgress();

        if (progress >= 0x200)
        {
            // Example: code 0x203 opens the popup for text id 0x36.
            dialog = PopupWindow.createPopupFromId(-1, progress - 0x200 + 0x33, 0x18F, 0xEF, 1);
            dialog.open();
        }
        else if (progress >= 0x100)
        {
            // Picking a different entry stores it as a byte and exits with code -1; picking the
            // entry already stored just goes back.
            int code = progress - 0x100;

            if (code != Flags.flagsC)
            {
                Flags.flagsC = (byte) code;
                scheduleExit(-1);
            }
            else
            {
                goBack();
            }
        }
        else
        {
            switch (progress)
            {
                default:
                    break;
                case 0:
                    SfxPlayer.findSound(0xB);
                    scheduleExit(0);
                    break;
                case 1:
                    switchTo(1);
                    break;
                case 2:
                    switchTo(4);
                    break;
                case 3:
                    // Offline, a popup opens; online, a message built around the stage score is
                    // submitted, using a fixed text instead once the score reaches 100000.
                    if (!SocialManager.isOnline())
                    {
                        dialog = PopupWindow.createPopup(0x07, 0x22, 0x22F, 0xEF);
                        dialog.open();
                    }
                    else if (Stage.getScore() < 100000)
                    {
                        SocialManager.submitName(StringTable.getString(0x54) + SubmitScoreTask.formatNumber(Stage.getScore()) + StringTable.getString(0x55));
                    }
                    else
                    {
                        SocialManager.submitName(StringTable.getString(0x56));
                    }
                    break;
                case 4:
                    switchTo(INDEX_ABOUT);
                    break;
                case 5:
                    switchTo(2);
                    break;
                case 6:
                    switchTo(9);
                    break;
                case 7:
                    goBack();
                    break;
                case 8:
                    // Toggle codes copy the widget's highlight into the matching flag bit, the
                    // reverse of the setHighlight calls in setMode.
                    Flags.setFlag(1, widget.isHighlighted());
                    SfxPlayer.findSound(0x17);
                    break;
                case 9:
                    dialog = PopupWindow.createPopup(5, 0x21, 0x1DF, 0x13F);
                    dialog.open();
                    break;
                case 10:
                    Flags.setFlag(2, widget.isHighlighted());
                    MusicPlayer.checkFocus();
                    break;
                case 11:
                    Flags.setFlag(8, widget.isHighlighted());
                    break;
                case 0xC:
                    MusicPlayer.resumeIfNeeded();
                    scheduleExit(0);
                    break;
                case 0xD:
                    Texture.saveCache();
                    scheduleExit(-1);
                    break;
                case 0xF:
                    // Ranking codes go through showDialog, which opens type 6 or 7 directly only
                    // when the social service is ready and not done.
                    showDialog(6);
                    break;
                case 0x10:
                    showDialog(7);
                    break;
                case 0x11:
                    dialog = PopupWindow.createPopup(1, 0x1C, 0x27F, 0x13F);
                    dialog.open();
                    break;
                case 0x12:
                    dialog = PopupWindow.createPopup(2, 0x1D, 0x27F, 0x13F);
                    dialog.open();
                    break;
                case 0x13:
                    switchTo(SCREEN_SHOP);
                    break;
                case 0x14:
                    Flags.setFlag(0x10, widget.isHighlighted());
                    break;
                case 0x15:
                    // Only sets a static flag on the scene controller; no navigation happens.
                    SceneController.skipWait = true;
                    break;
                case 0x16:
                    switchTo(INDEX_ABOUT);
                    break;
                case 0x17:
                    dialog = PopupWindow.createPopup(8, 0x59, 0x22F, 0x117);
                    dialog.open();
                    break;
            }
        }
    }

    /**
     * Routes a press to the open popup if there is one. Otherwise only an active current screen
     * gets it, and its view sees the press only when the overlay did not take it. Returns whether
     * something handled it.
     */
    public static boolean onTouchDown(int x, int y)
    {
        if (dialog != null && dialog.isOpen())
        {
            return dialog.pressAt(x, y);
        }
        else if (current != null && current.state == 0x02
                && !overlay.handlePress(x, y) && current.view != null)
        {
            return current.view.handlePress(x, y);
        }

        return false;
    }

    /**
     * Starts opening a hidden screen: it records the parent unless bit 1 is set, zeroes progress,
     * runs per-type setup and moves the view off the top edge. Screens in any other state are left
     * untouched, and the result is always false.
     */
    private boolean activate(Screen parent)
    {
        if (state == STATE_HIDDEN)
        {
            // Passing null keeps the earlier parent, which goBack relies on when it reopens a
            // parent.
            if (parent != null && (flags & FLAG_INHERIT_PARENT) == 0)
            {
                this.parent = parent;
            }

            state = STATE_OPENING;
            progress = 0;

            switch (type)
            {
                default:
                    break;

                case SCREEN_MENU:
                    if (!MusicPlayer.isPlaying())
                    {
                        MusicPlayer.playTrack(0);
                    }
                    break;

                case SCREEN_PAUSE:
                    if (MusicPlayer.isPlaying())
                    {
                        MusicPlayer.pauseTrack();
                    }
                    break;

                // Ranking screens rebuild their rows from the social boards every time they open.
                case SCREEN_WORLD_RANK:
                    buildList(findByType(type), true);
                    break;

                case SCREEN_FRIEND_RANK:
                    buildList(findByType(type), false);
                    break;

                case SCREEN_GAME_RANK:
                    Stage.drawStage();
                    break;
            }

            if (view != null)
            {
                view.resetScrollBars();
                // View state 1 lasts while the panel slides, and update sets it to 2 when the open
                // animation ends.
                view.setState(0x01);

                // start above the screen so the panel can slide in
                if ((view.getFlags() & 8) == 0)
                {
                    view.setPosition(view.getX(), -view.getHeight());
                }
            }
        }

        return false;
    }

    /**
     * Clears only the screen array and the current screen; count, the popup and the overlay are
     * left as they are, and setMode resets them itself after calling this.
     */
    public static void reset()
    {
        stack = null;
        current = null;
    }

    /**
     * Makes the screen of the given type current and opens it, with the previous current screen as
     * parent, starting a transition. It is ignored for negative or unknown types and while a
     * transition is running, so another push is accepted only after setMode or after an exit
     * completes.
     */
    public static void push(int type)
    {
        if (transitioning || type < 0)
        {
            return;
        }

        Screen screen = findByType(type);
        if (screen != null)
        {
            screen.activate(current);
            current = screen;
            transitioning = true;
            exitPending = false;
            pendingAction = 0;
        }
    }

    private static void addEntry(Screen screen)
    {
        if (count < stack.length)
        {
            stack[count++] = screen;
        }
    }

    /**
     * Uses the same priority as onTouchDown, but the current view gets the event only while it
     * reports a drag; the popup receives it through hoverAt and the view through handleDrag.
     */
    public static boolean onTouchUp(int x, int y)
    {
        if (dialog != null && dialog.isOpen())
        {
            return dialog.hoverAt(x, y);
        }
        else if (current != null && current.state == 0x02
                && !overlay.handleDrag(x, y) && current.view != null && current.view.isDragging())
        {
            return current.view.handleDrag(x, y);
        }

        return false;
    }

    /**
     * Linear search in creation order that returns the first screen of that type, or null.
     */
    public static Screen findByType(int type)
    {
        for (int i = 0; i < count; i++)
        {
            if (stack[i].type == type)
            {
                return stack[i];
            }
        }

        return null;
    }

    public static boolean isTransitioning()
    {
        return transitioning;
    }

    /**
     * Mirrors onTouchUp, routing to the popup's releaseAt or to handleRelease on the overlay or on
     * a dragging view.
     */
    public static boolean onTouchMove(int x, int y)
    {
        if (dialog != null && dialog.isOpen())
        {
            return dialog.releaseAt(x, y);
        }
        else if (current != null && current.state == 0x02
                && !overlay.handleRelease(x, y) && current.view != null && current.view.isDragging())
        {
            return current.view.handleRelease(x, y);
        }

        return false;
    }

    /**
     * 0 after start or resume, -1 after a gallery change or save-and-exit, and ACTION_EXIT_GAME
     * after a confirmed exit; the value is final once isTransitioning turns false.
     */
    public static int getPendingAction()
    {
        return pendingAction;
    }

    /**
     * Advances the menu system by one frame, using fixed steps of 20 for scrolling and 3000 for
     * panel animation.
     */
    public static void update(int timeStep)
    {
        // Back is offered only when the current screen has a parent, no popup is up and no exit is
        // pending; setState is called only when the state changes.
        if (current != null && current.parent != null && dialog == null && !exitPending)
        {
            if (!backButton.isEnabled())
            {
                backButton.setState(1);
            }
        }
        else if (backButton.isEnabled())
        {
            backButton.setState(0);
        }

        // Home is offered only on the type 0 screen while the scene controller is playing.
        if (current != null && current.type == 0 && SceneController.isPlaying()
                && dialog == null && !exitPending)
        {
            if (!homeButton.isEnabled())
            {
                homeButton.setState(1);
            }
        }
        else if (homeButton.isEnabled())
        {
            homeButton.setState(0);
        }

        overlay.updateScroll(20);

        // The label lets popup answers below leave the block early, so a replacement popup opened
        // there is not cleared by the final null assignment.
        dialogBlock:
        if (dialog != null)
        {
            dialog.update(20);

            if (!dialog.isOpen())
            {
                // The popup id from getScore and the chosen selection decide the follow-up, keyed
                // on the type of the screen that is current.
                PopupWindow finishedDialog = dialog;

                int textId = finishedDialog.getScore();
                Screen currentScreen = current;

                switch (currentScreen.type)
                {
                    case 0:
                        // Popup id 8 with selection 1 is the exit confirmation opened by code
                        // 0x17.
                        if (finishedDialog.getScore() == 0x08 && finishedDialog.getSelection() == 1)
                        {
                            scheduleExit(ACTION_EXIT_GAME);
                        }
                        break;

                    case 1:
                        switch (textId)
                        {
                            // Ids 1 and 2 come from mode button codes 0x11 and 0x12; confirming
                            // either updates the social state and goes back.
                            case 0x1:
                                if (finishedDialog.getSelection() == 1)
                                {
                                    SocialManager.requestLeaderboard();
                                    goBack();
                                }

                                break;

                            case 0x2:
                                if (finishedDialog.getSelection() == 1)
                                {
                                    SocialManager.close();
                                    goBack();
                                }

                                break;

                            // Id 5, opened by code 9, resets achievements and offsets and saves
                            // the cache before going back.
                            case 0x5:
                                if (finishedDialog.getSelection() == 1)
                                {
                                    Achievements.reset();
                                    Offsets.reset();
                                    Texture.saveCache();
                                    goBack();
                                }

                                break;
                        }
                        break;

                    case 5:
                        switch (textId)
                        {
                            // On type 5, the id 3 popup opened by showDialog leads into the id 4
                            // popup when it is answered with 0.
                            case 0x03:
                                if (finishedDialog.getSelection() == 0)
                                {
                                    dialog = PopupWindow.createPopupFromId(4, 0x20, 0x190, 0xF0, 2);
                                    dialog.open();
                                    break dialogBlock;
                                }
                                break;

                            // Answering the id 4 popup with 0 finally opens the screen that
                            // showDialog remembered.
                            case 0x04:
                                if (finishedDialog.getSelection() == 0)
                                {
                                    switchTo(pendingScreen);
                                }
                                break;

                            // Id 6 with selection 1 requests the board and retries showDialog for
                            // the remembered screen; any other answer goes back.
                            case 0x06:
                                if (finishedDialog.getSelection() == 1)
                                {
                                    SocialManager.requestLeaderboard();
                                    showDialog(pendingScreen);
                                    break dialogBlock;
                                }

                                goBack();
                                break;
                        }
                        break;

                    case 8:
                        // Id 7 is the offline popup from code 3; selection 1 submits the same
                        // score text through submitUrl.
                        if (textId == 0x07 && finishedDialog.getSelection() == 1)
                        {
                            if (Stage.getScore() < 100000)
                            {
                                SocialManager.submitUrl(StringTable.getString(0x54)
                                        + SubmitScoreTask.formatNumber(Stage.getScore()) + StringTable.getString(0x55));
                            }
                            else
                            {
                                SocialManager.submitUrl(StringTable.getString(0x56));
                            }
                        }

                        break;
                }

                dialog = null;
            }
        }
        else
        {
            // Overlay buttons are polled before the panels, so a back press is handled before any
            // panel click in the same frame.
            UiWidget widget = overlay.findFocusedItem();
            if (widget != null)
            {
                handleClick(widget);
            }

            for (int i = 0; i < count; i++)
            {
                Screen screen = stack[i];

                if (screen.state != STATE_HIDDEN)
                {
                    int screenX = screen.view.getX();
                    // Parses as (480 - height) >> 1, which centers the view vertically on a
                    // 480-pixel screen; a height of 366 rests at y 57.
                    int screenY = 0x1E0 - screen.view.getHeight() >> 1;

                    if ((screen.flags & FLAG_FADE_OUT) != 0
                            && (screen.flags & FLAG_TITLE_CENTER) != 0 && screen.titleKey >= 0)
                    {
                        // Titled panels with both backing and bar rest three quarters of a line
                        // lower, so a 32-pixel line adds 24.
                        screenY += (Font.lineHeights[0] * 384) >> 9;
                    }

                    switch (screen.state)
                    {
                        case STATE_OPENING:
                            // 65536 / 3000 rounds up to 22 frames for a full open.
                            if (screen.progress < 0x10000)
                            {
                                screen.progress += 3000;
                                if (screen.progress >= 0x10000)
                                {
                                    screen.progress = 0x10000;

                                    if (screen.view != null)
                                    {
                                        screen.view.setState(STATE_ACTIVE);
                                    }

                                    screen.state = STATE_ACTIVE;
                                    screen.settled = false;
                                }

                                // eased slide from above the screen down to the resting position
                                if ((screen.view.getFlags() & 8) == 0)
                                {
                                    // progress * 90 >> 16 maps progress to an angle from 0 to 90,
                                    // so half progress (0x8000) looks up 45.
                                    screen.view.setPosition(screenX, screenY + ((0x10000
                                            - SineTable.cos(screen.progress * 90 >> 16)) * -480 >> 16));
                                }
                            }
                            break;

                        case STATE_ACTIVE:
                            if (screen.view != null)
                            {
                                // Only an active screen's view is polled for clicks, so its
                                // buttons do nothing while it slides.
                                UiWidget activeWidget = screen.view.findFocusedItem();
                                if (activeWidget != null)
                                {
                                    handleClick(activeWidget);
                                }
                            }
                            break;

                        case STATE_CLOSING:
                            // Closing runs the same easing backwards from 0x10000 down to 0 and
                            // hides the view at the end.
                            if (screen.progress > 0)
                            {
                                screen.progress -= 3000;
                                if (screen.progress <= 0)
                                {
                                    screen.progress = 0;

                                    if (screen.view != null)
                                    {
                                        screen.view.setState(STATE_HIDDEN);
                                    }

                                    screen.state = STATE_HIDDEN;
                                }

                                if ((screen.view.getFlags() & 8) == 0)
                                {
                                    screen.view.setPosition(screenX, screenY + ((0x10000
                                            - SineTable.cos((screen.progress * 90) >> 16)) * -480 >> 16));
                                }
                            }
                            break;
                    }

                    if (screen.view != null)
                    {
                        screen.view.updateScroll(20);
                    }
                }

                // An unsettled screen tracks progress directly; a settled menu keeps fading its
                // background in by 3000 per frame up to 0x10000, even while its panel closes.
                if (!screen.settled)
                {
                    screen.displayProgress = screen.progress;
                }
                else if (screen.displayProgress < 0x10000)
                {
                    screen.displayProgress += 0xBB8;

                    if (screen.displayProgress >= 0x10000)
                    {
                        screen.displayProgress = 0x10000;
                    }
                }
            }

            // An exit finishes only when the screen being left has fully closed; then current
            // becomes null and another push is accepted.
            if (transitioning && exitPending && current.state == STATE_HIDDEN)
            {
                transitioning = false;
                exitPending = false;
                current = null;
            }
        }

        if (musicButton != null)
        {
            if (SocialManager.hasBoard())
            {
                musicButton.setState(0x01);
            }
            else
            {
                musicButton.setState(0x00);
            }
        }

        // While the id 3 popup is open and nothing is loaded, or the id 4 popup is open and the
        // service is not done, the selection follows readiness: 0 when ready, -1 otherwise.
        if (dialog != null)
        {
            if (dialog.getScore() == 0x03)
            {
                if (!(SocialManager.isLoaded() || !dialog.isOpen()))
                {
                    if (SocialManager.isReady())
                    {
                        dialog.setSelection(0x00);
                    }
                    else
                    {
                        dialog.setSelection(-1);
                    }
                }
            }
            else if (dialog.getScore() == 0x04 && !(SocialManager.isDone() || !dialog.isOpen()))
            {
                if (SocialManager.isReady())
                {
                    dialog.setSelection(0x00);
                }
                else
                {
                    dialog.setSelection(-1);
                }
            }
        }

        // Errors are shown only when no popup is up, and clearing the error first means each one
        // produces a single popup.
        if (SocialManager.hasError() && dialog == null)
        {
            String message = SocialManager.getError();
            SocialManager.clearError();
            dialog = PopupWindow.createPopupWithText(-1, message, false, 0x190, 0xF0, 1);
            dialog.open();
        }

        // On the type 1 screen in mode 0, the mode button's code and label follow the social
        // state, and comparing with the stored code keeps setText from running every frame. Code
        // -1 matches no case in handleClick, 18 opens popup 2 and 17 opens popup 1.
        if (mode == 0 && current != null && current.type == 1)
        {
            if (SocialManager.hasBoard())
            {
                if (modeButton.getProgress() != -1)
                {
                    modeButton.setProgress(-1);
                    modeButton.setText(StringTable.getString(0x16));
                }
            }
            else if (SocialManager.isReady())
            {
                if (modeButton.getProgress() != 18)
                {
                    modeButton.setProgress(18);
                    modeButton.setText(StringTable.getString(0x15));
                }
            }
            else if (modeButton.getProgress() != 17)
            {
                modeButton.setProgress(17);
                modeButton.setText(StringTable.getString(0x14));
            }
        }
    }

    /**
     * Returns -1 when no screen is current, such as before push or after an exit completes.
     */
    public static int getCurrentType()
    {
        if (current != null)
        {
            return current.type;
        }

        return -1;
    }

    /**
     * Records an exit code and starts closing the current screen; it is ignored unless a
     * transition is running with no exit already pending, so the first request wins.
     */
    private static void scheduleExit(int action)
    {
        if (transitioning && !exitPending)
        {
            pendingAction = action;
            exitPending = true;
            current.finishOpen();
        }
    }

    /**
     * Draws each registered screen in creation order, later ones on top, then the overlay. Hidden
     * screens skip backing and title, but a view with flag 8 is painted in any state.
     */
    public static void render()
    {
        for (int i = 0; i < count; i++)
        {
            Screen screen = stack[i];

            if (screen.view != null)
            {
                if (screen.state != STATE_HIDDEN && screen.progress > 0)
                {
                    // The backing is built around the panel's horizontal center: body slices from
                    // the top down, the bar piece after the last slice, top pieces over the first,
                    // then hanging pieces going upward.
                    if ((screen.flags & FLAG_FADE_OUT) != 0)
                    {
                        int panelX = screen.view.getX();
                        int panelCenterX = panelX + (screen.view.getWidth() >> 1);
                        int panelY = screen.view.getY();
                        int panelHeight = screen.view.getHeight();
                        int panelWidth = screen.view.getWidth();

                        // A title adds one line of height above the view so the backing covers it.
                        if (screen.titleKey >= 0)
                        {
                            panelY -= Font.lineHeights[0];
                            panelHeight += Font.lineHeights[0];
                        }

                        // Horizontal scale in 16.16 against 220/256 of texture 174's width, never
                        // below 1.0; a 559-wide panel over a 256-wide texture gives 559 * 65536 /
                        // 220, about 2.54.
                        int scaleX = (panelWidth << 16) / (TextureManager.getWidth(174) * 220 >> 8);
                        if (scaleX < 0x10000)
                        {
                            scaleX = 0x10000;
                        }

                        boolean useTitleBar = (screen.flags & FLAG_TITLE_CENTER) != 0;
                        int barHeight = 0;

                        if (useTitleBar)
                        {
                            barHeight = TextureManager.getHeight(175);
                            panelHeight -= barHeight;

                            if (panelHeight < 0)
                            {
                                panelHeight = 0;
                            }
                        }

                        // body tiles alternate between two textures
                        int bodyHeight = TextureManager.getHeight(176);
                        // Ceiling division: a 366-pixel body over 64-pixel tiles needs (366 + 63)
                        // / 64 = 6 slices.
                        int bodySlices = (panelHeight + (bodyHeight - 1)) / bodyHeight;
                        int drawY = panelY;

                        for (int s = 0; s < bodySlices; s++)
                        {
                            TextureManager.draw(176 + (s & 1), panelCenterX, drawY, false, 0, 0xFF, scaleX, 0x10000);
                            drawY += bodyHeight;
                        }

                        TextureManager.draw(175, panelCenterX, drawY, false, 0, 0xFF, scaleX, 0x10000);
                        TextureManager.draw(174, panelCenterX, panelY, false, 0, 0xFF, scaleX, 0x10000);
                        TextureManager.draw(173, panelCenterX, panelY);

                        // hanging pieces repeated up to the top edge of the screen
                        int capHeight = TextureManager.getHeight(172);
                        // Hanging pieces start 98 pixels above the panel top and repeat upward
                        // while y stays at or above 0, so none are drawn when the panel top is
                        // above y 98.
                        int capY = panelY - 98;

                        while (capY >= 0)
                        {
                            TextureManager.draw(172, panelCenterX, capY);
                            capY -= capHeight;
                        }
                    }

                    if (screen.titleKey >= 0)
                    {
                        String title = StringTable.getString(screen.titleKey);
                        int titleWidth = Font.measure(title, 0);
                        // The title sits 384/256, one and a half line heights, above the view top;
                        // a 32-pixel line puts it 48 pixels up.
                        int titleY = screen.view.getY() - (Font.lineHeights[0] * 384 >> 8);

                        if ((screen.flags & FLAG_SHOW_ICONS) != 0)
                        {
                            int iconX = screen.view.getX();
                            int iconCenterX = iconX + (screen.view.getWidth() >> 1);

                            // Texture 0xBE is drawn for every titled screen with bit 16, with
                            // extra textures for type 1 and for types 5, 6 and 7.
                            TextureManager.draw(0xBE, iconCenterX, titleY, false, 0, 0xFF, 0x10000, 0x10000);

                            if (screen.type == 1)
                            {
                                TextureManager.draw(0xC0, iconCenterX, titleY);
                            }

                            if (screen.type == SCREEN_ABOUT || screen.type == SCREEN_FRIEND_RANK
                                    || screen.type == SCREEN_WORLD_RANK)
                            {
                                TextureManager.draw(0xBF, iconCenterX, titleY);
                            }
                        }

                        // The title is centered as x + ((width - titleWidth) >> 1).
                        Canvas.drawText(screen.view.getX() + (screen.view.getWidth() - titleWidth >> 1),
                                titleY, title, 0);
                    }
                }

                // Closed panels are not painted unless their view has flag 8.
                if ((screen.view.getFlags() & 8) != 0 || screen.progress > 0)
                {
                    screen.view.paint();
                }
            }

            int type = screen.type;
            if (!Transition.isFull())
            {
                // A type 8 screen draws the stage frame unless the transition is full.
                if (type == 8)
                {
                    Stage.renderFrame();
                }
            }

            if (screen.view != null && (screen.view.getFlags() & 8) != 0)
            {
                // Fill strength falls from 128 at displayProgress 0 to 64 at 0x8000 and to 0 at
                // 0x10000.
                SubmitScoreTask.fillBackground((0x10000 - screen.displayProgress) * 128 >> 16);
            }
        }

        overlay.paint();
        if (dialog != null)
        {
            dialog.close();
        }
    }

    /**
     * Opens the screen of the given type as a child of the current one and starts closing the
     * current one, and update animates both together. It is ignored outside a transition, while an
     * exit is pending, or for an unknown type.
     */
    private static void switchTo(int type)
    {
        if (!transitioning || exitPending)
        {
            return;
        }

        Screen screen = findByType(type);

        if (screen != null)
        {
            screen.activate(current);
            current.finishOpen();
            current = screen;
        }
    }

    /**
     * Starts closing an active screen from progress 0x10000 and returns true; in any other state
     * it returns false and changes nothing. The menu screen becomes settled here, so its
     * background fade keeps climbing instead of following the closing progress, and type 1 saves
     * the texture cache as it closes.
     */
    private boolean finishOpen()
    {
        if (state == STATE_ACTIVE)
        {
            if (type == SCREEN_MENU)
            {
                findByType(SCREEN_MENU).settled = true;
            }

            switch (type)
            {
                default:
                    break;
                case 0x1:
                    Texture.saveCache();
                    break;
            }

            state = STATE_CLOSING;
            progress = 0x10000;

            if (view != null)
            {
                // View state 1 is the same value the view had while opening.
                view.setState(STATE_OPENING);
            }

            return true;
        }

        return false;
    }

    /**
     * Opens the ranking screen of the given type when the social service is ready and not done;
     * otherwise it remembers the type and shows a popup whose answer, handled in update, continues
     * the flow.
     */
    private static void showDialog(int action)
    {
        if (!SocialManager.isReady() || SocialManager.isDone())
        {
            pendingScreen = action;

            // Popup id 3 is used when loaded, id 4 when done, and id 6 otherwise.
            if (SocialManager.isLoaded())
            {
                dialog = PopupWindow.createPopupFromId(3, 0x1F, 0x190, 0xF0, 2);
            }
            else if (SocialManager.isDone())
            {
                dialog = PopupWindow.createPopupFromId(4, 0x20, 0x190, 0xF0, 2);
            }
            else
            {
                dialog = PopupWindow.createPopup(6, 0x1E, 0x27F, 0x13F);
            }

            dialog.open();
            return;
        }

        switchTo(action);
    }

    /**
     * Closes the current screen and reopens its parent, passing null so the parent keeps its own
     * parent for further steps back. It returns false and does nothing outside a transition, with
     * an exit pending, or on a screen without a parent.
     */
    private static boolean goBack()
    {
        if (transitioning && !exitPending && current.parent != null)
        {
            current.finishOpen();
            current.parent.activate(null);
            current = current.parent;
            return true;
        }

        return false;
    }

    /**
     * Adds the ranking chooser (type 5) and the two ranking lists (types 7 and 6) to both modes;
     * the lists stay empty until buildList fills them on opening.
     */
    private static void initMenus()
    {
        ListContainer menuList = new ListContainer(50, 200, 140, 399, 0xC7, 0, 0, 0);
        // Codes 15 and 16 route through showDialog to types 6 and 7.
        UiWidget btnWorld = new UiWidget(15, 13, 19, 1);
        btnWorld.setIconResource(0xBC);
        menuList.addItem(btnWorld, 0xC7, 0, 0);
        int iy = (btnWorld.getHeight() * 288 >> 8) + 0;
        UiWidget btnFriend = new UiWidget(16, 13, 18, 1);
        btnFriend.setIconResource(0xBD);
        menuList.addItem(btnFriend, 0xC7, iy, 0);
        menuList.alignItems(13);
        menuList.layoutItems();
        // Flags 0x12 give a textured backing and title icons, without the bar.
        addEntry(new Screen(5, 5, menuList, 0x12));

        ListContainer wkList = new ListContainer(50, 40, 120, 0x2CF, 0xEF, 0, 0, 2);
        // Flags 0x16 add the bar to the backing and icons.
        addEntry(new Screen(7, 0x12, wkList, 0x16));

        ListContainer fkList = new ListContainer(52, 40, 120, 0x2CF, 0xEF, 0, 0, 2);
        addEntry(new Screen(6, 0x13, fkList, 0x16));
    }

    /**
     * Returns the view that this screen slides and paints.
     */
    public final ListContainer getView()
    {
        return view;
    }
}
