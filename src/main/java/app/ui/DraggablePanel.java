/*
 * Holds up to a fixed number of Widgets in a clipped viewport whose content can scroll; flag bit 1
 * adds a horizontal ScrollPhysics and Scrollbar and bit 2 a vertical one. Touches go through
 * handlePress, handleDrag and handleRelease, which turn screen points into content points by
 * subtracting the panel origin and adding the scroll offset. They forward to widgets until a drag
 * passes 8 pixels, then drive the scrollers instead. updateScroll, called each tick, copies the
 * physics positions into scrollX and scrollY, which render uses as the drawing origin. Input needs
 * mode 2; ticking needs a mode other than 0.
 */
package app.ui;

import app.scene.ScrollPhysics;
import app.social.facebook2.NetworkSignInTask;

public final class DraggablePanel {
   private int pressX;
   private int pressY;
   /**
    * Slots 0 to count - 1 are filled; the array never grows past capacity.
    */
   private Widget[] widgets;
   private int capacity;
   private int count;
   /**
    * Input is accepted only in mode 2; mode 0 also stops ticking, and drawing unless flag 8 is
    * set.
    */
   private int mode;
   private int flags;
   private int x;
   private int y;
   private int width;
   private int height;
   private int background;
   private int contentWidth;
   private int contentHeight;
   private int scrollX;
   private int scrollY;
   private int maxScrollX;
   private int maxScrollY;
   private boolean pressed;
   private boolean dragging;
   /**
    * Reused for every render call, so clipTo and restore always pair within render.
    */
   private ClipArea clip;
   private ScrollPhysics horizontalScroll;
   private Scrollbar horizontalBar;
   private ScrollPhysics verticalScroll;
   private Scrollbar verticalBar;

   public final int getX() {
      return this.x;
   }

   public final void setMode(int mode) {
      if(this.mode != mode) {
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

   /**
    * Handles only points inside the panel in mode 2. With flag 4 set, the panel stays unpressed
    * and returns false unless a widget accepts the point, so the touch can fall through.
    */
   public final boolean handlePress(int touchX, int touchY) {
      if(this.mode == 2 && touchX >= this.x && touchX < this.x + this.width && touchY >= this.y && touchY < this.y + this.height) {
         if(!this.pressed) {
            if((this.flags & 4) == 0) {
               this.pressed = true;
            }

            // The press point is stored relative to the panel only on the first press, and it
            // becomes the anchor both scrollers measure drag distance from.
            this.pressX = touchX - this.x;
            this.pressY = touchY - this.y;
            if(this.horizontalScroll != null) {
               this.horizontalScroll.startDrag(this.pressX);
               this.horizontalBar.resetHideTimer();
            }

            if(this.verticalScroll != null) {
               this.verticalScroll.startDrag(this.pressY);
               this.verticalBar.resetHideTimer();
            }
         }

         // Widgets are tested against the stored press point in content space, not the current
         // touch; the first one to accept marks the panel pressed and stops the search.
         touchX = this.pressX + this.scrollX;
         touchY = this.pressY + this.scrollY;

         for(int index = 0; index < this.count; ++index) {
            if(this.widgets[index].handleMove(touchX, touchY)) {
               this.pressed = true;
               return true;
            }
         }

         return (this.flags & 4) == 0;
      } else {
         return false;
      }
   }

   /**
    * Returns false and adds nothing once capacity is reached.
    */
   public final boolean addElement(Widget widget, int posX, int posY, int align) {
      if(this.count < this.capacity) {
         this.widgets[this.count++] = widget;
         alignElement(widget, posX, posY, align);
         return true;
      } else {
         return false;
      }
   }

   public final int getWidth() {
      return this.width;
   }

   /**
    * Requires flag 1, since it uses the horizontal scroller without a null check. A nonzero amount
    * puts the horizontal Scrollbar into page-dot mode.
    */
   public final void scrollBy(int amount) {
      this.horizontalScroll.setSnapSize(amount);
      this.horizontalBar.setDragPosition(amount);
   }

   /**
    * Ignored unless a press was accepted in mode 2. The return value is the pressed state, so a
    * drag that hits no widget is still claimed.
    */
   public final boolean handleDrag(int touchX, int touchY) {
      if(this.mode == 2 && this.pressed) {
         int localX = touchX - this.x;
         int localY = touchY - this.y;
         // start scrolling once the touch moved more than 8 pixels along an enabled axis
         if(!this.dragging && (this.flags & 3) != 0) {
            // For example, a press at pressX 100 and a move to local x 109 differ by 9, which
            // starts scrolling on a horizontal panel.
            if((this.flags & 1) != 0 && Math.abs(this.pressX - localX) > 8) {
               this.dragging = true;
            } else if((this.flags & 2) != 0 && Math.abs(this.pressY - localY) > 8) {
               this.dragging = true;
            }

            // Widgets stop showing a pressed state as soon as the drag turns into a scroll.
            if(this.dragging) {
               for(int index = 0; index < this.count; ++index) {
                  this.widgets[index].clearPressed();
               }
            }
         }

         if(!this.dragging) {
            // Until scrolling starts, the move is offered to widgets in content coordinates, and
            // the first one that accepts it ends the call.
            int contentX = localX + this.scrollX;
            int contentY = localY + this.scrollY;

            for(int index = 0; index < this.count; ++index) {
               if(this.widgets[index].handleScroll(contentX, contentY)) {
                  return true;
               }
            }
         } else {
            // The scrollbars' hide timers are reset on every scroll move, keeping them visible
            // while the user drags.
            if((this.flags & 1) != 0 && this.horizontalScroll != null) {
               this.horizontalScroll.drag(localX);
               this.horizontalBar.resetHideTimer();
            }

            if((this.flags & 2) != 0 && this.verticalScroll != null) {
               this.verticalScroll.drag(localY);
               this.verticalBar.resetHideTimer();
            }
         }

         return this.pressed;
      } else {
         return false;
      }
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * A type of -1 selects every widget. Each matching widget is given the widest matching width,
    * and the widget is shifted by half the width it gained so its anchored edge stays in place.
    */
   public final void alignByType(int type) {
      int maxWidth = 0;

      for(int index = 0; index < this.count; ++index) {
         if((this.widgets[index].getType() == type || type == -1) && this.widgets[index].getDisplayWidth() > maxWidth) {
            maxWidth = this.widgets[index].getDisplayWidth();
         }
      }

      for(int index = 0; index < this.count; ++index) {
         if(this.widgets[index].getType() == type || type == -1) {
            int extra = maxWidth - this.widgets[index].getDisplayWidth();
            this.widgets[index].setHalfWidth(maxWidth);
            int posX = this.widgets[index].getX();
            int posY = this.widgets[index].getY();
            // The low four bits are the horizontal alignment stored by alignElement: 1 keeps the
            // left edge and 3 the right edge. For example, a widest width of 120 and a width of 80
            // give an extra 40, so an alignment of 1 moves x 20 to the right.
            switch(this.widgets[index].getProgress() & 15) {
            case 1:
               posX = (extra >> 1) + posX;
               break;
            case 3:
               posX -= extra >> 1;
               break;
            default:
               break;
            }

            this.widgets[index].setPosition(posX, posY);
         }
      }

   }

   /**
    * A tap with no scroll is offered to widgets in order until one accepts it; after a scroll, the
    * scrollers compute a release velocity instead. Both flags are cleared either way, ending the
    * gesture.
    */
   public final boolean handleRelease(int touchX, int touchY) {
      boolean result;
      if(this.mode == 2 && this.pressed) {
         int localX = touchX - this.x;
         int localY = touchY - this.y;
         result = this.pressed;
         if(!this.dragging) {
            int contentX = localX + this.scrollX;
            int contentY = localY + this.scrollY;

            for(int index = 0; index < this.count && !this.widgets[index].handleRelease(contentX, contentY); ++index) {
               ;
            }
         } else {
            if(this.horizontalScroll != null) {
               this.horizontalScroll.computeVelocity();
            }

            if(this.verticalScroll != null) {
               this.verticalScroll.computeVelocity();
            }
         }

         this.pressed = false;
         this.dragging = false;
      } else {
         result = false;
      }

      return result;
   }

   public final int getFlags() {
      return this.flags;
   }

   /**
    * Position comes only from the physics objects, so scrolling never changes a widget's own
    * coordinates.
    */
   public final void updateScroll(int delta) {
      if(this.mode != 0) {
         if(this.horizontalScroll != null) {
            this.horizontalScroll.step(delta);
            this.scrollX = this.horizontalScroll.getPosition();
            this.horizontalBar.updateThumb(this.scrollX);
            this.horizontalBar.fade(delta);
         }

         if(this.verticalScroll != null) {
            this.verticalScroll.step(delta);
            this.scrollY = this.verticalScroll.getPosition();
            this.verticalBar.updateThumb(this.scrollY);
            this.verticalBar.fade(delta);
         }

         for(int index = 0; index < this.count; ++index) {
            this.widgets[index].animate(delta);
         }
      }

   }

   /**
    * Returns the first widget whose flag is set; widgets after it are not polled in that call.
    */
   public final Widget findFocused() {
      for(int index = 0; index < this.count; ++index) {
         if(this.widgets[index].consumeFlag()) {
            return this.widgets[index];
         }
      }

      return null;
   }

   /**
    * Widget x is treated as a centre, so each widget spans x minus to x plus half its width. With
    * no widgets the result is 0 minus 16777215, which is negative.
    */
   public final int getContentWidth() {
      int right = 0;
      int left = 16777215;

      for(int index = 0; index < this.count; ++index) {
         int centerX = this.widgets[index].getX();
         int halfWidth = this.widgets[index].getDisplayWidth() >> 1;
         if(centerX + halfWidth > right) {
            right = centerX + halfWidth;
         }

         if(centerX - halfWidth < left) {
            left = centerX - halfWidth;
         }
      }

      return right - left;
   }

   /**
    * Makes the content area at least as large as the viewport. The maximum scroll is the widget
    * span minus the viewport, and it is negative when the widgets fit.
    */
   public final void fitContent() {
      int totalWidth = this.getContentWidth();
      int top = 16777215;
      int bottom = 0;

      for(int index = 0; index < this.count; ++index) {
         int centerY = this.widgets[index].getY();
         int halfHeight = this.widgets[index].getDisplayHeight() >> 1;
         if(centerY + halfHeight > bottom) {
            bottom = centerY + halfHeight;
         }

         if(centerY - halfHeight < top) {
            top = centerY - halfHeight;
         }
      }

      int totalHeight = bottom - top;
      if(totalWidth < this.width) {
         this.contentWidth = this.width;
      } else {
         this.contentWidth = totalWidth;
      }

      if(totalHeight < this.height) {
         this.contentHeight = this.height;
      } else {
         this.contentHeight = totalHeight;
      }

      this.maxScrollX = totalWidth - this.width;
      this.maxScrollY = totalHeight - this.height;
      if(this.horizontalScroll != null) {
         this.horizontalScroll.setMaxScroll(this.maxScrollX);
         this.horizontalBar.setLengths(totalWidth, this.width);
      }

      if(this.verticalScroll != null) {
         this.verticalScroll.setMaxScroll(this.maxScrollY);
         this.verticalBar.setLengths(totalHeight, this.height);
      }

      // center the widgets horizontally inside the content area
      int left = 16777215;
      int right = 0;

      for(int index = 0; index < this.count; ++index) {
         int centerX = this.widgets[index].getX();
         int halfWidth = this.widgets[index].getDisplayWidth() >> 1;
         if(centerX + halfWidth > right) {
            right = centerX + halfWidth;
         }

         if(centerX - halfWidth < left) {
            left = centerX - halfWidth;
         }
      }

      // Moves the widgets so their span sits in the middle of the content width; a width of 300
      // and widgets from 20 to 220 give a shift of 100 - 20 = 30, so they end up from 50 to 250.
      int shiftX = (this.contentWidth - (right - left) >> 1) - left;

      for(int index = 0; index < this.count; ++index) {
         this.widgets[index].setPosition(this.widgets[index].getX() + shiftX, this.widgets[index].getY());
      }

      // center the widgets vertically inside the content area
      int minY = 16777215;
      int maxY = 0;

      for(int index = 0; index < this.count; ++index) {
         int centerY = this.widgets[index].getY();
         int halfHeight = this.widgets[index].getDisplayHeight() >> 1;
         if(centerY + halfHeight > maxY) {
            maxY = centerY + halfHeight;
         }

         if(centerY - halfHeight < minY) {
            minY = centerY - halfHeight;
         }
      }

      // The bounds are measured again after the horizontal shift, and the same centring is applied
      // to the vertical span.
      int shiftY = (this.contentHeight - (maxY - minY) >> 1) - minY;

      for(int index = 0; index < this.count; ++index) {
         this.widgets[index].setPosition(this.widgets[index].getX(), this.widgets[index].getY() + shiftY);
      }

   }

   /**
    * Reports the pressed state, true from an accepted press until release whether or not scrolling
    * has begun.
    */
   public final boolean isDragging() {
      return this.pressed;
   }

   public final void resetElements() {
      for(int index = 0; index < this.count; ++index) {
         this.widgets[index].reset();
      }

      if(this.horizontalScroll != null) {
         this.horizontalScroll.reset();
         this.horizontalBar.resetHideTimer();
      }

      if(this.verticalScroll != null) {
         this.verticalScroll.reset();
         this.verticalBar.resetHideTimer();
      }

   }

   /**
    * Drops the widget references and zeroes the scroll offsets, but leaves the scroll physics as
    * it is.
    */
   public final void clearElements() {
      for(int index = 0; index < this.count; ++index) {
         this.widgets[index] = null;
      }

      this.count = 0;
      this.scrollX = 0;
      this.scrollY = 0;
   }

   public final void render() {
      // Skips drawing when the panel lies entirely outside the 854x480 screen.
      if((this.mode != 0 || (this.flags & 8) != 0) && this.x < 854 && this.x + this.width > 0 && this.y < 480 && this.y + this.height > 0) {
         if((this.flags & 16) != 0) {
            NetworkSignInTask.drawBackground(this.background, this.x, this.y, this.width, this.height);
         }

         this.clip.clipTo(this.x, this.y, this.width, this.height);
         // Widgets draw relative to the content origin, which moves up and left as the scroll
         // offset grows.
         int originX = this.x - this.scrollX;
         int originY = this.y - this.scrollY;

         for(int index = 0; index < this.count; ++index) {
            this.widgets[index].draw(originX, originY);
         }

         // The clip is restored before the bars are drawn, because they sit just outside the
         // viewport: below it for the horizontal bar and to its right for the vertical one.
         this.clip.restore();
         if(this.horizontalBar != null) {
            this.horizontalBar.draw(this.x, this.y + this.height);
         }

         if(this.verticalBar != null) {
            this.verticalBar.draw(this.x + this.width, this.y);
         }
      }

   }

   /**
    * The low four bits set the horizontal anchor and the high four the vertical one. Alignment 1
    * or 16 treats the given point as the left or top edge, and 3 or 48 as the right or bottom
    * edge. A widget 60 wide placed at x 100 with alignment 1 gets centre x 130. The value is kept
    * through setProgress so alignByType can read it back.
    */
   public static void alignElement(Widget widget, int posX, int posY, int align) {
      switch(align & 15) {
      case 1:
         posX = (widget.getDisplayWidth() >> 1) + posX;
         break;
      case 3:
         posX -= widget.getDisplayWidth() >> 1;
         break;
      default:
         break;
      }

      switch(align & 240) {
      case 16:
         posY = (widget.getDisplayHeight() >> 1) + posY;
         break;
      case 48:
         posY -= widget.getDisplayHeight() >> 1;
         break;
      default:
         break;
      }

      widget.setPosition(posX, posY);
      widget.setProgress(align);
   }

   public DraggablePanel(int capacity, int x, int y, int width, int height, int contentWidth, int contentHeight, int flags) {
      this.widgets = new Widget[capacity];
      this.capacity = capacity;
      this.count = 0;
      this.mode = 0;
      this.flags = flags;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.background = 0;
      // A zero content size falls back to the viewport size.
      if(contentWidth != 0 && contentHeight != 0) {
         this.contentWidth = contentWidth;
         this.contentHeight = contentHeight;
      } else {
         this.contentWidth = this.width;
         this.contentHeight = this.height;
      }

      this.scrollX = 0;
      this.scrollY = 0;
      this.maxScrollX = this.contentWidth - this.width;
      this.maxScrollY = this.contentHeight - this.height;
      this.pressed = false;
      this.dragging = false;
      this.clip = new ClipArea();
      if((this.flags & 1) != 0) {
         this.horizontalScroll = new ScrollPhysics(this.maxScrollX);
         this.horizontalBar = new Scrollbar(true);
         this.horizontalBar.setLengths(this.contentWidth, this.width);
      }

      if((this.flags & 2) != 0) {
         this.verticalScroll = new ScrollPhysics(this.maxScrollY);
         this.verticalBar = new Scrollbar(false);
         this.verticalBar.setLengths(this.contentHeight, this.height);
      }

   }
}
