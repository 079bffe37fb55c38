/*
 * Holds a fixed-capacity list of Control children inside a clipped viewport that can be dragged to
 * scroll. Flag 1 drives offsetX through vTrack and vBar, and flag 2 drives offsetY through hTrack
 * and hBar. Only mode 2 accepts pointer input, and only a nonzero mode updates. onPress records
 * the panel-local press point, onDrag turns movement of more than 8 pixels into a scroll or else
 * forwards it to children, and onRelease either settles the trackers or forwards the release.
 * Children are hit-tested in content coordinates (panel-local plus offset) and drawn at the origin
 * minus the offset.
 */
package app.ui.widget2;

import app.network.social.ReportScoreAction;
import app.social.flow.Scroller;

public final class ScrollPanel
{
   /**
    * Only the first count entries are used, and capacity is fixed when the panel is built.
    */
   private Control[] items;
   private int capacity;
   private int count;
   private int mode;
   private int flags;
   private int originX;
   private int originY;
   private int width;
   private int height;
   private int contentWidth;
   private int contentHeight;
   /**
    * Current scroll offsets. update() copies them from the trackers, drawing subtracts them, and
    * hit tests add them.
    */
   private int offsetX;
   private int offsetY;
   private int maxScrollX;
   private int maxScrollY;
   private int frameStyle;
   private boolean dragging;
   private boolean scrolling;
   private int pressX;
   private int pressY;
   private ClipArea clipper;
   private Scroller vTrack;
   private ScrollBar vBar;
   private Scroller hTrack;
   private ScrollBar hBar;
   
   public final int getX() {
      return originX;
   }
   
   public final void setMode(int type) {
      if (mode != type)
      {
         mode = type;
      }
   }
   
   public final void setPosition(int x, int y) {
      originX = x;
      originY = y;
   }
   
   public final int getY() {
      return originY;
   }
   
   /**
    * Returns false without adding when the panel is full. Otherwise the child is placed by
    * layoutChild using its alignment bits.
    */
   public final boolean addChild(Control ctrl, int x, int y, int align) {
      boolean added;
      if (count >= capacity)
      {
         added = false;
      }
      else
      {
         items[count++] = ctrl;
         layoutChild(ctrl, x, y, align);
         added = true;
      }
      
      return added;
   }
   
   public final void setWidth(int w) {
      width = w;
   }
   
   public final boolean onPress(int x, int y) {
      boolean handled;
      // Only mode 2 takes presses, and only inside the half-open box from origin to origin plus
      // size.
      if (mode != 2 || x < originX || x >= originX + width || y < originY || y >= originY + height)
      {
         handled = false;
      }
      else
      {
         if (!dragging)
         {
            // With flag 4 set, a press captures the gesture only if a child accepts it, as checked
            // below.
            if ((flags & 4) == 0)
            {
               dragging = true;
            }
            
            // The press point is stored panel-local, so the later 8-pixel test compares like with
            // like.
            pressX = x - originX;
            pressY = y - originY;
            if (vTrack != null)
            {
               vTrack.startDrag(pressX);
               vBar.resetTimeout();
            }
            
            if (hTrack != null)
            {
               hTrack.startDrag(pressY);
               hBar.resetTimeout();
            }
         }
         
         int ax = pressX + offsetX;
         int ay = pressY + offsetY;
         int i = 0;
         boolean hit = false;
         
         // Stops at the first child whose moveHover accepts the point. A hit marks the gesture as
         // dragging, and the press counts as handled on a hit or when flag 4 is clear.
         while (true)
         {
            if (i < count)
            {
               if (!items[i].moveHover(ax, ay))
               {
                  ++i;
                  continue;
               }
               
               dragging = true;
               hit = true;
            }
            
            handled = hit || (flags & 4) == 0;
            break;
         }
      }
      
      return handled;
   }
   
   public final int getWidth() {
      return width;
   }
   
   /**
    * Needs flag 1, since vTrack and vBar exist only then. The page size becomes the bar's mode,
    * which switches it to page dots.
    */
   public final void scrollTo(int page) {
      vTrack.setPageSize(page);
      vBar.setMode(page);
   }
   
   public final boolean onDrag(int x, int y) {
      boolean handled;
      if (mode == 2 && dragging)
      {
         x -= originX;
         y -= originY;
         // movement beyond 8 pixels turns the gesture into a scroll
         if (!scrolling && (flags & 3) != 0)
         {
            // Each axis checks only the distance along itself, and only when that axis's scroll
            // flag is set. Once scrolling starts, every child hides its frame.
            if ((flags & 1) != 0 && Math.abs(pressX - x) > 8)
            {
               scrolling = true;
            }
            else if ((flags & 2) != 0 && Math.abs(pressY - y) > 8)
            {
               scrolling = true;
            }
            
            if (scrolling)
            {
               for (int k = 0; k < count; ++k)
               {
                  items[k].hideFrame();
               }
            }
         }
         
         // Without a scroll, the first child whose handlePress accepts ends the call with true.
         if (!scrolling)
         {
            int ax = x + offsetX;
            int ay = y + offsetY;
            
            for (int j = 0; j < count; ++j)
            {
               if (items[j].handlePress(ax, ay))
               {
                  return true;
               }
            }
         }
         else
         {
            if ((flags & 1) != 0 && vTrack != null)
            {
               // Trackers are fed panel-local coordinates, matching the value passed to startDrag.
               vTrack.dragTo(x);
               vBar.resetTimeout();
            }
            
            if ((flags & 2) != 0 && hTrack != null)
            {
               hTrack.dragTo(y);
               hBar.resetTimeout();
            }
         }
         
         handled = dragging;
      }
      else
      {
         handled = false;
      }
      
      return handled;
   }
   
   public final boolean onRelease(int x, int y) {
      boolean handled;
      if (mode == 2 && dragging)
      {
         x -= originX;
         y -= originY;
         handled = dragging;
         if (!scrolling)
         {
            int ax = x + offsetX;
            int ay = y + offsetY;
            
            // The release goes to children in order until one accepts it.
            for (int i = 0; i < count && !items[i].handleRelease(ax, ay); ++i)
            {
               ;
            }
         }
         else
         {
            if (vTrack != null)
            {
               vTrack.settle();
            }
            
            if (hTrack != null)
            {
               hTrack.settle();
            }
         }
         
         // The gesture state is cleared whichever branch ran, so the next press starts fresh.
         dragging = false;
         scrolling = false;
      }
      else
      {
         handled = false;
      }
      
      return handled;
   }
   
   public final int getHeight() {
      return height;
   }
   
   /**
    * Gives every child of rowType (or every child when rowType is -1) the widest width among them,
    * passing maxW to setHalfWidth. Each centre is then moved so its anchored edge stays put. With
    * widths 100 and 60 the extra is 40, so a left-anchored (1) child moves +20 and a
    * right-anchored (3) child moves -20.
    */
   public final void layoutChildren(int rowType) {
      int maxW = 0;
      
      int i;
      for (i = 0; i < count; ++i)
      {
         if (items[i].getType() == rowType || rowType == -1)
         {
            if (items[i].getWidth() > maxW)
            {
               maxW = items[i].getWidth();
            }
         }
      }
      
      for (i = 0; i < count; ++i)
      {
         if (items[i].getType() == rowType || rowType == -1)
         {
            int extra = maxW - items[i].getWidth();
            items[i].setHalfWidth(maxW);
            int nx = items[i].getX();
            int ny = items[i].getY();
            switch (items[i].getValue() & 15)
            {
               case 1:
                  nx += extra >> 1;
                  break;
               case 2:
               default:
                  break;
               case 3:
                  nx -= extra >> 1;
            }
            
            items[i].setPosition(nx, ny);
         }
      }
      
   }
   
   public final int getFlags() {
      return flags;
   }
   
   public final void update(int dt) {
      if (mode != 0)
      {
         if (vTrack != null)
         {
            vTrack.step(dt);
            offsetX = vTrack.getOffset();
            vBar.setPosition(offsetX);
            vBar.tick(dt);
         }
         
         if (hTrack != null)
         {
            hTrack.step(dt);
            offsetY = hTrack.getOffset();
            hBar.setPosition(offsetY);
            hBar.tick(dt);
         }
         
         for (int i = 0; i < count; ++i)
         {
            items[i].update(dt);
         }
         
      }
   }
   
   /**
    * Returns the first child whose consumeFlagBit reports true, or null. Children after it are not
    * queried.
    */
   public final Control findFocused() {
      Control focused = null;
      
      for (int i = 0; i < count; ++i)
      {
         if (items[i].consumeFlagBit())
         {
            focused = items[i];
            break;
         }
      }
      
      return focused;
   }
   
   /**
    * Horizontal extent from centres plus or minus half widths. Children at x 100 with width 50 and
    * at x 300 with width 100 give 350-75 = 275. With no children the result is 0-16777215.
    */
   public final int contentSpan() {
      int maxR = 0;
      int minL = 16777215;
      
      for (int i = 0; i < count; ++i)
      {
         int cx = items[i].getX();
         int hw = items[i].getWidth() >> 1;
         if (cx + hw > maxR)
         {
            maxR = cx + hw;
         }
         
         if (cx - hw < minL)
         {
            minL = cx - hw;
         }
      }
      
      return maxR - minL;
   }
   
   /**
    * minY ends as the largest bottom edge and maxY as the smallest top edge. The content size is
    * at least the viewport, while maxScroll becomes negative when the content fits.
    */
   public final void layout() {
      int span = contentSpan();
      int maxY = 16777215;
      int minY = 0;
      
      int j;
      int cy;
      int hh;
      for (j = 0; j < count; ++j)
      {
         cy = items[j].getY();
         hh = items[j].getHeight() >> 1;
         if (cy + hh > minY)
         {
            minY = cy + hh;
         }
         
         if (cy - hh < maxY)
         {
            maxY = cy - hh;
         }
      }
      
      j = minY - maxY;
      if (span < width)
      {
         contentWidth = width;
      }
      else
      {
         contentWidth = span;
      }
      
      if (j < height)
      {
         contentHeight = height;
      }
      else
      {
         contentHeight = j;
      }
      
      maxScrollX = span - width;
      maxScrollY = j - height;
      if (vTrack != null)
      {
         vTrack.setBounds(maxScrollX);
         vBar.setRange(span, width);
      }
      
      if (hTrack != null)
      {
         hTrack.setBounds(maxScrollY);
         hBar.setRange(j, height);
      }
      
      int maxX = 0;
      int minX = 16777215;
      
      for (int i = 0; i < count; ++i)
      {
         cy = items[i].getX();
         hh = items[i].getWidth() >> 1;
         if (cy + hh > maxX)
         {
            maxX = cy + hh;
         }
         
         if (cy - hh < minX)
         {
            minX = cy - hh;
         }
      }
      
      // Shifts all children so their horizontal extent is centred in contentWidth. With
      // contentWidth 400, extent 275 and left edge 75, the shift is 62-75 = -13.
      j = (contentWidth - (maxX - minX) >> 1) - minX;
      
      for (int i = 0; i < count; ++i)
      {
         items[i].setPosition(items[i].getX() + j, items[i].getY());
      }
      
      maxY = 16777215;
      minY = 0;
      
      for (int i = 0; i < count; ++i)
      {
         cy = items[i].getY();
         hh = items[i].getHeight() >> 1;
         if (cy + hh > minY)
         {
            minY = cy + hh;
         }
         
         if (cy - hh < maxY)
         {
            maxY = cy - hh;
         }
      }
      
      // The vertical extent is measured again and centred in contentHeight in the same way.
      j = (contentHeight - (minY - maxY) >> 1) - maxY;
      
      for (int i = 0; i < count; ++i)
      {
         items[i].setPosition(items[i].getX(), items[i].getY() + j);
      }
      
   }
   
   public final boolean isPressed() {
      return dragging;
   }
   
   /**
    * Clears each child's state, rewinds both trackers and shows the bars again.
    */
   public final void resetScroll() {
      for (int i = 0; i < count; ++i)
      {
         items[i].clearState();
      }
      
      if (vTrack != null)
      {
         vTrack.reset();
         vBar.resetTimeout();
      }
      
      if (hTrack != null)
      {
         hTrack.reset();
         hBar.resetTimeout();
      }
      
   }
   
   /**
    * Offsets are zeroed here, but a nonzero mode recopies them from the trackers on the next
    * update.
    */
   public final void clear() {
      for (int i = 0; i < count; ++i)
      {
         items[i] = null;
      }
      
      count = 0;
      offsetX = 0;
      offsetY = 0;
   }
   
   public final void draw() {
      if (mode != 0 || (flags & 8) != 0)
      {
         // Skips panels lying wholly outside the 1280 by 752 screen.
         if (originX < 1280 && originX + width > 0 && originY < 752 && originY + height > 0)
         {
            if ((flags & 16) != 0)
            {
               // The frame is drawn before the clip is narrowed, so it can extend past the
               // viewport.
               ReportScoreAction.drawTiledFrame(frameStyle, originX, originY, width, height);
            }
            
            clipper.clipTo(originX, originY, width, height);
            int dx = originX - offsetX;
            int dy = originY - offsetY;
            
            for (int i = 0; i < count; ++i)
            {
               items[i].draw(dx, dy);
            }
            
            // The outer clip is restored before the bars, which sit just outside the viewport:
            // vBar below it and hBar to its right.
            clipper.apply();
            if (vBar != null)
            {
               vBar.draw(originX, originY + height);
            }
            
            if (hBar != null)
            {
               hBar.draw(originX + width, originY);
            }
            
         }
      }
   }
   
   /**
    * The low nibble tells how x relates to the child: 1 treats x as the left edge and stores the
    * centre, 3 treats it as the right edge, and any other value takes it as the centre. The high
    * nibble does the same for y. For example, x 100 with width 60 and align 1 becomes 130. The
    * bits are saved in the child's value for layoutChildren.
    */
   public static void layoutChild(Control item, int x, int y, int alignBits) {
      switch (alignBits & 15)
      {
         case 1:
            x += item.getWidth() >> 1;
            break;
         case 2:
         default:
            break;
         case 3:
            x -= item.getWidth() >> 1;
      }
      
      switch (alignBits & 240)
      {
         case 16:
            y += item.getHeight() >> 1;
            break;
         case 32:
         default:
            break;
         case 48:
            y -= item.getHeight() >> 1;
      }
      
      item.setPosition(x, y);
      item.setValue(alignBits);
   }
   
   public ScrollPanel(int cap, int x, int y, int w, int h, int contentW, int contentH, int flags) {
      items = new Control[cap];
      capacity = cap;
      count = 0;
      mode = 0;
      this.flags = flags;
      originX = x;
      originY = y;
      width = w;
      height = h;
      frameStyle = 0;
      // If either content dimension is 0, the content matches the viewport, which leaves a scroll
      // range of 0 on both axes.
      if (contentW != 0 && contentH != 0)
      {
         contentWidth = contentW;
         contentHeight = contentH;
      }
      else
      {
         contentWidth = width;
         contentHeight = height;
      }
      
      offsetX = 0;
      offsetY = 0;
      maxScrollX = contentWidth - width;
      maxScrollY = contentHeight - height;
      dragging = false;
      scrolling = false;
      clipper = new ClipArea();
      // Trackers and bars exist only for the axes enabled in flags. Code that touches them checks
      // for null, except scrollTo.
      if ((this.flags & 1) != 0)
      {
         vTrack = new Scroller(maxScrollX);
         vBar = new ScrollBar(true);
         vBar.setRange(contentWidth, width);
      }
      
      if ((this.flags & 2) != 0)
      {
         hTrack = new Scroller(maxScrollY);
         hBar = new ScrollBar(false);
         hBar.setRange(contentHeight, height);
      }
      
   }
}
