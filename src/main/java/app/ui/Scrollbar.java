/*
 * Sizes, fades and draws a scroll indicator for a panel. setLengths sets the thumb size from the
 * content and view lengths, updateThumb maps a scroll position onto the track, and fade, called
 * each tick, moves alpha toward visible or hidden. When pageSize is nonzero, draw renders a row of
 * page dots instead of a bar.
 */
package app.ui;

import app.render.Canvas;

public final class Scrollbar {
   private boolean scrollable;
   private int contentLength;
   private int viewLength;
   private int thumbLength;
   private int trackSpace;
   private int thumbPos;
   private int pageSize;
   private boolean horizontal;
   /**
    * Opacity in 16.16 form, from 0 to 65536.
    */
   private int alpha;
   /**
    * Milliseconds the bar stays visible after the last interaction; each resetHideTimer sets it
    * back to 2000.
    */
   private int hideTimer;

   public Scrollbar(boolean horizontal) {
      this.horizontal = horizontal;
      this.alpha = 0;
      this.hideTimer = 2000;
   }

   public final void resetHideTimer() {
      this.hideTimer = 2000;
   }

   public final void setDragPosition(int pageSize) {
      this.pageSize = pageSize;
   }

   /**
    * The thumb is view squared over content, never less than twice the height of sprite 123; a
    * view of 200 and content of 800 give 50, leaving a track of 150. When content fits the view,
    * the old thumb values are left as they are.
    */
   public final void setLengths(int contentLength, int viewLength) {
      this.contentLength = contentLength;
      this.viewLength = viewLength;
      this.scrollable = this.contentLength - this.viewLength > 0;
      if(this.scrollable) {
         this.thumbLength = this.viewLength * this.viewLength / contentLength;
         if(this.thumbLength < Canvas.spriteHeight(123) << 1) {
            this.thumbLength = Canvas.spriteHeight(123) << 1;
         }

         this.trackSpace = this.viewLength - this.thumbLength;
      }

   }

   /**
    * Maps the position proportionally onto the track; a track of 150, a position of 300 and a
    * maximum scroll of 600 give a thumb position of 75.
    */
   public final void updateThumb(int position) {
      if(this.contentLength - this.viewLength > 0) {
         this.thumbPos = this.trackSpace * position / (this.contentLength - this.viewLength);
      }

   }

   public final void draw(int drawX, int drawY) {
      int index = 0;
      if(this.scrollable && this.alpha != 0) {
         if(this.pageSize == 0) {
            // continuous bar: start cap, stretched middle, end cap
            int opacity = this.alpha * 128 >> 16;
            int start = this.thumbPos;
            int end = this.thumbPos + this.thumbLength;
            if(start < 0) {
               start = 0;
            }

            int clampedEnd = end > this.viewLength ? this.viewLength : end;
            int capSize = Canvas.spriteWidth(120);
            int middle = clampedEnd - start - (capSize << 1);
            // When the thumb is too short for both caps, a thumb at the start keeps its place, and
            // any other thumb is drawn as two caps against the end of the view.
            if(middle < 0) {
               if(start != 0) {
                  start = this.viewLength - (capSize << 1);
                  middle = 0;
               } else {
                  middle = 0;
               }
            }

            if(this.horizontal) {
               int capX = start + drawX;
               Canvas.drawSprite(120, capX, drawY, 0, opacity);
               int middleX = capX + capSize;
               Canvas.drawSprite(119, middleX, drawY, false, 0, opacity, middle << 16, 65536);
               Canvas.drawSprite(121, middleX + middle, drawY, 0, opacity);
            } else {
               int capY = start + drawY;
               Canvas.drawSprite(123, drawX, capY, 0, opacity);
               int middleY = capSize + capY;
               Canvas.drawSprite(122, drawX, middleY, false, 0, opacity, 65536, middle << 16);
               Canvas.drawSprite(124, drawX, middleY + middle, 0, opacity);
            }
         } else {
            // paged mode: one dot per page, the current page highlighted
            int pages = this.contentLength / this.pageSize;
            int spacing = Canvas.spriteWidth(125) << 1;
            int span = (pages - 1) * spacing;
            // Turns the thumb back into a scroll position and adds half a page to round to the
            // nearest page; content of 900 and pages of 300 give 3 dots, and a position of 400
            // selects (400 + 150) / 300 = 1.
            int current = (this.thumbPos * (this.contentLength - this.viewLength) / this.trackSpace + (this.pageSize >> 1)) / this.pageSize;
            if(current >= pages) {
               current = pages - 1;
            }

            if(current < 0) {
               current = 0;
            }

            if(this.horizontal) {
               // The dots are centred along the view length.
               int dotX = (this.viewLength - span >> 1) + drawX;

               for(; index < pages; ++index) {
                  if(index == current) {
                     Canvas.drawSprite(126, dotX, drawY);
                  } else {
                     Canvas.drawSprite(125, dotX, drawY);
                  }

                  dotX += spacing;
               }
            } else {
               int dotY = (this.viewLength - span >> 1) + drawY;

               for(; index < pages; ++index) {
                  if(index == current) {
                     Canvas.drawSprite(126, drawX, dotY);
                  } else {
                     Canvas.drawSprite(125, drawX, dotY);
                  }

                  dotY += spacing;
               }
            }
         }
      }

   }

   /**
    * Fades in at 100 per millisecond, about 656 ms to full, while the timer runs, and out at 50
    * per millisecond afterwards. In page-dot mode the timer never counts down, so the dots stay
    * visible.
    */
   public final void fade(int delta) {
      if(this.hideTimer > 0) {
         if(this.pageSize == 0) {
            this.hideTimer -= delta;
         }

         if(this.alpha < 65536) {
            this.alpha += delta * 100;
            if(this.alpha > 65536) {
               this.alpha = 65536;
            }
         }
      } else if(this.alpha > 0) {
         this.alpha -= delta * 50;
         if(this.alpha < 0) {
            this.alpha = 0;
         }
      }

   }
}
