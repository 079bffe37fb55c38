/*
 * Keeps a fixed number of particles in parallel arrays, where slot i of every array describes one
 * particle and a life of 0 marks the slot free. spawn fills the next free slot after the last one
 * used. update moves and ages live particles and frees any that time out, fade or shrink away. The
 * draw methods render each live slot as sprite 53 plus its type, either through a Projection or at
 * a fixed origin, and enable and disable load and unload those 23 sprites.
 */
package app.game3;

import c.a.a.a.c.FixedMath;

public final class ParticlePool {
   // per particle type: bit 1 applies gravity, bit 2 bounces on the ground
   private static final int[] FLAGS = new int[]{0, 0, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3};
   /**
    * Drawing scans from this slot to the end. update assigns it only while it is -1.
    */
   private int firstActive;
   private int capacity;
   private int[] type;
   private int[] life;
   private int[] age;
   private int[] x;
   private int[] y;
   private int[] angle;
   private int[] alpha;
   private int[] size;
   private int[] velocityX;
   private int[] velocityY;
   private int[] spin;
   private int[] alphaSpeed;
   private int[] sizeSpeed;
   /**
    * Live slot count. spawn, release and removeBursts keep it in step with the non-zero life
    * entries, and clear resets it.
    */
   private int count;
   /**
    * Starts at -1 so the first spawn search begins at slot 0.
    */
   private int lastSlot;
   /**
    * The height at which bouncing types are stopped; it defaults to EffectConstants.groundLevel.
    */
   private int groundY;

   public ParticlePool(int capacity) {
      this.capacity = capacity;
      this.type = new int[capacity];
      this.life = new int[capacity];
      this.age = new int[capacity];
      this.x = new int[capacity];
      this.y = new int[capacity];
      this.angle = new int[capacity];
      this.alpha = new int[capacity];
      this.size = new int[capacity];
      this.velocityX = new int[capacity];
      this.velocityY = new int[capacity];
      this.spin = new int[capacity];
      this.alphaSpeed = new int[capacity];
      this.sizeSpeed = new int[capacity];
      this.count = 0;
      this.lastSlot = -1;
      this.groundY = EffectConstants.groundLevel;
   }

   public static void enable() {
      FixedMath.loadSprites(53, 23);
   }

   /**
    * scale is cut to a quarter before sizing, so at scale 65536 a size of 65536 draws as 16384.
    * Alpha is multiplied by opacity over 65536, so alpha 65536 at opacity 255 draws as 255. The
    * low 16 bits of angle map to degrees, 16384 giving 90. Without a camera, positions are divided
    * by 131072 and added to the origin.
    */
   private void drawWith(Projection camera, int scale, int opacity, int originX, int originY) {
      if(this.count > 0) {
         long opacityFactor = opacity;
         long sizeFactor = scale * 16384L >> 16;

         for(int index = this.firstActive; index < this.capacity; ++index) {
            if(this.life[index] != 0 && this.type[index] >= 0) {
               int drawSize = (int)(this.size[index] * sizeFactor >> 16);
               int drawAlpha = (int)(this.alpha[index] * opacityFactor >> 16);
               int degrees = (this.angle[index] & 0xffff) * 360 >> 16;
               int screenY;
               int screenX;
               if(camera != null) {
                  screenX = camera.projectX(this.x[index], scale);
                  screenY = camera.projectY(this.y[index], scale);
               } else {
                  screenX = (int)(this.x[index] * 32768L >> 32) + originX;
                  screenY = (int)(this.y[index] * 32768L >> 32) + originY;
               }

               FixedMath.drawSprite(this.type[index] + 53, screenX, screenY, false, degrees, drawAlpha, drawSize);
            }
         }
      }

   }

   public static void disable() {
      FixedMath.unloadSprites(53, 23);
   }

   /**
    * Returns true when this was the last live particle, which lets update end its scan early.
    */
   private boolean release(int index) {
      this.life[index] = 0;
      --this.count;
      return this.count == 0;
   }

   public final void setGroundY(int groundY) {
      this.groundY = groundY;
   }

   public final void drawAt(int originX, int originY) {
      this.drawWith(null, 65536, 255, originX, originY);
   }

   public final void drawProjected(Projection camera, int scale, int opacity) {
      this.drawWith(camera, scale, opacity, -1, -1);
   }

   /**
    * The search starts just after lastSlot and wraps to 0, taking the first slot with life 0, so
    * slots are reused round-robin. A full pool returns false and changes nothing. A negative life
    * is never counted down, so such a particle lives until its alpha or size drops to 0.
    */
   public final boolean spawn(int type, int life, int x, int y, int velocityX, int velocityY, int alpha, int alphaSpeed, int size, int sizeSpeed, int angle, int spin) {
      if(this.count < this.capacity) {
         int slot = this.lastSlot + 1;

         for(int tries = 0; tries < this.capacity; ++tries) {
            if(slot >= this.capacity) {
               slot = 0;
            }

            if(this.life[slot] == 0) {
               this.life[slot] = life;
               this.type[slot] = type;
               this.age[slot] = 0;
               this.x[slot] = x;
               this.y[slot] = y;
               this.velocityX[slot] = velocityX;
               this.velocityY[slot] = velocityY;
               this.alpha[slot] = alpha;
               this.size[slot] = size;
               this.angle[slot] = angle;
               this.alphaSpeed[slot] = alphaSpeed;
               this.sizeSpeed[slot] = sizeSpeed;
               this.spin[slot] = spin;
               this.lastSlot = slot;
               ++this.count;
               return true;
            }

            ++slot;
         }
      }

      return false;
   }

   public final void update(int elapsed) {
      if(this.count > 0) {
         for(int index = 0; index < this.capacity; ++index) {
            if(this.life[index] != 0) {
               if(this.life[index] > 0) {
                  this.life[index] = Math.max(0, this.life[index] - elapsed);
               }

               if(this.life[index] == 0) {
                  if(this.release(index)) {
                     return;
                  }
               } else {
                  int kind = this.type[index];
                  this.age[index] += elapsed;
                  if((FLAGS[kind] & 1) != 0) {
                     // Gravity adds 100 per elapsed unit to the vertical speed before positions
                     // move.
                     this.velocityY[index] += elapsed * 100;
                  }

                  this.x[index] += this.velocityX[index] * elapsed;
                  this.y[index] += this.velocityY[index] * elapsed;
                  this.alpha[index] += this.alphaSpeed[index] * elapsed;
                  this.angle[index] += this.spin[index] * elapsed;
                  this.size[index] += this.sizeSpeed[index] * elapsed;
                  // A bounce clamps the particle to the ground and keeps 120/256 of each speed,
                  // flipping the vertical one. A vertical speed of 1000 becomes -468, and a
                  // horizontal 1000 becomes 468.
                  if((FLAGS[kind] & 2) != 0 && this.y[index] > this.groundY) {
                     this.y[index] = this.groundY;
                     this.velocityY[index] = -(int)(this.velocityY[index] * 120L >> 8);
                     this.velocityX[index] = (int)(this.velocityX[index] * 120L >> 8);
                  }

                  // A particle whose alpha or size is 0 or below is freed even if it has life
                  // left.
                  if(this.alpha[index] > 0 && this.size[index] > 0) {
                     if(this.firstActive == -1) {
                        this.firstActive = index;
                     }
                  } else if(this.release(index)) {
                     return;
                  }
               }
            }
         }

      }
   }

   public final void clear() {
      for(int index = 0; index < this.capacity; ++index) {
         this.life[index] = 0;
      }

      this.count = 0;
   }

   /**
    * Frees only types 8 to 10 with positive life; those with negative life stay live.
    */
   public final void removeBursts() {
      for(int index = 0; index < this.capacity; ++index) {
         if(this.life[index] > 0 && this.type[index] >= 8 && this.type[index] < 11) {
            this.life[index] = 0;
            --this.count;
         }
      }

   }
}
