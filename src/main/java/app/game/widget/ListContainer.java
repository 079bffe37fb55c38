/*
 * Holds a fixed number of UiWidgets in a clipped viewport that can scroll horizontally (flag 1),
 * vertically (flag 2) or both, with each axis driven by a ScrollSpring and shown by a ScrollBar.
 * Pointer input flows through handlePress, handleDrag and handleRelease, which act only in state
 * 2. A press records its point; a drag past 8 pixels along a scrollable axis becomes a scroll and
 * deactivates the items, and otherwise events go to the items in content coordinates (viewport
 * point plus scroll offset). updateScroll, called each tick, copies the spring positions into the
 * scroll offsets and feeds the bars, and paint draws the items shifted by those offsets.
 */
package app.game.widget;

import app.sound.ScrollSpring;

public final class ListContainer {
  /**
   * In state 0 there is no scroll update and no paint unless flag 8 is set; input is handled only
   * in state 2.
   */
  private int capacity, count, state;
  private int flags;
  private int dragStartX, dragStartY;
  private UiWidget[] items;

  private int x, y, width, height;
  private int contentWidth, contentHeight;
  private int scrollX, scrollY, maxScrollX, maxScrollY, imageId;
  private boolean dragging, scrolled;
  private ClipRegion clip;
  private ScrollSpring scrollBarX;
  private ScrollBar scrollBarXView;
  private ScrollSpring scrollBarY;
  private ScrollBar scrollBarYView;

  public ListContainer() {}

  /**
   * If cw or ch is zero the content matches the viewport, so both scroll limits are 0; otherwise
   * e.g. w = 300 and cw = 900 give maxScrollX = 600.
   */
  public ListContainer(int maxItems, int x, int y, int w, int h, int cw, int ch, int flags) {
    items = new UiWidget[maxItems];
    capacity = maxItems;
    count = 0;
    state = 0;
    this.flags = flags;
    this.x = x;
    this.y = y;
    width = w;
    height = h;
    imageId = 0;
    if (cw != 0 && ch != 0) {
      contentWidth = cw;
      contentHeight = ch;
    } else {
      contentWidth = width;
      contentHeight = height;
    }
    scrollX = 0;
    scrollY = 0;
    maxScrollX = contentWidth - width;
    maxScrollY = contentHeight - height;
    dragging = false;
    scrolled = false;
    clip = new ClipRegion();
    if ((this.flags & 1) != 0) {
      scrollBarX = new ScrollSpring(maxScrollX);
      scrollBarXView = new ScrollBar(true);
      scrollBarXView.setRange(contentWidth, width);
    }
    if ((this.flags & 2) != 0) {
      scrollBarY = new ScrollSpring(maxScrollY);
      scrollBarYView = new ScrollBar(false);
      scrollBarYView.setRange(contentHeight, height);
    }
  }

  /**
   * The low nibble of align shifts x by half the item's width (1 adds, 3 subtracts), and the high
   * nibble does the same for y (16 adds, 48 subtracts); other values leave the point as given. The
   * align is stored on the item so alignItems can redo the shift. E.g. width 100, align 1 and x 50
   * give an origin of 100.
   */
  public static void placeItem(UiWidget item, int x, int y, int align) {
    switch (align & 0xF) {
      case 1 -> x += item.getWidth() >> 1;
      case 3 -> x -= item.getWidth() >> 1;
    }
    switch (align & 0xF0) {
      case 16 -> y += item.getHeight() >> 1;
      case 48 -> y -= item.getHeight() >> 1;
    }
    item.setOrigin(x, y);
    item.setValue(align);
  }

  // 16.16 fixed-point multiply
  public static int fixedMul(int a, int b) {
    // Widening to long keeps the product from overflowing before the shift; e.g. 1.5 (98304) times
    // 2.0 (131072) gives 196608, which is 3.0.
    return (int) (((long) a * (long) b) >> 16);
  }

  // 16.16 fixed-point divide, saturating on a zero divisor
  public static int fixedDiv(int a, int b) {
    // E.g. 65536 / 131072 gives 32768 (0.5); a zero divisor yields Integer.MAX_VALUE whatever the
    // sign of a.
    return (b == 0) ? Integer.MAX_VALUE : (int) (((long) a << 16) / b);
  }

  public final int getX() {
    return x;
  }

  public final void setState(int s) {
    state = s;
  }

  public final void setPosition(int px, int py) {
    x = px;
    y = py;
  }

  public final int getY() {
    return y;
  }

  public final void setWidth(int w) {
    width = w;
  }

  public final boolean handlePress(int px, int py) {
    if (state != 2) return false;
    // The hit box is half-open, covering x to x + width - 1 and y to y + height - 1.
    if (px < x || px >= x + width || py < y || py >= y + height) return false;

    // Only the first press of a gesture records the start point and restarts the springs, and it
    // resets the bars' fade timers so they show.
    if (!dragging) {
      if ((flags & 4) == 0) dragging = true;
      dragStartX = px - x;
      dragStartY = py - y;
      if (scrollBarX != null) {
        scrollBarX.startDrag(dragStartX);
        scrollBarXView.computeVelocity();
      }
      if (scrollBarY != null) {
        scrollBarY.startDrag(dragStartY);
        scrollBarYView.computeVelocity();
      }
    }

    // Items are tested at the recorded start point in content coordinates, and the first one that
    // reports a hover claims the gesture.
    int cx = dragStartX + scrollX;
    int cy = dragStartY + scrollY;
    for (int i = 0; i < count; i++) {
      if (items[i].updateHover(cx, cy)) {
        dragging = true;
        return true;
      }
    }
    // Without flag 4, any press inside the box claims the gesture; with flag 4, only a press on an
    // item does.
    return (flags & 4) == 0;
  }

  public final boolean addItem(UiWidget item, int tx, int ty, int align) {
    // A full container returns false and leaves the item unplaced.
    if (count < capacity) {
      items[count++] = item;
      placeItem(items[count - 1], tx, ty, align);
      return true;
    }
    return false;
  }

  public final int getWidth() {
    return width;
  }

  public final void scrollTo(int target) {
    // Requires flag 1, since scrollBarX is used without a check; the one-argument setRange also
    // puts the horizontal bar into paged mode with target as the page size.
    scrollBarX.setSnap(target);
    scrollBarXView.setRange(target);
  }

  public final boolean handleDrag(int px, int py) {
    if (state != 2 || !dragging) return false;
    px -= x;
    py -= y;

    // a move past 8 pixels along a scrollable axis turns the press into a scroll
    if (!scrolled && (flags & 3) != 0) {
      if ((flags & 1) != 0 && Math.abs(dragStartX - px) > 8) {
        scrolled = true;
      } else if ((flags & 2) != 0 && Math.abs(dragStartY - py) > 8) {
        scrolled = true;
      }
      if (scrolled) {
        for (int i = 0; i < count; i++) {
          items[i].deactivate();
        }
      }
    }

    if (!scrolled) {
      // Below the threshold the move goes to the items in content coordinates, stopping at the
      // first that accepts it.
      int cx = px + scrollX;
      int cy = py + scrollY;
      for (int i = 0; i < count; i++) {
        if (items[i].handleDrag(cx, cy)) return true;
      }
    } else {
      // While scrolling, the springs get viewport-relative positions and the bars' fade timers
      // restart.
      if ((flags & 1) != 0 && scrollBarX != null) {
        scrollBarX.drag(px);
        scrollBarXView.computeVelocity();
      }
      if ((flags & 2) != 0 && scrollBarY != null) {
        scrollBarY.drag(py);
        scrollBarYView.computeVelocity();
      }
    }
    return dragging;
  }

  public final int getHeight() {
    return height;
  }

  public final void alignItems(int align) {
    int maxW = 0;
    for (int i = 0; i < count; i++) {
      if (items[i].getKind() == align || align == -1) {
        if (items[i].getWidth() > maxW) maxW = items[i].getWidth();
      }
    }
    for (int i = 0; i < count; i++) {
      if (items[i].getKind() == align || align == -1) {
        // Each matching item is widened to the widest match, and its origin moves by half the
        // growth in the direction placeItem used; e.g. widths 80 and 120 shift the narrower
        // align-1 item by +20.
        int diff = maxW - items[i].getWidth();
        items[i].setWidth(maxW);
        int tx = items[i].getOriginX();
        int ty = items[i].getOriginY();
        switch (items[i].getValue() & 0xF) {
          case 1 -> tx += diff >> 1;
          case 3 -> tx -= diff >> 1;
        }
        items[i].setOrigin(tx, ty);
      }
    }
  }

  public final boolean handleRelease(int px, int py) {
    if (state != 2 || !dragging) return false;
    px -= x;
    py -= y;
    // rv is always true here, since the guard above returns when dragging is false.
    boolean rv = dragging;
    if (!scrolled) {
      px += scrollX;
      py += scrollY;
      for (int i = 0; i < count && !items[i].handleRelease(px, py); ) {
        i++;
      }
    } else {
      if (scrollBarX != null) scrollBarX.computeVelocity();
      if (scrollBarY != null) scrollBarY.computeVelocity();
    }
    dragging = false;
    scrolled = false;
    return rv;
  }

  public final int getFlags() {
    return flags;
  }

  public final void updateScroll(int dt) {
    // In state 0 neither the springs nor the items are ticked.
    if (state == 0) return;
    if (scrollBarX != null) {
      scrollBarX.update(dt);
      // The spring position becomes the scroll offset, which then sets the bar's thumb; startDrag
      // advances the bar's fade by dt.
      scrollX = scrollBarX.getPosition();
      scrollBarXView.setSnap(scrollX);
      scrollBarXView.startDrag(dt);
    }
    if (scrollBarY != null) {
      scrollBarY.update(dt);
      scrollY = scrollBarY.getPosition();
      scrollBarYView.setSnap(scrollY);
      scrollBarYView.startDrag(dt);
    }
    for (int i = 0; i < count; i++) {
      items[i].tick(dt);
    }
  }

  public final UiWidget findFocusedItem() {
    for (int i = 0; i < count; i++) {
      // Returns the first item whose flag is taken; items after it are not queried on this call.
      if (items[i].takeFlag()) {
        return items[i];
      }
    }
    return null;
  }

  public final int measureWidth() {
    // Each origin is treated as the item's center. maxX starts at 0, so the right edge counted is
    // never below 0, and with no items the result is 0 - 0xFFFFFF.
    int maxX = 0, minX = 0xFFFFFF;
    int ix, hw;
    for (int i = 0; i < count; i++) {
      ix = items[i].getOriginX();
      hw = items[i].getWidth() >> 1;
      if (ix + hw > maxX) maxX = ix + hw;
      if (ix - hw < minX) minX = ix - hw;
    }
    return maxX - minX;
  }

  public final void layoutItems() {
    int maxX = 0, minX = 0xFFFFFF;
    int maxY = 0, minY = 0xFFFFFF;
    int ix, iy, hw, hh;
    int totalW = measureWidth();
    for (int i = 0; i < count; i++) {
      iy = items[i].getOriginY();
      hh = items[i].getHeight() >> 1;
      if (iy + hh > maxY) maxY = iy + hh;
      if (iy - hh < minY) minY = iy - hh;
    }
    int totalH = maxY - minY;
    // Content is never smaller than the viewport, but the scroll limits use the raw extents, so
    // they go negative when the items are smaller; e.g. totalW 200 and width 300 give maxScrollX
    // -100.
    if (totalW < width) contentWidth = width;
    else contentWidth = totalW;
    if (totalH < height) contentHeight = height;
    else contentHeight = totalH;
    maxScrollX = totalW - width;
    maxScrollY = totalH - height;

    if (scrollBarX != null) {
      scrollBarX.setRange(maxScrollX);
      scrollBarXView.setRange(totalW, width);
    }
    if (scrollBarY != null) {
      scrollBarY.setRange(maxScrollY);
      scrollBarYView.setRange(totalH, height);
    }

    // center the items horizontally within the content area
    minX = 0xFFFFFF;
    maxX = 0;
    for (int i = 0; i < count; i++) {
      ix = items[i].getOriginX();
      hw = items[i].getWidth() >> 1;
      if (ix + hw > maxX) maxX = ix + hw;
      if (ix - hw < minX) minX = ix - hw;
    }
    // ox centers the extent in the content; e.g. contentWidth 300 with items spanning 20 to 220
    // gives ox = 50 - 20 = 30, which moves them to 50..250.
    int ox = ((contentWidth - (maxX - minX)) >> 1) - minX;
    for (int i = 0; i < count; i++) {
      items[i].setOrigin(items[i].getOriginX() + ox, items[i].getOriginY());
    }

    // then vertically
    minY = 0xFFFFFF;
    maxY = 0;
    for (int i = 0; i < count; i++) {
      iy = items[i].getOriginY();
      hh = items[i].getHeight() >> 1;
      if (iy + hh > maxY) maxY = iy + hh;
      if (iy - hh < minY) minY = iy - hh;
    }
    int oy = ((contentHeight - (maxY - minY)) >> 1) - minY;
    for (int i = 0; i < count; i++) {
      items[i].setOrigin(items[i].getOriginX(), items[i].getOriginY() + oy);
    }
  }

  public final boolean isDragging() {
    return dragging;
  }

  public final void resetScrollBars() {
    for (int i = 0; i < count; i++) {
      items[i].reset();
    }
    if (scrollBarX != null) {
      scrollBarX.reset();
      scrollBarXView.computeVelocity();
    }
    if (scrollBarY != null) {
      scrollBarY.reset();
      scrollBarYView.computeVelocity();
    }
  }

  public final void clearItems() {
    // References are nulled so the container no longer holds the removed items; the springs keep
    // their state.
    for (int i = 0; i < count; i++) items[i] = null;
    count = 0;
    scrollX = scrollY = 0;
  }

  public final void paint() {
    // Nothing is drawn in state 0 unless flag 8 is set, nor when the box lies wholly outside the
    // 800x480 screen.
    if (state != 0 || (flags & 8) != 0) {
      if (x >= 800 || x + width <= 0 || y >= 480 || y + height <= 0) return;
    } else return;
    if ((flags & 16) != 0) {
      app.social.facebook.SubmitScoreTask.drawFramedBox(imageId, x, y, width, height);
    }
    // The clip is intersected with the clip already set and restored afterwards, so items are cut
    // off at the viewport.
    clip.apply(x, y, width, height);
    int px = x - scrollX;
    int py = y - scrollY;
    for (int i = 0; i < count; i++) {
      items[i].draw(px, py);
    }
    clip.restore();
    // Bars are drawn after the clip is restored, along the bottom and right edges just outside the
    // viewport.
    if (scrollBarXView != null) scrollBarXView.paint(x, y + height);
    if (scrollBarYView != null) scrollBarYView.paint(x + width, y);
  }
}
