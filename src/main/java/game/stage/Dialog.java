/*
 * Runs a modal panel that slides in from the right, waits for a choice and slides out to the left.
 * A factory builds the ScrollPanel with its content and buttons, and open starts the slide. update
 * steps through the opening, open and closing states and takes the selection from the focused
 * control. The input methods forward touches to the panel only while the dialog is not closed.
 */
package game.stage;

import app.ui.widget2.Control;
import app.ui.widget2.ScrollPanel;
import app.game.engine.system.graphics.SpriteRenderer;
import app.util.StringTable;
import app.util.TrigTables;

public final class Dialog {
    static final int MODE_CLOSED = 0;
    static final int MODE_OPEN = 2;
    static final int MODE_CLOSING = 3;
    private int id;
    private ScrollPanel window;
    /**
     * 0 is closed, 1 opening, MODE_OPEN waiting for a choice and MODE_CLOSING sliding out.
     */
    private int state;
    private int progress;
    private boolean paused;
    private boolean hovered;
    private int selection;
    private boolean selectionMade;

    private Dialog(int id, ScrollPanel window) {
        this.id = id;
        this.window = window;
        this.state = 0;
        this.paused = false;
    }

    public static Dialog create(int id, int imageId, int width, int height) {
        // The panel is centered on a 1280 by 752 area; a 512-wide panel gets x 384.
        ScrollPanel panel = new ScrollPanel(3, 1280 - width >> 1, 752 - height >> 1, width, height, width, height, 16);
        int footerHeight = SpriteRenderer.getImageHeight(149);
        Control image = new Control(-1, 3, imageId, 1);
        // Content takes 224/256 of the width (448 of 512) and the height left after the footer
        // image and a 20-unit margin.
        image.initSprite(width * 224 >> 8, height - (footerHeight + 20));
        panel.addChild(image, width >> 1, 0, 16);
        // Button ids 1 and 2 become the selection when focused; content controls use id -1 and
        // never do.
        panel.addChild(new Control(1, 1, 24, 1), width - 10, height - 10, 51);
        panel.addChild(new Control(2, 1, 25, 1), 10, height - 10, 49);
        return new Dialog(id, panel);
    }

    public static Dialog createByTextId(int id, int textId, int width, int height, int buttonId) {
        return createWithIcon(id, StringTable.getString(textId), false, width, height, buttonId);
    }

    public static Dialog createWithIcon(int id, String text, boolean unused, int width, int height, int buttonId) {
        ScrollPanel panel = new ScrollPanel(3, 1280 - width >> 1, 752 - height >> 1, width, height, width, height, 16);
        int footerHeight = SpriteRenderer.getImageHeight(149);
        Control message = new Control(-1, 3, -1, 1);
        message.initTextLayout(text, 1, width * 224 >> 8, height - (footerHeight + 20), 10, 2);
        panel.addChild(message, width >> 1, 0, 16);

        int buttonImage;
        // Id 2 uses image 25 and every other id uses image 24, the same pairing create uses for
        // ids 2 and 1.
        switch (buttonId) {
            case 2:
                buttonImage = 25;
                break;
            default:
                buttonImage = 24;
        }

        panel.addChild(new Control(buttonId, 1, buttonImage, 1), width >> 1, height - 10, 48);
        return new Dialog(id, panel);
    }

    public final void open() {
        if (this.state == 0) {
            // Opening is allowed only from closed; the panel starts at x 1280, at the right edge
            // of the area.
            this.state = 1;
            this.progress = 0;
            this.selectionMade = false;
            this.hovered = false;
            if (this.window != null) {
                this.window.setMode(1);
                this.window.setPosition(1280, this.window.getY());
            }

        }
    }

    public final void setSelection(int selection) {
        // A selection set here makes the open state start closing on its next update.
        this.selectionMade = true;
        this.selection = selection;
    }

    public final boolean onTap(int x, int y) {
        boolean handled = false;
        if (this.isOpen() && this.window != null) {
            this.hovered = true;
            handled = this.window.onPress(x, y);
        }

        return handled;
    }

    public final void update(int deltaTime) {
        if (this.state != 0) {
            int y = this.window.getY();
            int left;
            switch (this.state) {
                case 1:
                    if (this.progress < 65536) {
                        // At 150 per unit, the slide lasts 437 units of deltaTime, since 65536 /
                        // 150 rounds up to 437.
                        this.progress += deltaTime * 150;
                        if (this.progress >= 65536) {
                            this.progress = 65536;
                            if (this.window != null) {
                                this.window.setMode(2);
                            }

                            this.state = MODE_OPEN;
                        }

                        left = 1280 - this.window.getWidth() >> 1;
                        if ((this.window.getFlags() & 8) == 0) {
                            // progress * 90 >> 16 turns progress 0..65536 into an angle of 0..90
                            // for TrigTables.cos, and the result scales a 1280-unit offset from
                            // the centered x; panel flag 8 skips the slide and places the panel
                            // centered.
                            this.window.setPosition(left + ((65536 - TrigTables.cos(this.progress * 90 >> 16)) * 1280 >> 16), y);
                        } else {
                            this.window.setPosition(left, y);
                        }
                    }
                    break;
                case MODE_OPEN:
                    if (this.window != null) {
                        Control focused = this.window.findFocused();
                        // Only a focused control with a non-negative id counts as a choice.
                        if (focused != null && focused.getId() >= 0) {
                            this.selection = focused.getId();
                            this.selectionMade = true;
                        }

                        if (this.selectionMade) {
                            this.state = MODE_CLOSING;
                        }
                    }
                    break;
                case MODE_CLOSING:
                    if (this.progress > 0) {
                        this.progress -= deltaTime * 150;
                        if (this.progress <= 0) {
                            this.progress = 0;
                            if (this.window != null) {
                                this.window.setMode(0);
                            }

                            this.state = MODE_CLOSED;
                        }

                        left = 1280 - this.window.getWidth() >> 1;
                        if ((this.window.getFlags() & 8) == 0) {
                            // The negative span puts the offset to the left while closing.
                            this.window.setPosition(left + ((65536 - TrigTables.cos(this.progress * 90 >> 16)) * -1280 >> 16), y);
                        } else {
                            this.window.setPosition(left, y);
                        }
                    }
            }

            if (this.window != null) {
                // The panel updates in every state except closed, including the update that
                // reaches closed.
                this.window.update(deltaTime);
            }

        }
    }

    public final boolean isOpen() {
        return this.state != 0;
    }

    public final boolean hitTest(int x, int y) {
        boolean handled = false;
        if (this.isOpen() && this.window != null) {
            handled = this.window.onDrag(x, y);
        }

        return handled;
    }

    public final int getId() {
        return this.id;
    }

    public final boolean onRelease(int x, int y) {
        boolean handled = false;
        if (this.isOpen() && this.window != null) {
            if (this.hovered) {
                this.hovered = false;
            }

            handled = this.window.onRelease(x, y);
        }

        return handled;
    }

    public final int getSelection() {
        return this.selection;
    }

    public final void dispose() {
        if (this.window != null) {
            this.window.draw();
        }

    }
}
