/*
 * A fixed-capacity container of UiElement children that clips them to a view rectangle and can
 * scroll them on x, y or both, using kinetic physics and fading scroll bars. Children are placed
 * at content coordinates and can be aligned, widened and centred by layout. Touch goes through
 * handlePress, onDrag and onRelease in that order: small moves are passed to children, while a
 * move past 8 pixels on a scrolling axis calls hide on each child and drags the content instead.
 * updateScroll must run each frame to copy the physics offsets into scrollX and scrollY, which
 * draw and touch mapping use.
 */
package app.ui.widget;

import app.network.social.AuthenticateTask;
import app.sound3.ScrollPhysics;

public final class LayoutPanel {
    /**
     * Array sized once to maxChildren; only the first childCount slots are used.
     */
    private UiElement [] children;
    private int maxChildren;
    private int childCount;
    /**
     * Mode 0 keeps the panel still and undrawn unless flag 0x8 is set. Mode 2 is the only mode
     * that takes touch; other values scroll and draw but ignore touch.
     */
    private int mode;
    /**
     * Bit 0x1 enables horizontal scrolling and 0x2 vertical. With 0x4, presses no child accepts
     * are not claimed. 0x8 draws the panel even in mode 0, and 0x10 draws a tiled frame behind it.
     */
    private int flags;

    private int posX;
    private int posY;
    private int width;
    private int height;
    private int bgColor;
    private int contentWidth;
    private int contentHeight;

    /**
     * Current content offset, copied from the physics on each updateScroll; children are drawn and
     * hit-tested shifted by it.
     */
    private int scrollX;
    private int scrollY;
    private int scrollRangeX;
    private int scrollRangeY;

    private boolean pressed;
    private boolean dragging;
    /**
     * Press point relative to the panel origin, kept for the whole gesture for the 8-pixel drag
     * test.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    private ClipRect clip;
    private ScrollPhysics kineticX;
    private ScrollBar scrollBarX;
    private ScrollPhysics kineticY;
    private ScrollBar scrollBarY;

    /**
     * The low nibble of flags sets horizontal alignment and the next nibble vertical: 1 or 16 adds
     * half the size, 3 or 48 subtracts it. For example, a 40-wide child at x 100 with flag 1 ends
     * at 120. The flags are stored on the child so that alignChildren can reapply the horizontal
     * rule.
     */
    public static void alignChild(UiElement child, int x, int y, int flags) {
        switch (flags & 0xF) {
            case 1: x += child.getWidth() >> 1; break;
            case 3: x -= child.getWidth() >> 1; break;
            default: break;
        }
        switch (flags & 0xF0) {
            case 16: y += child.getHeight() >> 1; break;
            case 48: y -= child.getHeight() >> 1; break;
            default: break;
        }
        child.setPosition(x, y);
        child.setValue(flags);
    }

    public final int getX() {
        return posX;
    }

    public final void setMode(int newMode) {
        if (mode != newMode) {
            mode = newMode;
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int getY() {
        return posY;
    }

    /**
     * A content size of 0 in either argument makes the content match the view, giving zero scroll
     * ranges. Physics and a scroll bar exist only for axes enabled in flags; ScrollBar(true) lays
     * its bar out along x.
     */
    public LayoutPanel(int maxWidgets, int x, int y, int viewW, int viewH, int contentW, int contentH, int flags) {
        children = new UiElement[maxWidgets];
        maxChildren = maxWidgets;
        childCount = 0;
        mode = 0;
        this.flags = flags;
        posX = x;
        posY = y;
        width = viewW;
        height = viewH;
        bgColor = 0;

        if (contentW == 0 || contentH == 0) {
            contentWidth = width;
            contentHeight = height;
        } else {
            contentWidth = contentW;
            contentHeight = contentH;
        }

        scrollX = 0;
        scrollY = 0;
        scrollRangeX = contentWidth - width;
        scrollRangeY = contentHeight - height;
        pressed = false;
        dragging = false;

        clip = new ClipRect();
        if ((this.flags & 0x1) != 0) {
            kineticX = new ScrollPhysics(scrollRangeX);
            scrollBarX = new ScrollBar(true);
            scrollBarX.setLength(contentWidth, width);
        }
        if ((this.flags & 0x2) != 0) {
            kineticY = new ScrollPhysics(scrollRangeY);
            scrollBarY = new ScrollBar(false);
            scrollBarY.setLength(contentHeight, height);
        }
    }

    /**
     * Returns false and keeps nothing once maxChildren is reached.
     */
    public final boolean addChild(UiElement child, int x, int y, int flags) {
        if (childCount < maxChildren) {
            children[childCount++] = child;
            alignChild(child, x, y, flags);
            return true;
        }
        return false;
    }

    public final void setWidth(int newWidth) {
        width = newWidth;
    }

    /**
     * Only takes presses inside the view while in mode 2. The first press of a gesture records the
     * offset and starts the physics drags. Children are then tested in content coordinates, in
     * array order, and the first to accept owns the press. With flag 0x4, the panel only claims
     * the press when a child accepts it.
     */
    public final boolean handlePress(int x, int y) {
        if (mode != 2 || x < posX || x >= posX + width || y < posY || y >= posY + height) {
            return false;
        }

        if (!pressed) {
            if ((flags & 4) == 0) {
                pressed = true;
            }
            dragOffsetX = x - posX;
            dragOffsetY = y - posY;
            if (kineticX != null) {
                kineticX.startDrag(dragOffsetX);
                scrollBarX.resetFade();
            }
            if (kineticY != null) {
                kineticY.startDrag(dragOffsetY);
                scrollBarY.resetFade();
            }
        }

        int relX = dragOffsetX + scrollX;
        int relY = dragOffsetY + scrollY;
        for (int i = 0; i < childCount; i++) {
            if (children[i].touchDown(relX, relY)) {
                pressed = true;
                return true;
            }
        }

        return (flags & 4) == 0;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * Switches the horizontal scroll to pages of the given size. It needs flag 0x1 so that the
     * physics and bar exist, and a non-zero size makes the bar draw page dots.
     */
    public final void setScrollOffset(int offset) {
        kineticX.setSnapSize(offset);
        scrollBarX.setDrag(offset);
    }

    /**
     * Returns false unless a press is held in mode 2. Before dragging starts, x is checked first:
     * a move of more than 8 pixels on an enabled axis switches to dragging for the rest of the
     * gesture and calls hide on every child. Until then, moves go to the children in content
     * coordinates.
     */
    public final boolean onDrag(int x, int y) {
        if (mode != 2 || !pressed) {
            return false;
        }

        int relX = x - posX;
        int relY = y - posY;
        boolean result = pressed;
        if (!dragging && (flags & 0x3) != 0) {
            if ((flags & 0x1) != 0 && Math.abs(dragOffsetX - relX) > 8) {
                dragging = true;
            } else if ((flags & 0x2) != 0 && Math.abs(dragOffsetY - relY) > 8) {
                dragging = true;
            }
            if (dragging) {
                for (int i = 0; i < childCount; i++) {
                    children[i].hide();
                }
            }
        }

        if (!dragging) {
            int scrolledX = relX + scrollX;
            int scrolledY = relY + scrollY;
            for (int i = 0; i < childCount; i++) {
                if (children[i].touchDrag(scrolledX, scrolledY)) {
                    return true;
                }
            }
        } else {
            // While dragging, each enabled axis follows the finger and keeps its bar visible.
            if ((flags & 0x1) != 0 && kineticX != null) {
                kineticX.dragTo(relX);
                scrollBarX.resetFade();
            }
            if ((flags & 0x2) != 0 && kineticY != null) {
                kineticY.dragTo(relY);
                scrollBarY.resetFade();
            }
        }

        return result;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Widens matching children (type equal to typeFilter, or all of them when it is -1) to the
     * widest one. Each is then shifted by half the added width according to its stored alignment;
     * for example, a 60-wide child with alignment 1, among children whose widest is 100, grows by
     * 40 and moves 20 right.
     */
    public final void alignChildren(int typeFilter) {
        int maxW = 0;
        for (int i = 0; i < childCount; i++) {
            if (children[i].getType() == typeFilter || typeFilter == -1) {
                if (children[i].getWidth() > maxW) {
                    maxW = children[i].getWidth();
                }
            }
        }

        for (int i = 0; i < childCount; i++) {
            if (children[i].getType() == typeFilter || typeFilter == -1) {
                int extra = maxW - children[i].getWidth();
                children[i].setWidth(maxW);
                int x = children[i].getOffsetX();
                int y = children[i].getOffsetY();
                switch (children[i].getValue() & 0xF) {
                    case 1: x += extra >> 1; break;
                    case 3: x -= extra >> 1; break;
                    default: break;
                }
                children[i].setPosition(x, y);
            }
        }
    }

    /**
     * A tap offers touchUp to the children in order until one accepts; a drag instead releases the
     * physics so it can fling. Either way the gesture state is cleared.
     */
    public final boolean onRelease(int x, int y) {
        if (mode != 2 || !pressed) {
            return false;
        }

        int relX = x - posX;
        int relY = y - posY;
        boolean result = pressed;
        if (!dragging) {
            int scrolledX = relX + scrollX;
            int scrolledY = relY + scrollY;
            for (int i = 0; i < childCount && !children[i].touchUp(scrolledX, scrolledY); i++) { }
        } else {
            if (kineticX != null) {
                kineticX.release();
            }
            if (kineticY != null) {
                kineticY.release();
            }
        }
        pressed = false;
        dragging = false;
        return result;
    }

    /**
     * Does nothing in mode 0. Otherwise it must run each frame for scrolling, bar fading and child
     * animation to progress.
     */
    public final void updateScroll(int delta) {
        if (mode == 0) {
            return;
        }

        if (kineticX != null) {
            kineticX.step(delta);
            scrollX = kineticX.getOffset();
            scrollBarX.updatePosition(scrollX);
            scrollBarX.fade(delta);
        }
        if (kineticY != null) {
            kineticY.step(delta);
            scrollY = kineticY.getOffset();
            scrollBarY.updatePosition(scrollY);
            scrollBarY.fade(delta);
        }

        for (int i = 0; i < childCount; i++) {
            children[i].animate(delta);
        }
    }

    /**
     * Returns the first child whose consumeClick reports true, or null; later children are not
     * asked in that call.
     */
    public final UiElement findSelected() {
        for (int i = 0; i < childCount; i++) {
            if (children[i].consumeClick()) {
                return children[i];
            }
        }
        return null;
    }

    /**
     * Treats each child's offset as its centre and returns the span from the leftmost to the
     * rightmost edge. With no children it returns 0 - 0xFFFFFF, a negative value.
     */
    public final int measureWidth() {
        int maxRight = 0;
        int minLeft = 0xFFFFFF;
        for (int i = 0; i < childCount; i++) {
            int cx = children[i].getOffsetX();
            int halfW = children[i].getWidth() >> 1;
            if (cx + halfW > maxRight) {
                maxRight = cx + halfW;
            }
            if (cx - halfW < minLeft) {
                minLeft = cx - halfW;
            }
        }
        return maxRight - minLeft;
    }

    /**
     * Sets the content size to the measured child span, but never below the view, and restarts the
     * physics with the new ranges. It then shifts all children so their span is centred in the
     * content on each axis. Example: a content width of 300 with children spanning 20 to 120 gives
     * an anchor of (300 - 100) / 2 - 20 = 80, moving the span to 100..200.
     */
    public final void layout() {
        int measuredW = measureWidth();
        int minY = 0xFFFFFF;
        int maxY = 0;
        for (int i = 0; i < childCount; i++) {
            int cy = children[i].getOffsetY();
            int halfH = children[i].getHeight() >> 1;
            if (cy + halfH > maxY) {
                maxY = cy + halfH;
            }
            if (cy - halfH < minY) {
                minY = cy - halfH;
            }
        }
        int measuredH = maxY - minY;

        if (measuredW < width) {
            contentWidth = width;
        } else {
            contentWidth = measuredW;
        }
        if (measuredH < height) {
            contentHeight = height;
        } else {
            contentHeight = measuredH;
        }

        // The ranges use the measured size, so they are negative when the content is smaller than
        // the view.
        scrollRangeX = measuredW - width;
        scrollRangeY = measuredH - height;
        if (kineticX != null) {
            kineticX.startAt(scrollRangeX);
            scrollBarX.setLength(measuredW, width);
        }
        if (kineticY != null) {
            kineticY.startAt(scrollRangeY);
            scrollBarY.setLength(measuredH, height);
        }

        int anchor;
        int startX = 0xFFFFFF;
        int endX = 0;
        for (int i = 0; i < childCount; i++) {
            int cx = children[i].getOffsetX();
            int halfW = children[i].getWidth() >> 1;
            if (cx + halfW > endX) {
                endX = cx + halfW;
            }
            if (cx - halfW < startX) {
                startX = cx - halfW;
            }
        }
        anchor = (contentWidth - (endX - startX) >> 1) - startX;
        for (int i = 0; i < childCount; i++) {
            children[i].setPosition(anchor + children[i].getOffsetX(), children[i].getOffsetY());
        }

        // The vertical pass reuses startX and endX for the y extents, and reads positions after
        // the horizontal shift.
        startX = 0xFFFFFF;
        endX = 0;
        for (int i = 0; i < childCount; i++) {
            int cy = children[i].getOffsetY();
            int halfH = children[i].getHeight() >> 1;
            if (cy + halfH > endX) {
                endX = cy + halfH;
            }
            if (cy - halfH < startX) {
                startX = cy - halfH;
            }
        }
        anchor = (contentHeight - (endX - startX) >> 1) - startX;
        for (int i = 0; i < childCount; i++) {
            children[i].setPosition(children[i].getOffsetX(), children[i].getOffsetY() + anchor);
        }
    }

    public final boolean isPressed() {
        return pressed;
    }

    /**
     * Resets the children and returns both physics to their start, then restarts the bars' visible
     * delay.
     */
    public final void resetScroll() {
        for (int i = 0; i < childCount; i++) {
            children[i].reset();
        }
        if (kineticX != null) {
            kineticX.resetPos();
            scrollBarX.resetFade();
        }
        if (kineticY != null) {
            kineticY.resetPos();
            scrollBarY.resetFade();
        }
    }

    /**
     * Drops the child references and scroll offsets but leaves the physics and bars as they are.
     */
    public final void clear() {
        for (int i = 0; i < childCount; i++) {
            children[i] = null;
        }
        childCount = 0;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Skipped when inactive without flag 0x8, or when wholly outside the 960x540 screen. Children
     * draw inside the clip with the origin moved by the scroll offset. The clip is restored first
     * so that the bars, drawn just below and to the right of the view, are not cut off.
     */
    public final void draw() {
        if ((mode == 0 && (flags & 0x8) == 0)
            || posX >= 960 || posX + width <= 0
            || posY >= 540 || posY + height <= 0) {
            return;
        }

        if ((flags & 0x10) != 0) {
            AuthenticateTask.drawTiledFrame(bgColor, posX, posY, width, height);
        }

        clip.setClip(posX, posY, width, height);
        int dx = posX - scrollX;
        int dy = posY - scrollY;
        for (int i = 0; i < childCount; i++) {
            children[i].draw(dx, dy);
        }
        clip.restoreClip();

        if (scrollBarX != null) {
            scrollBarX.draw(posX, posY + height);
        }
        if (scrollBarY != null) {
            scrollBarY.draw(posX + width, posY);
        }
    }

    public final int getFlags() {
        return flags;
    }
}
