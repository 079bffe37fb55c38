/*
 * Builds a centred modal panel (a text or title widget plus one or two buttons inside a
 * ScrollContainer) and runs it through a phase machine. open() parks the container at x=480 and
 * enters phase 1, then each update() slides it in and waits in phase 2 until a child with a
 * non-negative layer is selected or select() is called. It then slides out in phase 3 and returns
 * to phase 0. Press, drag and release calls reach the container only while the phase is non-zero,
 * and getSelection() reports the chosen id afterwards.
 */
package app.game.stage;

import app.locale2.StringTable;
import app.locale2.Trig;
import app.math.FixedMath;
import app.scroll.ScrollContainer;
import app.scroll.Widget;

/**
 * 弹窗
 *
 * 作为一个通用结构，弹窗由三个阶段组成：
 *   - 打开（开启并显示动画）
 *   - 打开（等待用户输入）
 *   - 关闭（关闭并隐藏动画）
 */
public final class Popup {
    private int _internalState; // slide animation progress, 0..65536
    /**
     * Id of the chosen button, copied from the selected child's layer or set by select();
     * meaningful only when hasSelection is true.
     */
    private int selection;
    private boolean hasSelection;
    private boolean pressed;
    private int handle;
    private ScrollContainer canvas;
    private int phase; // 0=inactive 1=opening 2=active 3=closing
    private boolean _unusedFlag;

    private Popup(int handle, ScrollContainer canvas) {
        this.handle = handle;
        this.canvas = canvas;
        this.phase = 0;
        this._unusedFlag = false;
    }

    public static Popup createScorePopup(int handle, int titleId, int w, int h) {
        // Centres the box in a 480×320 area: for w=320, h=160 it sits at (80, 80).
        int x = (480 - w) >> 1;
        int y = (320 - h) >> 1;
        ScrollContainer host = new ScrollContainer(3, x, y, w, h, w, h, 16);
        int labelHeight = FixedMath.getHeight(149);
        Widget title = new Widget(-1, 3, titleId, 1);
        // The title takes 224/256 of the box width (280 for w=320) and leaves labelHeight+10
        // pixels free below it.
        title.initSize((w * 224) >> 8, h - (labelHeight + 10));
        host.addChild(title, w >> 1, 0, 16);
        Widget rightButton = new Widget(1, 1, 24, 1);
        host.addChild(rightButton, w - 5, h - 5, 51);
        Widget leftButton = new Widget(2, 1, 25, 1);
        host.addChild(leftButton, 5, h - 5, 49);
        return new Popup(handle, host);
    }

    public static Popup createLocalizedPopup(int handle, int textId, int w, int h, int buttonId) {
        String localized = StringTable.getString(textId);
        return Popup.createPopup(handle, localized, false, w, h, buttonId);
    }

    public static Popup createPopup(int handle, String s, boolean flag, int w, int h, int buttonId) {
        int x = (480 - w) >> 1;
        int y = (320 - h) >> 1;
        ScrollContainer scrollContainer = new ScrollContainer(3, x, y, w, h, w, h, 16);
        int labelHeight = FixedMath.getHeight(149);
        Widget widget = new Widget(-1, 3, -1, 1);
        widget.initTrack(s, 1, (w * 224) >> 8, h - (labelHeight + 10), 5, 2);
        scrollContainer.addChild(widget, w >> 1, 0, 16);
        // Label id 24 is the default; buttonId 2 alone switches it to 25.
        int buttonLabel = 24;
        switch (buttonId) {
            case 2: {
                buttonLabel = 25;
                break;
            }
        }
        Widget widgetCtl = new Widget(buttonId, 1, buttonLabel, 1);
        scrollContainer.addChild(widgetCtl, w >> 1, h - 5, 48);
        return new Popup(handle, scrollContainer);
    }

    public void open() {
        // Ignored unless fully closed, so a second call during a slide does not restart it.
        if (phase != 0) {
            return;
        }
        phase = 1;
        _internalState = 0;
        hasSelection = false;
        pressed = false;
        if (canvas != null) {
            canvas.setMode(1);
            // Starting at x=480 puts the box at the right edge of the 480-wide area; the phase-1
            // updates slide it back to the centre.
            canvas.setPosition(480, canvas.getY());
        }
    }

    /**
     * Forces a selection; if the popup is in phase 2, the next update() starts closing it.
     */
    public void select(int n) {
        hasSelection = true;
        selection = n;
    }

    public boolean tryPress(int x, int y) {
        if (!isOpen()) {
            return false;
        }
        if (canvas == null) {
            return false;
        }
        pressed = true;
        return canvas.onPress(x, y);
    }

    public void update(int dt) {
        if (phase == 0) {
            return;
        }
        int canvasY = canvas.getY();
        switch (phase) {
            case 1: { // Opening
                if (_internalState < 65536) {
                    // Progress grows by 150 per dt unit: with dt=16 that is 2400 per call, so the
                    // 65536 target is reached on the 28th update.
                    _internalState += dt * 150;
                    if (_internalState >= 65536) {
                        _internalState = 65536;
                        if (canvas != null) {
                            canvas.setMode(2);
                        }
                        phase = 2;
                    }
                    int mx = (480 - canvas.getWidth()) >> 1;
                    // Containers with flag bit 8 set skip the slide and stay centred.
                    if ((canvas.getFlags() & 8) == 0) {
                        // Progress maps to an angle argument of 0..90, and the box sits (65536 -
                        // t)*480 >> 16 pixels right of centre, which is zero once t reaches 65536.
                        int t = Trig.sin(_internalState * 90 >> 16);
                        canvas.setPosition(mx + ((65536 - t) * 480 >> 16), canvasY);
                    } else {
                        canvas.setPosition(mx, canvasY);
                    }
                }
                break;
            }
            case 2: { // Waiting for user input
                if (canvas != null) {
                    Widget selected = canvas.findSelectedChild();
                    // Children with a negative layer, such as the -1 text widget, never count as a
                    // selection.
                    if (selected != null && selected.getLayer() >= 0) {
                        selection = selected.getLayer();
                        hasSelection = true;
                    }
                    if (hasSelection) {
                        phase = 3;
                    }
                }
                break;
            }
            case 3: { // Closing
                if (_internalState > 0) {
                    _internalState -= dt * 150;
                    if (_internalState <= 0) {
                        _internalState = 0;
                        if (canvas != null) {
                            canvas.setMode(0);
                        }
                        phase = 0;
                    }
                    int mx = (480 - canvas.getWidth()) >> 1;
                    if ((canvas.getFlags() & 8) == 0) {
                        int t = Trig.sin(_internalState * 90 >> 16);
                        // Closing mirrors opening with a negative factor, so the box leaves toward
                        // the left instead of the right.
                        canvas.setPosition(mx + ((65536 - t) * -480 >> 16), canvasY);
                    } else {
                        canvas.setPosition(mx, canvasY);
                    }
                }
                break;
            }
        }
        if (canvas != null) {
            canvas.updateScroll(dt);
        }
    }

    public boolean isOpen() {
        return phase != 0;
    }

    public boolean isOver(int x, int y) {
        if (!isOpen()) {
            return false;
        }
        if (canvas == null) {
            return false;
        }
        return canvas.onDrag(x, y);
    }

    public int getHandle() {
        return handle;
    }

    public boolean tryRelease(int x, int y) {
        if (!isOpen()) {
            return false;
        }
        if (canvas == null) {
            return false;
        }
        // Clears the flag set by tryPress; the release is forwarded even without a prior press.
        if (pressed) {
            pressed = false;
        }
        return canvas.onRelease(x, y);
    }

    public int getSelection() {
        return selection;
    }

    /**
     * Only asks the container to draw; the phase is not changed.
     */
    public void close() {
        if (canvas != null) {
            canvas.draw();
        }
    }
}
