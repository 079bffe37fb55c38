/*
 * Holds a fixed number of child widgets in a clipped box that can be scrolled by dragging along
 * the axes picked by flags (1 horizontal, 2 vertical), with a ScrollPhysics model and a ScrollBar
 * for each picked axis. onPress, onDrag and onRelease take screen coordinates, make them
 * box-local, and pass them either to the children, shifted by the scroll offset, or, once the drag
 * has moved far enough, to the scroll models. updateScroll copies each model's offset into scrollX
 * and scrollY, which draw uses to shift the children inside the clip. Input needs mode 2, updates
 * need a non-zero mode.
 */
package app.scroll;

import app.ui.scroll.ScrollPhysics;
import app.facebook.HudDrawer;

public final class ScrollContainer {

    /**
     * Shifts a child by half its size according to delay: low nibble 1 adds half the width to x
     * and 3 subtracts it; high nibble 16 adds half the height to y and 48 subtracts it; other
     * values keep the point as given. The delay is stored on the widget, and arrangeChildren reads
     * its low nibble again.
     */
    public static void layoutChild(Widget w, int x, int y, int delay) {
        switch (delay & 0x0F) {
            case 1:
                x += w.getWidth() >> 1;
                break;
            case 3:
                x -= w.getWidth() >> 1;
                break;
            default:
                break;
        }
        switch (delay & 0xF0) {
            case 16:
                y += w.getHeight() >> 1;
                break;
            case 48:
                y -= w.getHeight() >> 1;
                break;
        }
        w.setPosition(x, y);
        w.setDelay(delay);
    }
    /**
     * Slots 0..childCount-1 hold children in the order they were added; the rest are null.
     */
    private Widget[] children;
    private int maxChildren;
    private int childCount;
    private int mode;
    private int flags;
    private int x, y, width, height;
    private int color;
    private int contentWidth;
    private int contentHeight;
    private int scrollX;
    private int scrollY;
    /**
     * Content size minus box size, handed to the scroll models as their bounds.
     */
    private int scrollRangeX;
    private int scrollRangeY;
    private boolean dragging;
    /**
     * Set once a drag passes 8 pixels on an enabled axis; from then on the gesture scrolls and no
     * longer reaches the children.
     */
    private boolean dragLocked;
    private int dragStartX;
    private int dragStartY;
    private ClipRegion clip;
    private ScrollPhysics horizontalScrollModel;
    private ScrollBar horizontalBar;
    private ScrollPhysics verticalScrollModel;
    private ScrollBar verticalBar;

    public ScrollContainer(int maxChildren, int x, int y, int width, int height,
            int contentWidth, int contentHeight, int flags) {
        this.children = new Widget[maxChildren];
        this.maxChildren = maxChildren;
        this.childCount = 0;
        this.mode = 0;
        this.flags = flags;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = 0;
        // A zero in either content dimension makes the content exactly the box size, so there is
        // nothing to scroll.
        if (contentWidth == 0 || contentHeight == 0) {
            this.contentWidth = this.width;
            this.contentHeight = this.height;
        } else {
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
        }
        this.scrollX = 0;
        this.scrollY = 0;
        this.scrollRangeX = this.contentWidth - this.width;
        this.scrollRangeY = this.contentHeight - this.height;
        this.dragging = false;
        this.dragLocked = false;
        this.clip = new ClipRegion();
        // Models and bars are created only for flagged axes, so the other methods test them for
        // null before use; setScrollPosition does not and needs flag 1.
        if ((this.flags & 1) != 0) {
            this.horizontalScrollModel = new ScrollPhysics(this.scrollRangeX);
            this.horizontalBar = new ScrollBar(true);
            this.horizontalBar.setLengths(this.contentWidth, this.width);
        }
        if ((this.flags & 2) != 0) {
            this.verticalScrollModel = new ScrollPhysics(this.scrollRangeY);
            this.verticalBar = new ScrollBar(false);
            this.verticalBar.setLengths(this.contentHeight, this.height);
        }
    }

    public final int getX() {
        return this.x;
    }

    public final void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getY() {
        return this.y;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final boolean onPress(int x, int y) {
        if (this.mode == 2 && x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height) {
            // The press start is recorded once per gesture; with flag 4 set, dragging stays false
            // unless a child takes the press, so a press on empty space returns false.
            if (!this.dragging) {
                if ((this.flags & 4) == 0) {
                    this.dragging = true;
                }
                this.dragStartX = x - this.x;
                this.dragStartY = y - this.y;
                if (this.horizontalScrollModel != null) {
                    this.horizontalScrollModel.startDrag(this.dragStartX);
                    this.horizontalBar.resetHideCountdown();
                }
                if (this.verticalScrollModel != null) {
                    this.verticalScrollModel.startDrag(this.dragStartY);
                    this.verticalBar.resetHideCountdown();
                }
            }
            // Hit-testing uses content coordinates: the box-local point plus the scroll offset.
            int localX = this.dragStartX + this.scrollX;
            int localY = this.dragStartY + this.scrollY;
            for (int i = 0; i < this.childCount; i++) {
                // The first child that accepts wins, and later children are not asked.
                if (this.children[i].handlePress(localX, localY)) {
                    this.dragging = true;
                    return true;
                }
            }
            return (this.flags & 4) == 0;
        }
        return false;
    }

    public final boolean addChild(Widget w, int x, int y, int delay) {
        boolean accepted;
        if (this.childCount < this.maxChildren) {
            this.children[this.childCount++] = w;
            layoutChild(w, x, y, delay);
            accepted = true;
        } else {
            accepted = false;
        }
        return accepted;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Gives the horizontal model a snap size and passes the same value to the horizontal bar,
     * which switches it to dot mode when non-zero.
     */
    public final void setScrollPosition(int snapSize) {
        this.horizontalScrollModel.setSnapSize(snapSize);
        this.horizontalBar.setDragOffset(snapSize);
    }

    public final boolean onDrag(int x, int y) {
        boolean result;
        if (this.mode == 2 && this.dragging) {
            x -= this.x;
            y -= this.y;
            // The x test runs first, and when it locks the y test is skipped; a lock on either
            // axis hides every child.
            if (!this.dragLocked && (this.flags & 3) != 0) {
                if ((this.flags & 1) != 0 && Math.abs(this.dragStartX - x) > 8) {
                    this.dragLocked = true;
                } else if ((this.flags & 2) != 0 && Math.abs(this.dragStartY - y) > 8) {
                    this.dragLocked = true;
                }
                if (this.dragLocked) {
                    for (int i = 0; i < this.childCount; i++) {
                        this.children[i].hide();
                    }
                }
            }
            // Before the lock, moves go to the children in content coordinates and the first to
            // accept ends the search; after it, the box-local point goes to the scroll models and
            // keeps the bars shown.
            if (!this.dragLocked) {
                x += this.scrollX;
                y += this.scrollY;
                for (int i = 0; i < this.childCount; i++) {
                    if (this.children[i].handleDrag(x, y)) {
                        return true;
                    }
                }
            } else {
                if ((this.flags & 1) != 0 && this.horizontalScrollModel != null) {
                    this.horizontalScrollModel.dragTo(x);
                    this.horizontalBar.resetHideCountdown();
                }
                if ((this.flags & 2) != 0 && this.verticalScrollModel != null) {
                    this.verticalScrollModel.dragTo(y);
                    this.verticalBar.resetHideCountdown();
                }
            }
            result = this.dragging;
        } else {
            result = false;
        }
        return result;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Widens every child of the given type (-1 means all) to the widest among them, then moves
     * each by half its added width in the direction set by its delay low nibble. E.g. a width-60
     * child among a widest of 100 with nibble 1 moves 20 to the right, which keeps the left edge
     * that layoutChild set.
     */
    public final void arrangeChildren(int type) {
        int peakWidth = 0;
        for (int i = 0; i < this.childCount; i++) {
            if ((this.children[i].getType() == type || type == -1) && this.children[i].getWidth() > peakWidth) {
                peakWidth = this.children[i].getWidth();
            }
        }
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].getType() == type || type == -1) {
                int excess = peakWidth - this.children[i].getWidth();
                this.children[i].setWidth(peakWidth);
                int cx = this.children[i].getPosX();
                int cy = this.children[i].getPosY();
                switch (this.children[i].getDelay() & 0x0F) {
                    case 1:
                        cx += excess >> 1;
                        break;
                    case 3:
                        cx -= excess >> 1;
                        break;
                    default:
                        break;
                }
                this.children[i].setPosition(cx, cy);
            }
        }
    }

    public final boolean onRelease(int x, int y) {
        boolean result;
        // Returns the dragging state on entry; both gesture flags are cleared on every release
        // handled here.
        if (this.mode == 2 && this.dragging) {
            x -= this.x;
            y -= this.y;
            result = this.dragging;
            if (!this.dragLocked) {
                x += this.scrollX;
                y += this.scrollY;
                int i = 0;
                // Release is offered to the children in order until one accepts it.
                while (i < this.childCount && !this.children[i].handleRelease(x, y)) {
                    i++;
                }
            } else {
                // After a lock the models get the release instead of the children.
                if (this.horizontalScrollModel != null) {
                    this.horizontalScrollModel.release();
                }
                if (this.verticalScrollModel != null) {
                    this.verticalScrollModel.release();
                }
            }
            this.dragging = false;
            this.dragLocked = false;
        } else {
            result = false;
        }
        return result;
    }

    public final void updateScroll(int dt) {
        // Mode 0 freezes scrolling, bars and children.
        if (this.mode != 0) {
            if (this.horizontalScrollModel != null) {
                // The model is advanced before its offset is read, so the thumb and the next draw
                // use this frame's position.
                this.horizontalScrollModel.update(dt);
                this.scrollX = this.horizontalScrollModel.getOffset();
                this.horizontalBar.updateThumb(this.scrollX);
                this.horizontalBar.fade(dt);
            }
            if (this.verticalScrollModel != null) {
                this.verticalScrollModel.update(dt);
                this.scrollY = this.verticalScrollModel.getOffset();
                this.verticalBar.updateThumb(this.scrollY);
                this.verticalBar.fade(dt);
            }
            for (int i = 0; i < this.childCount; i++) {
                this.children[i].update(dt);
            }
        }
    }

    public final int getFlags() {
        return this.flags;
    }

    /**
     * Returns the first child whose consumeClick reports true; later children are not polled in
     * this call, and null means none did.
     */
    public final Widget findSelectedChild() {
        Widget selected;
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].consumeClick()) {
                selected = this.children[i];
                return selected;
            }
        }
        selected = null;
        return selected;
    }

    /**
     * Treats each child's position as its centre and returns the span from the leftmost left edge
     * to the rightmost right edge.
     */
    public final int getContentWidth() {
        int maxLeft = 0;
        int minLeft = 16777215;
        for (int i = 0; i < this.childCount; i++) {
            int left = this.children[i].getPosX();
            int right = this.children[i].getWidth() >> 1;
            if (left + right > maxLeft) {
                maxLeft = left + right;
            }
            if (left - right < minLeft) {
                minLeft = left - right;
            }
        }
        return maxLeft - minLeft;
    }

    // recomputes content size and scroll ranges, then centres the children in the content area
    public final void fitContent() {
        int contentW = this.getContentWidth();
        int maxTop = 0;
        int minTop = 16777215;
        for (int i = 0; i < this.childCount; i++) {
            int top = this.children[i].getPosY();
            int bottom = this.children[i].getHeight() >> 1;
            if (top + bottom > maxTop) {
                maxTop = top + bottom;
            }
            if (top - bottom < minTop) {
                minTop = top - bottom;
            }
        }
        int contentH = maxTop - minTop;
        // The stored content size is at least the box size; the ranges and bar lengths below use
        // the measured size, and a bar whose measured size is not larger than the box turns itself
        // off.
        if (contentW < this.width) {
            this.contentWidth = this.width;
        } else {
            this.contentWidth = contentW;
        }
        if (contentH < this.height) {
            this.contentHeight = this.height;
        } else {
            this.contentHeight = contentH;
        }
        this.scrollRangeX = contentW - this.width;
        this.scrollRangeY = contentH - this.height;
        if (this.horizontalScrollModel != null) {
            this.horizontalScrollModel.setBounds(this.scrollRangeX);
            this.horizontalBar.setLengths(contentW, this.width);
        }
        if (this.verticalScrollModel != null) {
            this.verticalScrollModel.setBounds(this.scrollRangeY);
            this.verticalBar.setLengths(contentH, this.height);
        }
        int leftEdge = 16777215;
        int rightEdge = 0;
        for (int i = 0; i < this.childCount; i++) {
            int left = this.children[i].getPosX();
            int right = this.children[i].getWidth() >> 1;
            if (left + right > rightEdge) {
                rightEdge = left + right;
            }
            if (left - right < leftEdge) {
                leftEdge = left - right;
            }
        }
        // Shifts all children so their span sits centred in the content width; e.g. width 400 and
        // a span of 50..150 give (400 - 100) / 2 - 50 = 100, moving it to 150..250. Vertical
        // centring below repeats this on the new positions.
        int offsetX = (this.contentWidth - (rightEdge - leftEdge) >> 1) - leftEdge;
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].setPosition(this.children[i].getPosX() + offsetX, this.children[i].getPosY());
        }
        int topEdge = 16777215;
        int bottomEdge = 0;
        for (int i = 0; i < this.childCount; i++) {
            int top = this.children[i].getPosY();
            int bottom = this.children[i].getHeight() >> 1;
            if (top + bottom > bottomEdge) {
                bottomEdge = top + bottom;
            }
            if (top - bottom < topEdge) {
                topEdge = top - bottom;
            }
        }
        int offsetY = (this.contentHeight - (bottomEdge - topEdge) >> 1) - topEdge;
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].setPosition(this.children[i].getPosX(), this.children[i].getPosY() + offsetY);
        }
    }

    public final boolean isDragging() {
        return this.dragging;
    }

    /**
     * Resets every child and both scroll models, and restarts the bars' hide countdowns so they
     * fade back in.
     */
    public final void stopScroll() {
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].reset();
        }
        if (this.horizontalScrollModel != null) {
            this.horizontalScrollModel.reset();
            this.horizontalBar.resetHideCountdown();
        }
        if (this.verticalScrollModel != null) {
            this.verticalScrollModel.reset();
            this.verticalBar.resetHideCountdown();
        }
    }

    public final void clearChildren() {
        for (int i = 0; i < this.childCount; i++) {
            // Slots are nulled so the widgets are no longer referenced; capacity stays
            // maxChildren.
            this.children[i] = null;
        }
        this.childCount = 0;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    public final void draw() {
        // Nothing is drawn in mode 0 without flag 8, or when the box lies wholly outside x 0..480
        // and y 0..320.
        if (this.mode == 0 && (this.flags & 8) == 0
                || this.x >= 480
                || this.x + this.width <= 0
                || this.y >= 320
                || this.y + this.height <= 0) {
            return;
        }
        if ((this.flags & 16) != 0) {
            HudDrawer.drawFrame(this.color, this.x, this.y, this.width, this.height);
        }
        // Children are drawn inside the box clip, shifted left and up by the scroll offset; the
        // clip is restored before the bars, which sit just below and just right of the box.
        this.clip.setClip(this.x, this.y, this.width, this.height);
        int drawX = this.x - this.scrollX;
        int drawY = this.y - this.scrollY;
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].draw(drawX, drawY);
        }
        this.clip.restoreClip();
        if (this.horizontalBar != null) {
            this.horizontalBar.draw(this.x, this.y + this.height);
        }
        if (this.verticalBar != null) {
            this.verticalBar.draw(this.x + this.width, this.y);
        }
    }
}
