/*
 * Builds a banner panel centred in a 960 by 540 area, holding a text label and one or two icon
 * buttons, and animates it through a small phase machine. Phase 0 is idle, 1 slides in, 2 waits
 * for a choice and 3 slides out. isActive() is true in every phase except 0. A choice comes either
 * from select() or from update() finding a selected child with a non-negative id, and
 * getSelected() reads it afterwards. Input methods forward to the panel only while the banner is
 * active.
 */
package app.scene3;

import app.graphics.FontTable;
import app.tables.StringTable;
import app.tables.TrigTable;
import app.ui.widget.LayoutPanel;
import app.ui.widget.UiElement;

public final class Banner {
    private int travel;
    private int selected;
    private boolean chosen;
    private boolean touched;
    private int kind;
    private LayoutPanel view;
    private int phase;
    private boolean ended;

    private Banner(int kind, LayoutPanel view) {
        this.kind = kind;
        this.view = view;
        this.phase = 0;
        this.ended = false;
    }

    public static Banner create(int kind, int resourceId, int width, int height) {
        // Centres the panel in the 960 by 540 area, so a 400×200 banner lands at (280, 170).
        LayoutPanel panel = new LayoutPanel(3, (960 - width) >> 1, (540 - height) >> 1, width, height, width, height, 16);
        int lineHeight = FontTable.getLineHeight(149);
        UiElement label = new UiElement(-1, 3, resourceId, 1);
        // The label takes 224/256 (7/8) of the width, so a 400-wide banner gets a 350-wide label.
        // It also leaves room at the bottom for one line of font 149 plus 14 pixels, where the
        // buttons sit.
        label.setLayoutSize((width * 224) >> 8, height - (lineHeight + 14));
        panel.addChild(label, width >> 1, 0, 16);
        // Two buttons are pinned 7 pixels in from the bottom-right and bottom-left corners.
        panel.addChild(new UiElement(1, 1, 24, 1), width - 7, height - 7, 51);
        panel.addChild(new UiElement(2, 1, 25, 1), 7, height - 7, 49);
        return new Banner(kind, panel);
    }

    /**
     * Looks the text up in StringTable and builds a single-button banner through the String
     * overload.
     */
    public static Banner create(int kind, int textId, int width, int height, int variant) {
        return create(kind, StringTable.getString(textId), false, width, height, variant);
    }

    public static Banner create(int kind, String text, boolean flag, int width, int height, int variant) {
        LayoutPanel panel = new LayoutPanel(3, (960 - width) >> 1, (540 - height) >> 1, width, height, width, height, 16);
        int lineHeight = FontTable.getLineHeight(149);
        UiElement label = new UiElement(-1, 3, -1, 1);
        label.setLayout(text, 1, (width * 224) >> 8, height - (lineHeight + 14), 7, 2);
        panel.addChild(label, width >> 1, 0, 16);

        // Variant 2 switches the single bottom-centre button to icon 25, and every other variant
        // keeps icon 24. The variant is also passed as the button's first argument.
        int iconId = 24;
        switch (variant) {
            case 2:
                iconId = 25;
                break;
            default:
                break;
        }
        panel.addChild(new UiElement(variant, 1, iconId, 1), width >> 1, height - 7, 48);
        return new Banner(kind, panel);
    }

    /**
     * Only starts from idle, so calling it while a banner is moving or waiting has no effect. It
     * clears the previous choice and parks the panel at x 960, just past the right edge of the
     * 960-wide area.
     */
    public final void start() {
        if (phase == 0) {
            phase = 1;
            travel = 0;
            chosen = false;
            touched = false;
            if (view != null) {
                view.setMode(1);
                view.setPosition(960, view.getY());
            }
        }
    }

    public final void select(int id) {
        chosen = true;
        selected = id;
    }

    /**
     * Marks that a touch began before forwarding it, and returns false without forwarding while
     * idle.
     */
    public final boolean press(int x, int y) {
        if (!isActive() || view == null) {
            return false;
        }
        touched = true;
        return view.handlePress(x, y);
    }

    /**
     * travel is a 16.16 progress value from 0 to 65536 that rises in phase 1 and falls in phase 3
     * by delta × 150 per call. With delta 20 a slide therefore takes 65536 / 3000, about 22 calls.
     * The panel's scroll update runs on every call while active.
     */
    public final void update(int delta) {
        if (phase == 0) {
            return;
        }

        int baseY = view.getY();

        switch (phase) {
            case 1:
                // slide in from the right edge
                if (travel < 65536) {
                    travel += delta * 150;
                    if (travel >= 65536) {
                        travel = 65536;
                        if (view != null) {
                            view.setMode(2);
                        }
                        phase = 2;
                    }
                    // The position is recomputed from travel on each step: the angle (travel × 90)
                    // >> 16 runs from 0 to 90, and the offset is 960 scaled by (65536 − cos) /
                    // 65536. When panel flag 8 is set the slide is skipped and the panel sits at
                    // its centred x.
                    int baseX = (960 - view.getWidth()) >> 1;
                    if ((view.getFlags() & 8) == 0) {
                        int off = ((65536 - TrigTable.cos((travel * 90) >> 16)) * 960) >> 16;
                        view.setPosition(baseX + off, baseY);
                    } else {
                        view.setPosition(baseX, baseY);
                    }
                }
                break;

            // Waits until either a selected child with a non-negative id appears or select() has
            // been called, then starts the slide-out.
            case 2:
                if (view != null) {
                    UiElement found = view.findSelected();
                    if (found != null && found.getId() >= 0) {
                        selected = found.getId();
                        chosen = true;
                    }
                    if (chosen) {
                        phase = 3;
                    }
                }
                break;

            case 3:
                // slide out to the left edge
                if (travel > 0) {
                    travel -= delta * 150;
                    if (travel <= 0) {
                        travel = 0;
                        if (view != null) {
                            view.setMode(0);
                        }
                        phase = 0;
                    }
                    int baseX = (960 - view.getWidth()) >> 1;
                    if ((view.getFlags() & 8) == 0) {
                        int off = ((65536 - TrigTable.cos((travel * 90) >> 16)) * -960) >> 16;
                        view.setPosition(baseX + off, baseY);
                    } else {
                        view.setPosition(baseX, baseY);
                    }
                }
                break;
            default:
                break;
        }

        if (view != null) {
            view.updateScroll(delta);
        }
    }

    public final boolean isActive() {
        return phase != 0;
    }

    /**
     * Returns the panel's onDrag result only while active with a panel, and false otherwise.
     */
    public final boolean release(int x, int y) {
        return isActive() && view != null ? view.onDrag(x, y) : false;
    }

    public final int getKind() {
        return kind;
    }

    /**
     * Clears the touch mark set by press() and forwards to the panel's onRelease while active.
     */
    public final boolean move(int x, int y) {
        if (!isActive() || view == null) {
            return false;
        }
        if (touched) {
            touched = false;
        }
        return view.onRelease(x, y);
    }

    public final int getSelected() {
        return selected;
    }

    /**
     * Only asks the panel to draw, leaving phase and choice as they are.
     */
    public final void close() {
        if (view != null) {
            view.draw();
        }
    }
}
