/*
 * Stores up to capacity short-lived sprite effects in parallel int arrays, one slot per effect,
 * where a lifetime of 0 marks a free slot. spawn fills the next free slot after lastSlot, update
 * advances motion, size and lifetime and frees slots, and draw sends live slots to Canvas either
 * projected through a Projector or at a fixed screen anchor. count tracks live slots so update and
 * draw can return early when nothing is active.
 */
package app.effects;

import app.render.Canvas;

public final class SpriteSystem {
    private static final int FL_GRAVITY   = 1;  // applies gravity
    private static final int FL_FLOOR_BOUNCE = 2;  // bounces off floor plane

    // flags per effect kind: 0=no physics, 3=gravity + floor bounce
    private static final int[] EFFECT_FLAGS = {
         0,  0,  3,  3,  3,  3,  3,  0,
         0,  0,  0,  0,  0,  0,  0,  0,
         0,  0,  0,  0,  0,  0,  3
    };

    private int[] kind;
    private int[] lifetime;
    // particle data columns
    private int[] age;
    /**
     * posX/posY are advanced by accelX/accelY, velX/velY are the drawn sizes changed by
     * dragX/dragY, and angle is turned by spinRate.
     */
    private int[] posX;
    private int[] posY;
    private int[] angle;
    private int[] velX;
    private int[] velY;
    private int[] accelX;
    private int[] accelY;
    private int[] spinRate;
    private int[] dragX;
    private int[] dragY;

    private int capacity;
    /**
     * Number of live slots; free and clear keep it in step with lifetime.
     */
    private int count;
    /**
     * Last filled slot; spawn starts searching just after it.
     */
    private int lastSlot;
    /**
     * Floor height for bouncing kinds; larger y is lower.
     */
    private int ceiling;
    private int searchStart;

    public SpriteSystem(final int capacity) {
        this.capacity = capacity;
        kind = new int[capacity];
        lifetime = new int[capacity];
        age = new int[capacity];
        posX = new int[capacity];
        posY = new int[capacity];
        angle = new int[capacity];
        velX = new int[capacity];
        velY = new int[capacity];
        accelX = new int[capacity];
        accelY = new int[capacity];
        spinRate = new int[capacity];
        dragX = new int[capacity];
        dragY = new int[capacity];
        count = 0;
        lastSlot = -1;
        ceiling = GameConfig.groundLevel; // ground plane
    }

    /**
     * Batch ids match the 0x35 base added to each kind in draw.
     */
    public static void begin() { Canvas.beginBatch(0x35, 0x17); }

    public static void end() { Canvas.endBatch(0x35, 0x17); }

    public final void setCeiling(final int y) { ceiling = y; }

    // ---- RENDERING ----
    public final void drawAt(final int x, final int y) {
        // No camera: positions become screen offsets from (x, y) at full depth and size 0xFF.
        this.draw(null, 0x10000, 0xFF, (int)x, (int)y);
    }

    public final void drawProjected(final Projector cam, final int depth, final int size) {
        draw(cam, depth, size, -1, -1);
    }

    private void draw(final Projector cam, final int depth, final int size, final int bx, final int by) {
        if (count <= 0) return;
        long szF    = size;
        // Depth enters the Y size at a quarter strength, while the X size uses size.
        long depthF = ((long)depth * 16384L) >> 16;

        for (int j = searchStart; j < capacity; j++) {
            if (lifetime[j] != 0 && kind[j] >= 0) {
                int szX   = (int)(velX[j] * szF >> 16);
                int szY    = (int)(velY[j] * depthF >> 16);
                // Low 16 bits of angle are a full turn; for example 0x4000 becomes 90.
                int angleDeg = (angle[j] & 0xFFFF) * 360 >> 16;

                int sx, sy;
                if (cam != null) {
                    sx = cam.projectX(posX[j], depth);
                    sy = cam.projectY(posY[j], depth);
                } else {
                    // Same 0.8 zoom and >> 32 scale as Projector, with the anchor in place of the
                    // vanishing point.
                    sx = (int)((long)posX[j] * 52428L >> 32) + bx;
                    sy = (int)((long)posY[j] * 52428L >> 32) + by;
                }
                                
                Canvas.drawSprite(kind[j] + 0x35, sx, sy, false, angleDeg, szX, szY);
            }
        }
        return;
    }

    // ---- PHYSICS UPDATE ----
    public final void update(final int dt) {
        if (count <= 0) return;

        for (int i = 0; i < capacity; i++) {
            if (lifetime[i] == 0) continue;

            // Only positive lifetimes count down; a negative lifetime is freed on its first
            // update.
            if (lifetime[i] > 0) {
                lifetime[i] -= dt;
            }
            if (lifetime[i] <= 0) {
                // Returns at once when the freed slot was the last live one.
                if (free(i)) return;
                continue;
            }

            int k = kind[i];
            age[i] += dt;

            if ((EFFECT_FLAGS[k] & FL_GRAVITY) != 0) {
                // Apply gravity
                accelY[i] += dt * 100;
            }

            // Integrate
            posX[i]  += accelX[i] * dt;
            posY[i]  += accelY[i] * dt;
            velX[i] += dragX[i] * dt;
            angle[i]   += spinRate[i] * dt;
            velY[i] += dragY[i] * dt;

            // Floor bounce
            if ((EFFECT_FLAGS[k] & FL_FLOOR_BOUNCE) != 0 && posY[i] > ceiling) {
                // Bounce keeps 120/256 of speed, reversed vertically; for example accelY 4000
                // becomes -1875 and accelX 4000 becomes 1875.
                posY[i] = ceiling;
                // bounce damping 120/256
                accelY[i] = -(int)((long)accelY[i] * 120L >> 8);
                // friction on X
                accelX[i] = (int)((long)accelX[i] * 120L >> 8);
            }

            // Shrunk to nothing
            if (velX[i] <= 0 || velY[i] <= 0) {
                // An effect whose drawn size reaches 0 in either axis is freed before its lifetime
                // runs out.
                if (free(i)) return;
                continue;
            }

            if (searchStart == -1) {
                searchStart = i;
            }
        }
    }

    public final boolean spawn(final int effectKind, final int ttl,
                        final int px, final int py,
                        final int ax, final int ay,
                        final int vx, final int dx2,
                        final int vyIn, final int dy2,
                        final int ang, final int spin) {
        if (count >= capacity) return false;
        // Round-robin search from just after the last filled slot, wrapping once around; returns
        // false when full.
        int slot = lastSlot + 1;
        for (int attempt = 0; attempt < capacity; attempt++) {
            if (slot >= capacity) slot = 0;
            if (lifetime[slot] == 0) {
                lifetime[slot] = ttl;
                kind[slot]     = effectKind;
                age[slot]  = 0;
                posX[slot]  = px;
                posY[slot]  = py;
                accelX[slot] = ax;
                accelY[slot] = ay;
                velX[slot] = vx;
                velY[slot] = vyIn;
                angle[slot]   = ang;
                dragX[slot] = dx2;
                dragY[slot] = dy2;
                spinRate[slot] = spin;
                lastSlot = slot;
                count++;
                return true;
            }
            slot++;
        }
        return false;
    }

    /**
     * Remove the effect in slot.
     *
     * @param slot Slot id.
     *
     * @return Whether no effects remain.
     */
    private boolean free(int slot) {
        // Returns whether this was the last live effect.
        lifetime[slot] = 0;
        count--;
        return count == 0;
    }

    public final void clear() {
        for (int i = 0; i < capacity; i++) {
            lifetime[i] = 0;
        }
        count = 0;
    }

    public final void removeEffects() {
        for (int i = 0; i < capacity; i++) {
            // Only live effects of kinds 8 to 10 are removed; count drops by one for each.
            if (lifetime[i] > 0 && kind[i] >= 8 && kind[i] < 0xB) {
                lifetime[i] = 0;
                count--;
            }
        }
    }
}
