/*
 * Holds a camera offset and a zoom phase, and maps world coordinates to screen points around (240,
 * 160) at a given scale.
 */
package app.game3;

public final class Projection {
   private int offsetX = 0;
   private int offsetY = 0;
   private int zoom = 0;

   public final int getZoom() {
      return this.zoom;
   }

   /**
    * The offset distance is halved, multiplied by scale and shifted right 32, so a distance of
    * 131072 at scale 65536 lands at 241.
    */
   public final int projectX(int worldX, int scale) {
      return (int)((long)((worldX - this.offsetX) * 32768L >> 16) * (long)scale >> 32) + 240;
   }

   public final void setOffsetX(int offsetX) {
      this.offsetX = offsetX;
   }

   public final int projectY(int worldY, int scale) {
      return (int)((long)((worldY - this.offsetY) * 32768L >> 16) * (long)scale >> 32) + 160;
   }

   public final void setOffsetY(int offsetY) {
      this.offsetY = offsetY;
   }

   public final void setZoom(int zoom) {
      this.zoom = zoom;
   }

   /**
    * With depth equal to zoom plus 65536 the divisor is 65536 and the scale is 65536. Nearer
    * depths shrink the divisor and raise the scale, and a divisor of 0 or less gives -1.
    */
   public final int scaleFor(int depth) {
      long divisor = (long)(depth - this.zoom - 65536) * 57344L >> 16;
      if((divisor += 65536L) > 0L) {
         long scale = 4294967296L / divisor;
         return (int)scale;
      } else {
         return -1;
      }
   }
}
