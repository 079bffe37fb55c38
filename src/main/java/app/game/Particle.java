/*
 * Keeps a fixed-capacity pool of particles as parallel arrays indexed by slot, where a life of 0
 * marks a free slot. addParticle claims the next free slot, scanning circularly after the last one
 * used. update advances motion, size, rotation and alpha, and frees slots that expire or fade.
 * draw sends live slots to TextureManager as texture kind + 53, and enable and disable load or
 * unload the 23 textures from 53 that match the flags table.
 */
package app.game;

import app.graphics.texture.TextureManager;

public final class Particle {
  private static final int texBase = 53;
  private static final int maxCapacity = 255;
  // Per-type behaviour: bit 0 applies gravity, bit 1 bounces off the ground.
  private static final int[] flags = { 0, 0, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3 };
  private int capacity;
  private int[] kind;
  private int[] life;
  private int[] age;
  private int[] posX;
  private int[] posY;
  private int[] angle;
  private int[] scale;
  private int[] alpha;
  private int[] velX;
  private int[] velY;
  private int[] spin;
  private int[] scaleSpeed;
  private int[] alphaSpeed;
  /**
   * Number of occupied slots, kept in step with the nonzero life entries by addParticle, release,
   * clear and removeRange.
   */
  private int count;
  private int firstActive;
  private int lastIndex;
  /**
   * Y in 16.16 where bouncing types land; it defaults to scrollLimit.
   */
  private int groundY;

  public Particle(int cap) {
    capacity = cap;
    kind = new int[cap];
    life = new int[cap];
    age = new int[cap];
    posX = new int[cap];
    posY = new int[cap];
    angle = new int[cap];
    scale = new int[cap];
    alpha = new int[cap];
    velX = new int[cap];
    velY = new int[cap];
    spin = new int[cap];
    scaleSpeed = new int[cap];
    alphaSpeed = new int[cap];
    count = 0;
    firstActive = 0;
    lastIndex = -1;
    groundY = GameConstants.scrollLimit;
  }

  public static void enable() {
    TextureManager.loadRange(53, 23);
  }

  public final void setGroundY(int y) {
    groundY = y;
  }

  private void draw(Viewport camera, int extra1, int alphaFactor, int originX, int originY) {
    if (count > 0) {
      for (int i = firstActive; i < capacity; i++) {
        if (life[i] != 0 && kind[i] >= 0) {
          int tIdx = kind[i] + texBase;
          // extra1 / 4 acts as a 16.16 alpha factor; drawAt passes 65536, so alpha is drawn at a
          // quarter.
          int a = (int) ((long) alpha[i] * ((long) extra1 * 16384L >> 16) >> 16);
          // alphaFactor multiplies the scale; drawAt passes 255, giving 255/65536 of the stored
          // scale.
          int s = (int) ((long) scale[i] * (long) alphaFactor >> 16);
          // The low 16 bits of angle map onto 0..359 degrees, so 16384 draws at 90.
          int r = ((angle[i] & 65535) * 360) >> 16;
          int x, y;
          if (camera != null) {
            x = camera.scaledX(posX[i], extra1);
            y = camera.scaledY(posY[i], extra1);
          } else {
            // Without a camera, 16.16 positions become about 0.8 pixels per unit (52428 / 65536),
            // offset by the origin.
            x = (int) ((long) posX[i] * 52428L >> 32) + originX;
            y = (int) ((long) posY[i] * 52428L >> 32) + originY;
          }
          TextureManager.draw(tIdx, x, y, false, r, s, a);
        }
      }
    }
  }

  public static void disable() {
    TextureManager.unloadRange(53, 23);
  }

  public final void drawAt(int originX, int originY) {
    draw(null, 65536, maxCapacity, originX, originY);
  }

  public final void drawWith(Viewport camera, int extra1, int extra2) {
    draw(camera, extra1, extra2, -1, -1);
  }

  public final boolean addParticle(int type, int ttl, int x, int y, int vx, int vy,
      int s, int sSpread, int a, int aSpread, int startAngle, int aSpeed) {
    if (count < capacity) {
      // Starts after the last claimed slot and wraps once, giving up after checking capacity
      // slots.
      int idx = lastIndex + 1;
      for (int i = 0; i < capacity; i++) {
        if (idx >= capacity) idx = 0;
        if (life[idx] == 0) {
          life[idx] = ttl;
          kind[idx] = type;
          age[idx] = 0;
          posX[idx] = x;
          posY[idx] = y;
          velX[idx] = vx;
          velY[idx] = vy;
          scale[idx] = s;
          alpha[idx] = a;
          angle[idx] = startAngle;
          scaleSpeed[idx] = sSpread;
          alphaSpeed[idx] = aSpread;
          spin[idx] = aSpeed;
          lastIndex = idx;
          count++;
          return true;
        }
        idx++;
      }
    }
    return false;
  }

  public final void update(int dt) {
    if (count > 0) {
      for (int i = 0; i < capacity; i++) {
        if (life[i] != 0) {
          // Only positive lives count down; a negative life never expires by time and ends only
          // when scale or alpha reaches zero. Releasing the last live particle returns early.
          if (life[i] > 0 && (life[i] -= dt) <= 0) {
            if (release(i)) return;
          } else {
            int type = kind[i];
            age[i] += dt;
            // Bit 0 adds the same acceleration of 100 per time unit that GameFlow uses.
            if ((flags[type] & 1) != 0) velY[i] += dt * 100;
            posX[i] += velX[i] * dt;
            posY[i] += velY[i] * dt;
            scale[i] += scaleSpeed[i] * dt;
            angle[i] += spin[i] * dt;
            alpha[i] += alphaSpeed[i] * dt;
            if ((flags[type] & 2) != 0 && posY[i] > groundY) {
              posY[i] = groundY;
              // A bounce flips the vertical speed and keeps 120/256 of both components: a velY of
              // 2000 becomes -937.
              velY[i] = -(int) ((long) velY[i] * 120 >> 8);
              velX[i] = (int) ((long) velX[i] * 120 >> 8);
            }
            if (scale[i] <= 0 || alpha[i] <= 0) {
              if (release(i)) return;
            } else if (firstActive == -1) {
              firstActive = i;
            }
          }
        }
      }
    }
  }

  private boolean release(int i) {
    life[i] = 0;
    count--;
    // Reports an empty pool so update can stop scanning.
    return count == 0;
  }

  public final void clear() {
    for (int i = 0; i < capacity; i++) {
      life[i] = 0;
    }
    count = 0;
  }

  public final void removeRange() {
    for (int i = 0; i < capacity; i++) {
      // Removes only live, positive-life particles of types 8 through 10.
      if (life[i] > 0 && kind[i] >= 8 && kind[i] < 11) {
        life[i] = 0;
        count--;
      }
    }
  }
}
