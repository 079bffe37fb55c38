/*
 * Intersects a requested rectangle with the TextRenderer clip currently set, stores the previous
 * clip, and restore puts it back. Each clipTo must be followed by restore before the same instance
 * calls clipTo again, since a second call overwrites the stored clip.
 */
package app.ui;

import app.render.TextRenderer;

public final class ClipArea {
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   private int savedX;
   private int savedY;
   private int savedWidth;
   private int savedHeight;

   public final void restore() {
      TextRenderer.setClip(this.savedX, this.savedY, this.savedWidth, this.savedHeight);
   }

   public final void clipTo(int left, int top, int width, int height) {
      this.savedX = TextRenderer.getClipX();
      this.savedY = TextRenderer.getClipY();
      this.savedWidth = TextRenderer.getClipWidth();
      this.savedHeight = TextRenderer.getClipHeight();
      int right = left + width;
      int bottom = top + height;
      if(left < this.savedX) {
         left = this.savedX;
      }

      if(right > this.savedX + this.savedWidth) {
         right = this.savedX + this.savedWidth;
      }

      if(top < this.savedY) {
         top = this.savedY;
      }

      if(bottom > this.savedY + this.savedHeight) {
         bottom = this.savedY + this.savedHeight;
      }

      this.clipX = left;
      this.clipY = top;
      // No overlap gives a zero size, never a negative one; for example, a stored clip of
      // 0,0,100,100 and a request of 80,80,50,50 gives 80,80,20,20.
      this.clipWidth = Math.max(0, right - left);
      this.clipHeight = Math.max(0, bottom - top);
      TextRenderer.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
   }
}
