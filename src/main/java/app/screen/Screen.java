/*
 * Runs a menu of slide-in screens on an 854 by 480 canvas, with one modal popup and a shared HUD
 * of back, home and toggle buttons. startMode builds all screens of a mode into a static array and
 * push makes one of them current. update, called each frame, animates the screens, turns focused
 * widgets into actions through handleAction and answers popups as they close. Input goes to an
 * active popup first, otherwise to the HUD and then to a fully shown current screen. A requested
 * transition stores a result code and clears running once the current screen's slide out ends, so
 * the caller then reads getResult.
 */
package app.screen;

import app.data.AngleTable;
import app.data.Language;
import app.data.StringTable;
import app.net.Request;
import app.popup.Popup;
import app.render.Canvas;
import app.render.FontData;
import app.render.TextRenderer;
import app.scene.Achievements;
import app.scene.BitFlags;
import app.scene.ChannelGroup;
import app.scene.EntryIndex;
import app.scene.FadeTransition;
import app.scene.MusicPlayer;
import app.scene.SharedCounters;
import app.scene.SocialService;
import app.social.facebook.ProgressSync;
import app.social.facebook2.NetworkSignInTask;
import app.game2.GameScene;
import app.ui.DraggablePanel;
import app.ui.Widget;
import game.scene.Gameplay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Each instance is one screen: an id that findById looks up, a string table id for its header
 * (negative for none), its panel, flag bits and an animation state. All bookkeeping for the set
 * lives in static fields, so only one menu set exists at a time.
 */
public final class Screen {
    private int id;
    private int textId;
    /**
     * May be null; draw and the input methods check for that before using it.
     */
    private DraggablePanel layer;
    /**
     * Screen that popScreen returns to; enter takes it from the screen being left unless flag bit
     * 1 is set, so screen 0 (flags 1) never gets one and the back button stays disabled there.
     */
    private Screen parent;
    /**
     * 0 hidden, 1 sliding in, 2 shown and taking input, 3 sliding out; update moves 1 to 2 and 3
     * to 0, enter moves 0 to 1 and finishExit moves 2 to 3.
     */
    private int state;
    /**
     * Slide position in 16.16 fixed point from 0 to 65536, stepped by 3000 per update, so a full
     * slide takes 22 updates (65536 / 3000 rounded up).
     */
    private int progress;
    /**
     * Value the dim overlay in draw is based on; it copies progress unless dimmed is set.
     */
    private int displayProgress;
    /**
     * Bit 1 blocks parent capture, bit 2 draws the framed background, bit 8 trims the frame bottom
     * and lowers the panel, bit 16 draws a badge behind the header text.
     */
    private int flags;
    /**
     * Set on screen 0 by finishExit and cleared when a screen finishes sliding in.
     */
    private boolean dimmed;
    /**
     * True from push until a requested transition's slide out completes; push does nothing while
     * it is set.
     */
    private static boolean running;
    /**
     * Code passed to requestTransition (0, -1 or -2 from the calls in this class); push resets it
     * to 0.
     */
    private static int result;
    private static Screen current;
    /**
     * HUD buttons built in startMode; handleAction reads their getWidth value as the action code,
     * so back (7) pops a screen and home (23) opens a popup tagged 8.
     */
    private static Widget backButton;
    private static Widget homeButton;
    private static Widget toggleButton;
    /**
     * Last item of screen 1; update rewrites its action code and text to 17, 18 or -1 according to
     * the social service state.
     */
    private static Widget actionButton;
    /**
     * At most one modal popup; while non-null it takes all input and update skips screen animation
     * and widget actions.
     */
    private static Popup popup;
    /**
     * Fixed-capacity registry filled by add; count is the number of used slots and entries past it
     * are never read.
     */
    private static Screen[] screens;
    private static int count;
    /**
     * Set by requestTransition and cleared once the current screen has fully slid out; while set,
     * switchTo, popScreen and further transition requests do nothing.
     */
    private static boolean transitionPending;
    private static DraggablePanel hud;
    /**
     * Target screen kept by confirmSwitch across the sign-in popups that update answers.
     */
    private static int pendingId;
    private static int mode;

    public Screen() {
    }

    private Screen(int id, int textId, DraggablePanel layer, int flags) {
        this.id = id;
        this.textId = textId;
        this.layer = layer;
        this.parent = null;
        this.state = 0;
        this.progress = 0;
        this.displayProgress = 0;
        this.flags = flags;
    }

    /**
     * Encodes data with the platform default charset and wraps it with the url and header in a
     * RequestData whose last argument is null. It hands this to a new Request through send and
     * returns that Request to the caller.
     */
    public static Request buildRequest(String url, String data, String header) {
        byte[] payload = data.getBytes();
        Request result = new Request();
        RequestData request = new RequestData(url, payload, header, null);
        result.send(request);
        return result;
    }

    // Reads the whole response body, ending every line with '\n'.
    static String readResponse(HttpURLConnection connection) throws IOException {
        // readLine strips \r, \n and \r\n alike, so every terminator comes back as one '\n'; with
        // no charset given, InputStreamReader decodes with the platform default.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 1000);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            buffer.append(line);
            buffer.append('\n');
        }
        reader.close();
        return buffer.toString();
    }

    /**
     * Rebuilds the whole menu set for a mode. Static state is wiped first, so any screen, popup or
     * pending transition from before is dropped, and push must be called afterwards before
     * anything shows.
     */
    public static void startMode(int startMode) {
        clearAll();
        screens = null;
        current = null;
        popup = null;
        mode = startMode;
        running = false;
        transitionPending = false;
        count = 0;
        result = 0;
        // Only mode 0 touches the social service: it is started when inactive, or synced when
        // already active and connected.
        if (startMode == 0) {
            if (!SocialService.isActive()) {
                SocialService.start();
            } else if (SocialService.isConnected()) {
                SocialService.sync();
            }
        }
        switch (mode) {
            case 0: {
                // Eleven slots: this case adds screens 0, 1, 4, 9 and 10, and createMenus adds 5,
                // 7 and 6, leaving three free, one of which pushOverlay can take for screen 8.
                screens = new Screen[11];
                DraggablePanel panel = new DraggablePanel(8, 0, 614, 819, 614, 0, 0, 8);
                Widget widget = new Widget(3, 4, 210, 0);
                Widget playArea = new Widget(0, 10, -1, 1);
                Widget pauseArea = new Widget(21, 10, -1, 1);
                int language = Language.getCurrentLanguage();
                // The third argument is offset by the current language index, e.g. language 2
                // gives 257 for this button.
                Widget helpButton = new Widget(2, 4, language + 255, 1);
                Widget scoresButton = new Widget(4, 4, language + 285, 1);
                Widget optionsButton = new Widget(1, 4, language + 300, 1);
                Widget playButton = new Widget(0, 4, language + 270, 1);
                Widget aboutButton = new Widget(6, 4, language + 315, 1);
                panel.addElement(playButton, 441, 236, 0);
                panel.addElement(helpButton, 145, 78, 0);
                panel.addElement(widget, 139, 350, 0);
                panel.addElement(scoresButton, 139, 121, 0);
                panel.addElement(optionsButton, 153, 272, 0);
                panel.addElement(aboutButton, 140, 185, 0);
                // playArea and pauseArea carry action codes 0 and 21 and get explicit half sizes
                // rather than sizes from content.
                playArea.setHalfWidth(310);
                playArea.setHalfHeight(204);
                panel.addElement(playArea, 441, 355, 0);
                pauseArea.setHalfWidth(143);
                pauseArea.setHalfHeight(227);
                panel.addElement(pauseArea, 639, 447, 0);
                // No header (-1) and flags 1, so entering screen 0 never records a parent.
                add(new Screen(0, -1, panel, 1));
                panel = new DraggablePanel(7, 147, 57, 559, 366, 0, 0, 2);
                Widget item = new Widget(10, 2, 10, 1);
                item.setText(BitFlags.getLabel(2));
                panel.addElement(item, 279, 0, 0);
                // Rows are spaced at 288/256 of the item height, e.g. a 64-pixel item moves pos
                // down by 72.
                int pos = item.getDisplayHeight() * 288 >> 8;
                item = new Widget(8, 2, 9, 1);
                item.setText(BitFlags.getLabel(1));
                panel.addElement(item, 279, pos, 0);
                pos += item.getDisplayHeight() * 288 >> 8;
                item = new Widget(20, 2, 12, 1);
                item.setText(BitFlags.getLabel(16));
                panel.addElement(item, 279, pos, 0);
                pos += item.getDisplayHeight() * 288 >> 8;
                item = new Widget(19, 1, 13, 1);
                item.setColor(0);
                panel.addElement(item, 279, pos, 0);
                pos += item.getDisplayHeight() * 288 >> 8;
                item = new Widget(9, 1, 8, 1);
                item.setColor(0);
                panel.addElement(item, 279, pos, 0);
                pos += item.getDisplayHeight() * 288 >> 8;
                // Starts with code 17; update changes code and text later to follow the social
                // service.
                actionButton = new Widget(17, 1, 20, 1);
                actionButton.setColor(0);
                panel.addElement(actionButton, 279, pos, 0);
                // The panel is narrowed to its content and centered on the 854-wide screen, e.g.
                // width 400 gives x = (854 - 400) >> 1 = 227.
                panel.alignByType(2);
                int width = panel.getContentWidth();
                panel.setWidth(width);
                panel.setPosition(854 - width >> 1, 57);
                panel.fitContent();
                // Flags 30 set bits 2, 4, 8 and 16: framed, bottom-trimmed and badged, with header
                // text 2.
                add(new Screen(1, 2, panel, 30));
                panel = new DraggablePanel(15, 187, 100, 479, 279, 0, 0, 2);
                int n = 0;
                pos = 0;
                // Fifteen items with action codes 512 to 526; handleAction maps code 512 + n to
                // popup key n + 51, so item 3 opens key 54.
                while (n < 15) {
                    item = new Widget(n + 512, 9, n + 36, 1);
                    item.setBitIndex(n);
                    panel.addElement(item, 239, pos, 0);
                    pos += item.getDisplayHeight() * 288 >> 8;
                    ++n;
                }
                panel.fitContent();
                add(new Screen(4, 4, panel, 6));
                // Content is 1677 wide, three times the 559-pixel view, and is scrolled by 559 at
                // the start.
                panel = new DraggablePanel(10, 147, 120, 559, 239, 1677, 239, 1);
                panel.scrollBy(559);
                panel.addElement(new Widget(-1, 8, 207, 1), 256, 119, 3);
                panel.addElement(new Widget(-1, 8, 206, 1), 302, 119, 1);
                panel.addElement(new Widget(-1, 8, 204, 1), 838, 119, 0);
                panel.addElement(new Widget(-1, 8, 202, 1), 1095, 239, 51);
                widget = new Widget(-1, 8, 201, 1);
                panel.addElement(widget, 582, 239, 49);
                // n is reused as the height of one item; two items sit 1.5 heights above y 239,
                // e.g. height 40 puts them at 239 - 60 = 179.
                n = widget.getDisplayHeight();
                panel.addElement(new Widget(-1, 8, 200, 1), 1095, 239 - (n * 3 >> 1), 51);
                panel.addElement(new Widget(-1, 8, 205, 1), 1397, 119, 0);
                panel.addElement(new Widget(-1, 8, 199, 1), 1654, 239 - (n * 3 >> 1), 51);
                panel.addElement(new Widget(-1, 8, 203, 1), 1654, 239, 51);
                panel.addElement(new Widget(-1, 8, 201, 1), 1141, 239, 49);
                add(new Screen(9, 6, panel, 6));
                // n is reused again as sprite 240's width scaled by 320/256, the column step of
                // the grid; cellHeight is the row step.
                n = Canvas.getSpriteWidth(240) * 320 >> 8;
                int cellHeight = Canvas.getSpriteHeight(240) * 320 >> 8;
                // 2556 is four views of 639, one per grid page.
                panel = new DraggablePanel(15, 107, 112, 639, 255, 2556, 255, 1);
                panel.scrollBy(639);
                int top = 127 - (cellHeight >> 1);
                int itemIndex = 0;
                int page = 0;
                // Up to four pages of a 2x2 grid, 15 items in total.
                while (page < 4) {
                    if (itemIndex >= 15) {
                        break;
                    }
                    // Column 0 starts at 319 - n/2 and column 1 one n further; cell & 1 picks the
                    // column, cell >> 1 the row, and each page shifts x by 639. Item 13 lands on
                    // page 3, cell 1, at x = 319 - n/2 + n + 1917.
                    pos = 319 - (n >> 1);
                    int cell = 0;
                    while (cell < 4) {
                        if (itemIndex < 15) {
                            // Codes 256 + itemIndex go to handleAction's 256..511 branch, which
                            // compares itemIndex with BitFlags.flagsC.
                            Widget tile = new Widget(itemIndex + 256, 4, itemIndex + 240, 1);
                            panel.addElement(tile, pos + (cell & 1) * n + (page * 639), top + (cell >> 1 & 1) * cellHeight, 0);
                            ++itemIndex;
                            ++cell;
                        } else {
                            break;
                        }
                    }
                    ++page;
                }
                add(new Screen(10, 7, panel, 6));
                createMenus();
                break;
            }
            case 1: {
                // Five slots: screen 3 here, then 5, 7 and 6 from createMenus, leaving one free.
                screens = new Screen[5];
                DraggablePanel panel = new DraggablePanel(2, 227, 160, 399, 159, 0, 0, 0);
                Widget button = new Widget(12, 1, 14, 1);
                panel.addElement(button, 199, 0, 16);
                int y = 0;
                // The second button sits 320/256 of the first one's height lower; codes 12 and 13
                // end the menu with result 0 and -1.
                y += button.getDisplayHeight() * 320 >> 8;
                button = new Widget(13, 1, 15, 1);
                panel.addElement(button, 199, y, 16);
                panel.alignByType(1);
                panel.fitContent();
                add(new Screen(3, 3, panel, 2));
                createMenus();
                break;
            }
            default: {
            }
        }
        // The HUD spans the full 854 by 480 screen and is built for every mode, including unknown
        // ones where no screens are added.
        hud = new DraggablePanel(4, 0, 0, 854, 480, 0, 0, 4);
        backButton = new Widget(7, 0, 117, 0);
        hud.addElement(backButton, 7, 473, 49);
        homeButton = new Widget(23, 0, 116, 0);
        hud.addElement(homeButton, 847, 7, 19);
        // Action -1 matches no case in handleAction; update only changes this button's state
        // flags.
        toggleButton = new Widget(-1, 7, -1, 0);
        hud.addElement(toggleButton, 847, 473, 51);
        hud.setMode(2);
    }

    /**
     * Adds screen 8 with header 23 and flags 14 around a panel the caller supplies. add drops it
     * silently when no slot is left, and it shows only once push(8) or switchTo(8) enters it.
     */
    public static void pushOverlay(DraggablePanel overlay) {
        Screen entry = new Screen(8, 23, overlay, 14);
        add(entry);
    }

    /**
     * The widget's getWidth value is its action code. Codes 512 and up open a keyed popup, 256 to
     * 511 select a value kept in BitFlags.flagsC, and lower codes go through the switch, where
     * unknown codes and -1 do nothing.
     */
    private static void handleAction(Widget widget) {
        if (widget != null) {
            int action = widget.getWidth();
            if (action < 512) {
                // Choosing the value already stored just pops back; any other value is stored as a
                // byte and the menu ends with result -1.
                if (action >= 256) {
                    action -= 256;
                    if (action == BitFlags.flagsC) {
                        popScreen();
                    } else {
                        BitFlags.flagsC = (byte) action;
                        requestTransition(-1);
                    }
                } else {
                    switch (action) {
                        case 0:
                            // Ends the menu with result 0 after ChannelGroup.mapIndex(11).
                            ChannelGroup.mapIndex(11);
                            requestTransition(0);
                            break;
                        case 1:
                            switchTo(1);
                            break;
                        case 2:
                            switchTo(4);
                            break;
                        case 3:
                            // If the service is not ready, a popup tagged 7 opens, and update
                            // answers it only while screen 8 is current. Otherwise a message is
                            // submitted that quotes the score through formatThousands below 100000
                            // and uses string 86 from 100000 up.
                            if (!SocialService.isReady()) {
                                popup = Popup.create(7, 34, 559, 239);
                                popup.show();
                            } else if (Gameplay.getScore() < 100000) {
                                SocialService.submitName(StringTable.getString(84) + NetworkSignInTask.formatThousands(Gameplay.getScore()) + StringTable.getString(85));
                            } else {
                                SocialService.submitName(StringTable.getString(86));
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
                            popScreen();
                            break;
                        case 8:
                            // Toggle items copy their highlighted state into a BitFlags bit: code
                            // 8 sets bit 1, 10 bit 2, 11 bit 8, 20 bit 16.
                            BitFlags.setFlag(1, widget.isHighlighted());
                            ChannelGroup.mapIndex(23);
                            break;
                        case 9:
                            popup = Popup.create(5, 33, 479, 319);
                            popup.show();
                            break;
                        case 10:
                            BitFlags.setFlag(2, widget.isHighlighted());
                            MusicPlayer.refresh();
                            break;
                        case 11:
                            BitFlags.setFlag(8, widget.isHighlighted());
                            break;
                        case 12:
                            MusicPlayer.resume();
                            requestTransition(0);
                            break;
                        case 13:
                            ProgressSync.save();
                            requestTransition(-1);
                            break;
                        // Codes 15 and 16 lead to list screens 6 and 7 through confirmSwitch,
                        // which may first ask about signing in.
                        case 15:
                            confirmSwitch(6);
                            break;
                        case 16:
                            confirmSwitch(7);
                            break;
                        case 17:
                            // On screen 1, update answers result 1 of tag 1 with login preparation
                            // and of tag 2 with logout, each then popping back.
                            popup = Popup.create(1, 28, 639, 319);
                            popup.show();
                            break;
                        case 18:
                            popup = Popup.create(2, 29, 639, 319);
                            popup.show();
                            break;
                        case 19:
                            switchTo(10);
                            break;
                        case 20:
                            BitFlags.setFlag(16, widget.isHighlighted());
                            break;
                        case 21:
                            GameScene.paused = true;
                            break;
                        case 22:
                            switchTo(5);
                            break;
                        case 23:
                            // Tag 8 closing with result 1 while screen 0 is current ends the menu
                            // with result -2.
                            popup = Popup.create(8, 89, 559, 279);
                            popup.show();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Code 512 + n maps to key n + 51, e.g. 514 gives 53.
                action = action - 512 + 51;
                popup = Popup.createFromKey(-1, action, 399, 239, 1);
                popup.show();
            }
        }
    }

    /**
     * Rebuilds a list screen's panel from the entry set SocialService returns for remote or local
     * data; an empty set yields a single placeholder item.
     */
    private static void fillList(Screen screen, boolean remote) {
        DraggablePanel panel = screen.layer;
        panel.clearElements();
        EntryIndex data = SocialService.getHandler(remote);
        if (data.getCount() == 0) {
            Widget placeholder = new Widget(-1, 5, 35, 1);
            panel.addElement(placeholder, 0, 0, 0);
        } else {
            int y = 0;
            int index = 0;
            while (index < data.getCount()) {
                Widget row = new Widget(-1, 6, -1, 1);
                // Each row shows its label plus '.', passes the entry value to setHalfHeight and
                // shows the key through formatThousands as its suffix.
                String caption = data.getLabel(index) + ".";
                row.setCaption(caption);
                int value = data.getValue(index);
                row.setHalfHeight(value);
                value = data.getKey(index);
                String suffix = NetworkSignInTask.formatThousands(value);
                row.setSuffix(suffix);
                // y grows before the row is added, so row i sits at the summed heights of rows 0
                // to i; with 30-pixel rows the first is at 30 and the second at 60.
                y += row.getDisplayHeight();
                panel.addElement(row, 0, y, 17);
                ++index;
            }
            panel.fitContent();
        }
        panel.fitContent();
    }

    /**
     * An active popup takes the press; otherwise the current screen must be fully shown (state 2).
     * Since ?: binds looser than ||, the test reads (HUD handled || no layer) ? false :
     * layer.handlePress, so a press the HUD takes returns false and the layer is asked only when
     * the HUD declines.
     */
    public static boolean pressedAt(int x, int y) {
        return popup != null && popup.isActive() ? popup.press(x, y)
                : current != null && current.state == 2 && (hud.handlePress(x, y) || current.layer == null ? false : current.layer.handlePress(x, y));
    }

    /**
     * Only a hidden screen (state 0) is entered; any other state leaves it unchanged. It starts
     * sliding with progress 0, some ids run side effects, and the panel is reset and put at y =
     * -height unless its layer flag 8 is set. Always returns false.
     */
    private boolean enter(Screen from) {
        boolean handled = false;
        if (this.state == 0) {
            if (from != null && (this.flags & 1) == 0) {
                this.parent = from;
            }
            this.state = 1;
            this.progress = 0;
            int sceneId = this.id;
            switch (sceneId) {
                case 0:
                    if (!MusicPlayer.isPlaying()) {
                        MusicPlayer.play(0);
                    }
                    break;
                case 3:
                    if (MusicPlayer.isPlaying()) {
                        MusicPlayer.stop();
                    }
                    break;
                case 6:
                    // Screens 6 and 7 rebuild their list on each entry, remote data for 6 and
                    // local data for 7.
                    fillList(findById(sceneId), true);
                    break;
                case 7:
                    fillList(findById(sceneId), false);
                    break;
                case 8:
                    Gameplay.draw();
                    break;
                default:
                    break;
            }
            if (this.layer != null) {
                this.layer.resetElements();
                this.layer.setMode(1);
                if ((this.layer.getFlags() & 8) == 0) {
                    this.layer.setPosition(this.layer.getX(), -this.layer.getHeight());
                }
            }
        }
        return handled;
    }

    /**
     * Drops the registry and current screen only; startMode resets count and the other statics
     * right after calling this.
     */
    public static void clearAll() {
        screens = null;
        current = null;
    }

    /**
     * Starts the menu on a screen. It is ignored while running or for negative or unknown ids; the
     * previous current screen, if any, becomes the parent candidate, and result resets to 0.
     */
    public static void push(int sceneId) {
        if (running) {
            return;
        }
        if (sceneId < 0) {
            return;
        }
        Screen screen = findById(sceneId);
        if (screen == null) {
            return;
        }
        screen.enter(current);
        current = screen;
        running = true;
        transitionPending = false;
        result = 0;
    }

    /**
     * Appends to the registry; entries beyond the array's capacity are dropped without notice.
     */
    private static void add(Screen entry) {
        if (count < screens.length) {
            screens[count++] = entry;
        }
    }

    /**
     * Routes like pressedAt: popup.release for an active popup, else false when the HUD's
     * handleDrag returns true or there is no layer, else the layer's handleDrag runs only while
     * the layer reports isDragging.
     */
    public static boolean releasedAt(int x, int y) {
        return popup != null && popup.isActive() ? popup.release(x, y)
                : current != null && current.state == 2 && (hud.handleDrag(x, y) || current.layer == null ? false : current.layer.isDragging())
                ? current.layer.handleDrag(x, y) : false;
    }

    /**
     * Linear scan over the used slots; returns the first match or null.
     */
    public static Screen findById(int sceneId) {
        int i = 0;
        while (i < count) {
            if (screens[i].id == sceneId) {
                return screens[i];
            }

            ++i;
        }

        return null;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Mirrors releasedAt with other calls: popup.handleDrag for an active popup, then
     * hud.handleRelease, and the layer's handleRelease only while it reports isDragging.
     */
    public static boolean draggedAt(int x, int y) {
        return popup != null && popup.isActive() ? popup.handleDrag(x, y)
                : current != null && current.state == 2 && (hud.handleRelease(x, y) || current.layer == null ? false : current.layer.isDragging())
                ? current.layer.handleRelease(x, y) : false;
    }

    /**
     * Holds the transition code once isRunning has turned false after a requested transition.
     */
    public static int getResult() {
        return result;
    }

    /**
     * Per-frame step: refresh the HUD buttons, then either answer the popup or, when there is
     * none, run widget actions and screen animations. Afterwards it follows the social service to
     * settle sign-in popups, show errors and relabel screen 1's action button.
     */
    public static void update(int dt) {
        // Back is enabled only when the current screen has a parent to pop to and no popup or
        // transition is in flight.
        if (current != null && current.parent != null && Screen.popup == null && !transitionPending) {
            if (!backButton.isEnabled()) {
                backButton.setStateFlags(1);
            }
        } else if (backButton.isEnabled()) {
            backButton.setStateFlags(0);
        }

        // Home is enabled only on screen 0 while GameScene is running, with no popup or pending
        // transition.
        if (current != null && current.id == 0 && GameScene.isRunning() && Screen.popup == null && !transitionPending) {
            if (!homeButton.isEnabled()) {
                homeButton.setStateFlags(1);
            }
        } else if (homeButton.isEnabled()) {
            homeButton.setStateFlags(0);
        }

        hud.updateScroll(20);
        // A follow-up popup opened while handling a closed one leaves this block early so it stays open.
        popupHandling:
        if (popup != null) {
            // While a popup exists, only it is updated this frame; the branch that animates
            // screens does not run.
            popup.update(20);
            if (!popup.isActive()) {
                Popup closed = popup;
                int tag = closed.getTag();
                // How a closed popup is answered depends on the current screen's id and the
                // popup's tag.
                switch (current.id) {
                    case 0:
                        if (tag == 8 && closed.getResult() == 1) {
                            requestTransition(-2);
                        }
                        break;
                    case 1:
                        switch (tag) {
                            case 1:
                                if (closed.getResult() == 1) {
                                    SocialService.prepareLogin();
                                    popScreen();
                                }
                                break;
                            case 2:
                                if (closed.getResult() == 1) {
                                    SocialService.logout();
                                    popScreen();
                                }
                                break;
                            case 5:
                                if (closed.getResult() == 1) {
                                    Achievements.clear();
                                    SharedCounters.resetCounters();
                                    ProgressSync.save();
                                    popScreen();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (tag) {
                            // Tag 3 closing with result 0 (set further down once waiting ends
                            // while connected) moves straight on to a tag 4 popup for the same
                            // pendingId.
                            case 3:
                                if (closed.getResult() == 0) {
                                    popup = Popup.createFromKey(4, 32, 427, 240, 2);
                                    popup.show();
                                    break popupHandling;
                                }
                                break;
                            case 4:
                                // Tag 4 closing with 0 completes the switch that confirmSwitch
                                // remembered.
                                if (closed.getResult() == 0) {
                                    switchTo(Screen.pendingId);
                                }
                                break;
                            case 6:
                                // Result 1 prepares login and retries confirmSwitch, which may
                                // open the next popup; any other result leaves screen 5.
                                if (closed.getResult() == 1) {
                                    SocialService.prepareLogin();
                                    confirmSwitch(Screen.pendingId);
                                    break popupHandling;
                                }
                                popScreen();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        // Tag 7 is the popup handleAction opens for code 3 when the service is not
                        // ready; accepting it requests a name with the same score message.
                        if (tag == 7 && closed.getResult() == 1) {
                            if (Gameplay.getScore() < 100000) {
                                SocialService.requestName(StringTable.getString(84) + NetworkSignInTask.formatThousands(Gameplay.getScore()) + StringTable.getString(85));
                            } else {
                                SocialService.requestName(StringTable.getString(86));
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Reached only when no follow-up popup was opened, so the closed one is dropped
                // and input returns to the screens next frame.
                popup = null;
            }
        } else {
            // HUD actions are handled before the screens' own.
            Widget focused = hud.findFocused();
            if (focused != null) {
                handleAction(focused);
            }

            for (int i = 0; i < count; i++) {
                Screen slot = screens[i];
                // Every non-hidden screen is animated, not just current, so the screen sliding out
                // and the one sliding in move in the same frame.
                if (slot.state != 0) {
                    int layerX = slot.layer.getX();
                    // Vertical center on a 480-high screen: - binds tighter than >>, so height 159
                    // gives (480 - 159) >> 1 = 160; framed, bottom-trimmed screens with a header
                    // go a further 384/512 of a line down.
                    int layerY = 480 - slot.layer.getHeight() >> 1;
                    if ((slot.flags & 2) != 0 && (slot.flags & 8) != 0 && slot.textId >= 0) {
                        layerY += FontData.lineHeight[0] * 384 >> 9;
                    }

                    switch (slot.state) {
                        case 1:
                            // Entering: progress climbs by 3000 and clamps at 65536, when the
                            // panel switches to mode 2 and the screen starts taking input.
                            if (slot.progress < 65536) {
                                slot.progress += 3000;
                                if (slot.progress >= 65536) {
                                    slot.progress = 65536;
                                    if (slot.layer != null) {
                                        slot.layer.setMode(2);
                                    }

                                    slot.state = 2;
                                    slot.dimmed = false;
                                }

                                // Slide in from above along a cosine curve.
                                if ((slot.layer.getFlags() & 8) == 0) {
                                    slot.layer
                                            .setPosition(
                                                    layerX,
                                                    layerY + ((65536 - AngleTable.getCos(slot.progress * 90 >> 16)) * -480 >> 16)
                                            );
                                }
                            }
                            break;
                        case 2:
                            // Only a fully shown screen turns its focused widget into an action.
                            if (slot.layer != null) {
                                Widget focusedx = slot.layer.findFocused();
                                if (focusedx != null) {
                                    handleAction(focusedx);
                                }
                            }
                            break;
                        case 3:
                            // Exiting: progress falls by 3000 to 0, then the panel goes to mode 0
                            // and the screen is hidden and can be entered again.
                            if (slot.progress > 0) {
                                slot.progress += -3000;
                                if (slot.progress <= 0) {
                                    slot.progress = 0;
                                    if (slot.layer != null) {
                                        slot.layer.setMode(0);
                                    }

                                    slot.state = 0;
                                }

                                // Same position formula as entering, run with falling progress.
                                if ((slot.layer.getFlags() & 8) == 0) {
                                    slot.layer
                                            .setPosition(
                                                    layerX,
                                                    layerY + ((65536 - AngleTable.getCos(slot.progress * 90 >> 16)) * -480 >> 16)
                                            );
                                }
                            }
                    }

                    if (slot.layer != null) {
                        slot.layer.updateScroll(20);
                    }
                }

                // Hidden screens run this too, so a dimmed screen keeps raising displayProgress by
                // 3000 per update, up to 65536, after its exit ends.
                if (!slot.dimmed) {
                    slot.displayProgress = slot.progress;
                } else if (slot.displayProgress < 65536) {
                    slot.displayProgress += 3000;
                    if (slot.displayProgress >= 65536) {
                        slot.displayProgress = 65536;
                    }
                }
            }

            // The menu stops only once the current screen's slide out has fully ended; current is
            // cleared, so getCurrentId returns -1.
            if (running && transitionPending && current.state == 0) {
                running = false;
                transitionPending = false;
                current = null;
            }
        }

        if (toggleButton != null) {
            if (SocialService.hasPending()) {
                toggleButton.setStateFlags(1);
            } else {
                toggleButton.setStateFlags(0);
            }
        }

        if (popup != null) {
            // Tag 3 waits for the service to stop waiting and tag 4 for it to stop being finished;
            // each then gets result 0 when connected or -1 otherwise, which the screen 5 branch
            // reads once the popup reports inactive.
            if (popup.getTag() == 3) {
                if (!SocialService.isWaiting() && popup.isActive()) {
                    if (SocialService.isConnected()) {
                        popup.setResult(0);
                    } else {
                        popup.setResult(-1);
                    }
                }
            } else if (popup.getTag() == 4 && !SocialService.isFinished() && popup.isActive()) {
                if (SocialService.isConnected()) {
                    popup.setResult(0);
                } else {
                    popup.setResult(-1);
                }
            }
        }

        // An error is shown only when no other popup is open, and it is cleared on read so it
        // appears once.
        if (SocialService.hasError() && popup == null) {
            String errorMsg = SocialService.getError();
            SocialService.clearError();
            popup = Popup.createWithString(-1, errorMsg, false, 427, 240, 1);
            popup.show();
        }

        // On screen 1 in mode 0, actionButton follows the service: code -1 with string 22 while
        // something is pending, 18 with string 21 when connected, else 17 with string 20. Checking
        // the code first avoids resetting the text every frame.
        if (mode == 0) {
            if (current != null && current.id == 1) {
                if (SocialService.hasPending()) {
                    if (actionButton.getWidth() != -1) {
                        actionButton.setWidth(-1);
                        actionButton.setText(StringTable.getString(22));
                    }
                } else if (SocialService.isConnected()) {
                    if (actionButton.getWidth() != 18) {
                        actionButton.setWidth(18);
                        actionButton.setText(StringTable.getString(21));
                    }
                } else if (actionButton.getWidth() != 17) {
                    actionButton.setWidth(17);
                    actionButton.setText(StringTable.getString(20));
                }
            }
        }
    }

    public static int getCurrentId() {
        return current != null ? current.id : -1;
    }

    /**
     * Starts ending the menu: stores the result, marks the transition and slides the current
     * screen out. Ignored when not running or while a transition is pending, so the first request
     * wins.
     */
    private static void requestTransition(int nextId) {
        if (running && !transitionPending) {
            result = nextId;
            transitionPending = true;
            current.finishExit();
        }
    }

    /**
     * Draws every registered screen in array order, so later entries paint over earlier ones, then
     * the HUD, then calls dispose on the popup if one exists.
     */
    public static void draw() {
        for (int index = 0; index < count; index++) {
            Screen screenEntry = screens[index];
            if (screenEntry.layer != null) {
                // Frame and header are drawn only while a screen is visible: not hidden and with
                // progress above 0.
                if (screenEntry.state != 0 && screenEntry.progress > 0) {
                    if ((screenEntry.flags & 2) != 0) {
                        int centerX = screenEntry.layer.getX() + (screenEntry.layer.getWidth() >> 1);
                        int rowY = screenEntry.layer.getY();
                        int tileHeight = screenEntry.layer.getHeight();
                        int panelWidth = screenEntry.layer.getWidth();
                        // With a header, the frame starts one line higher and is one line taller.
                        if (screenEntry.textId >= 0) {
                            rowY -= FontData.lineHeight[0];
                            tileHeight += FontData.lineHeight[0];
                        }

                        boolean bottomTrim = (screenEntry.flags & 8) != 0;
                        int tileWidth = Canvas.getSpriteWidth(174);
                        // scaleX is the panel width over 220/256 of sprite 174's width, in 16.16
                        // and floored at 1.0; panel 559 with sprite width 200 gives 200 * 220 >> 8
                        // = 171 and (559 << 16) / 171 = 214237, about 3.27.
                        int scaleX = (panelWidth << 16) / (tileWidth * 220 >> 8);
                        if (scaleX < 65536) {
                            scaleX = 65536;
                        }

                        int scaleY = 65536;
                        int trimHeight = 0;
                        if (bottomTrim) {
                            trimHeight = Canvas.getSpriteHeight(175);
                            tileHeight -= trimHeight;
                            if (tileHeight < 0) {
                                tileHeight = 0;
                            }
                        }

                        int stepY = Canvas.getSpriteHeight(176);
                        // Ceiling division: a body 250 high with 64-pixel steps needs (250 + 63) /
                        // 64 = 4 steps, alternating sprites 176 and 177.
                        int steps = (tileHeight + (stepY - 1)) / stepY;
                        int drawY = rowY;

                        int s = 0;
                        while (s < steps) {
                            Canvas.drawSprite(176 + (s & 1), centerX, drawY, false, 0, 255, scaleX, scaleY);
                            s++;
                            drawY += stepY;
                        }

                        int bottomY = drawY;
                        // The bottom piece goes where the last step ended; the top piece and cell
                        // 173 then go at rowY, over the body.
                        Canvas.drawSprite(175, centerX, bottomY, false, 0, 255, scaleX, scaleY);

                        Canvas.drawSprite(174, centerX, rowY, false, 0, 255, scaleX, scaleY);
                        Canvas.drawCell(173, centerX, rowY);
                        int highlightStep = Canvas.getSpriteHeight(172);
                        // Cell 172 repeats upward from 98 above the top until y drops below 0.
                        int highlightY = rowY - 98;

                        while (highlightY >= 0) {
                            Canvas.drawCell(172, centerX, highlightY);
                            highlightY -= highlightStep;
                        }
                    }

                    if (screenEntry.textId >= 0) {
                        String headerText = StringTable.getString(screenEntry.textId);
                        int textWidth = FontData.measureWidth(headerText, 0);
                        int headerY = screenEntry.layer.getY();
                        // The header sits 384/256 = 1.5 lines above the panel top and is centered
                        // on the panel width.
                        int headerHeight = FontData.lineHeight[0] * 384 >> 8;
                        int textY = headerY - headerHeight;
                        // Flag 16 adds badge sprite 190 behind the header, with cell 192 on screen
                        // 1 and cell 191 on screens 5, 6 and 7.
                        if ((screenEntry.flags & 16) != 0) {
                            int backmostX = screenEntry.layer.getX() + (screenEntry.layer.getWidth() >> 1);
                            Canvas.drawSprite(190, backmostX, textY, false, 0, 255, 65536, 65536);
                            if (screenEntry.id == 1) {
                                Canvas.drawCell(192, backmostX, textY);
                            }

                            if (screenEntry.id == 5 || screenEntry.id == 7 || screenEntry.id == 6) {
                                Canvas.drawCell(191, backmostX, textY);
                            }
                        }

                        int textX = screenEntry.layer.getX() + (screenEntry.layer.getWidth() - textWidth >> 1);
                        TextRenderer.drawText(textX, textY, headerText, 0);
                    }
                }

                // Panels with layer flag 8 are rendered even at progress 0; others only while some
                // of their slide is showing.
                if ((screenEntry.layer.getFlags() & 8) != 0 || screenEntry.progress > 0) {
                    screenEntry.layer.render();
                }
            }

            int sceneId = screenEntry.id;
            // Screen 8 also renders the Gameplay scene while FadeTransition has not completed.
            if (!FadeTransition.isComplete() && sceneId == 8) {
                Gameplay.render();
            }

            if (screenEntry.layer != null && (screenEntry.layer.getFlags() & 8) != 0) {
                // Dim alpha runs from 128 at displayProgress 0 down to 0 at 65536; halfway (32768)
                // gives 64.
                int dimAlpha = (65536 - screenEntry.displayProgress) * 128 >> 16;
                NetworkSignInTask.fillScreen(dimAlpha);
            }
        }

        hud.render();
        if (popup != null) {
            popup.dispose();
        }
    }

    /**
     * Moves from current to another screen in one step: the target starts sliding in with current
     * as its parent candidate, and current starts sliding out. Ignored when not running, during a
     * pending transition, or for an unknown id.
     */
    private static void switchTo(int nextId) {
        if (running && !transitionPending) {
            Screen target = findById(nextId);
            if (target != null) {
                target.enter(current);
                current.finishExit();
                current = target;
            }
        }
    }

    /**
     * Switches at once only when the service is connected and not finished. Otherwise the target
     * is kept in pendingId and one popup opens: tag 3 while waiting, tag 4 when finished, else tag
     * 6. update completes the switch when these close on screen 5.
     */
    private static void confirmSwitch(int nextId) {
        if (SocialService.isConnected() && !SocialService.isFinished()) {
            switchTo(nextId);
        } else {
            pendingId = nextId;
            if (SocialService.isWaiting()) {
                popup = Popup.createFromKey(3, 31, 427, 240, 2);
            } else if (SocialService.isFinished()) {
                popup = Popup.createFromKey(4, 32, 427, 240, 2);
            } else {
                popup = Popup.create(6, 30, 639, 319);
            }

            popup.show();
        }
    }

    /**
     * Starts the slide out of a fully shown screen and returns true; a screen in any other state
     * is left alone and false is returned. Leaving screen 0 sets its dimmed flag, and leaving
     * screen 1 saves progress.
     */
    private boolean finishExit() {
        boolean exited = false;
        if (this.state == 2) {
            exited = true;
            if (this.id == 0) {
                findById(0).dimmed = true;
            }

            int sceneId = this.id;
            switch (sceneId) {
                case 1:
                    ProgressSync.save();
                    break;
                default:
                    break;
            }
            this.state = 3;
            // Progress restarts at full, so the exit runs all 22 steps.
            this.progress = 65536;
            if (this.layer != null) {
                this.layer.setMode(1);
            }
        }

        return exited;
    }

    /**
     * Slides current out and its parent back in, returning true; false when not running, while a
     * transition is pending, or when there is no parent. The parent is entered with null, so its
     * own parent link is kept.
     */
    private static boolean popScreen() {
        boolean popped = false;
        if (running && !transitionPending) {
            Screen parent = current.parent;
            if (parent != null) {
                current.finishExit();
                parent.enter(null);
                current = parent;
                popped = true;
            }
        }

        return popped;
    }

    /**
     * Adds the screens both modes share: screen 5 with two buttons (codes 15 and 16, which reach
     * lists 6 and 7 via confirmSwitch), and the empty list screens 7 and 6, which fillList fills
     * on entry. Each mode calls this after adding its own screens.
     */
    private static void createMenus() {
        DraggablePanel panel = new DraggablePanel(50, 227, 140, 399, 199, 0, 0, 0);
        Widget button1 = new Widget(15, 13, 19, 1);
        button1.setIconId(188);
        panel.addElement(button1, 199, 0, 0);
        int nextY = 0;
        // The second button goes 288/256 of the first one's height below it.
        nextY += button1.getDisplayHeight() * 288 >> 8;
        Widget button2 = new Widget(16, 13, 18, 1);
        button2.setIconId(189);
        panel.addElement(button2, 199, nextY, 0);
        panel.alignByType(13);
        panel.fitContent();
        add(new Screen(5, 5, panel, 18));
        panel = new DraggablePanel(50, 67, 120, 719, 239, 0, 0, 2);
        add(new Screen(7, 18, panel, 22));
        panel = new DraggablePanel(52, 67, 120, 719, 239, 0, 0, 2);
        add(new Screen(6, 19, panel, 22));
    }

    public final DraggablePanel getLayer() {
        return layer;
    }
}
