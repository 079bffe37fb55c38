/*
 * Keeps a fixed-size pool of sprite particles in parallel arrays indexed by slot, and a slot whose
 * life is 0 is free. spawn fills the next free slot after the one used last. advance moves every
 * live particle by its per-millisecond velocities and retires it when its life runs out or its
 * size reaches zero. The draw methods render live slots either through a Viewport or at a screen
 * offset, using sprite id plus 53. beginBatch and endBatch call SpriteRenderer.prepare and release
 * for that range around drawing.
 */
package app.effects2;

import app.game.main.engine.graphics.SpriteRenderer;

public final class ParticlePool {
    // Per sprite type: bit 1 adds gravity, bit 2 bounces off the floor
    private static final int[] typeFlags = new int[]{0, 0, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3};
    private int drawStart;
    /** Size of particle pool. */
    private int size;
    private int[] sprites;
    /**
     * Remaining life in milliseconds per slot, where 0 marks the slot as free for spawn.
     */
    private int[] lives;
    private int[] ages;
    private int[] x;
    private int[] y;
    private int[] rotations;
    private int[] heights;
    private int[] widths;
    private int[] xv;
    private int[] yv;
    private int[] rotationSpeeds;
    private int[] heightSpeeds;
    private int[] widthSpeeds;
    /**
     * Number of live slots. spawn refuses new particles once it equals size.
     */
    private int count;
    /**
     * Slot filled most recently. The next free-slot search starts just after it.
     */
    private int lastIndex;
    /**
     * Height at which particle types with flag 2 are stopped. It defaults to GameConfig.maxHeight
     * and can be replaced through setBounds.
     */
    private int floorY;

    public ParticlePool(int size) {
        this.size = size;
        this.sprites = new int[size];
        this.lives = new int[size];
        this.ages = new int[size];
        this.x = new int[size];
        this.y = new int[size];
        this.rotations = new int[size];
        this.heights = new int[size];
        this.widths = new int[size];
        this.xv = new int[size];
        this.yv = new int[size];
        this.rotationSpeeds = new int[size];
        this.heightSpeeds = new int[size];
        this.widthSpeeds = new int[size];
        this.count = 0;
        this.lastIndex = -1;
        this.floorY = GameConfig.maxHeight;
    }

    public static void beginBatch() {
        SpriteRenderer.prepare(53, 23);
    }

    /** Draws particles through the viewport, or at a screen offset when the viewport is null. */
    private void drawParticles(Viewport viewport, int scale, int alpha, int offsetX, int offsetY) {
        if(this.count > 0) {
            long horizontalScale = alpha;
            // Widths are scaled by a quarter of scale (16384/65536), while heights use alpha as
            // their 16.16 factor.
            long verticalScale = scale * 16384L >> 16;

            for(int index = this.drawStart; index < this.size; ++index) {
                if(this.lives[index] != 0 && this.sprites[index] >= 0) {
                    int width = (int)(this.widths[index] * verticalScale >> 16);
                    int height = (int)(this.heights[index] * horizontalScale >> 16);
                    // Only the low 16 bits of rotation count, mapped to degrees, so 16384 becomes
                    // 90.
                    int angle = (this.rotations[index] & 0xffff) * 360 >> 16;
                    int screenX;
                    int screenY;
                    if(viewport != null) {
                        screenX = viewport.projectX(this.x[index], scale);
                        screenY = viewport.projectY(this.y[index], scale);
                    } else {
                        // Multiplying by 65536 and shifting right 32 equals a shift right 16,
                        // turning 16.16 coordinates into whole pixels before the offset is added.
                        screenX = (int)(this.x[index] * 65536L >> 32) + offsetX;
                        screenY = (int)(this.y[index] * 65536L >> 32) + offsetY;
                    }

                    SpriteRenderer.draw(this.sprites[index] + 53, screenX, screenY, false, angle, height, width);
                }
            }

        }
    }

    public static void endBatch() {
        SpriteRenderer.release(53, 23);
    }

    /**
     * Returns true when this removal leaves the pool empty, so advance can stop early.
     */
    private boolean deactivate(int index) {
        this.lives[index] = 0;
        --this.count;
        return this.count == 0;
    }

    public final void setBounds(int bounds) {
        this.floorY = bounds;
    }

    /** Draws particles as a 2D screen overlay at the given position. */
    public final void drawAtScreen(int x, int y) {
        this.drawParticles((Viewport)null, 65536, 255, x, y);
    }

    /** Draws particles using the gameplay viewport. */
    public final void drawAt(Viewport viewport, int scale, int alpha) {
        this.drawParticles(viewport, scale, alpha, -1, -1);
    }

    /**
     * Tries at most size slots in a ring starting at lastIndex + 1 and wrapping to 0. With size 4
     * and lastIndex 3, the search begins at slot 0. Returns false and drops the particle when the
     * pool is full.
     */
    public final boolean spawn(int spriteId, int life, int x, int y, int xv, int yv, int height, int heightSpeed, int width, int widthSpeed, int rotation, int rotationSpeed) {
        if(this.count < this.size) {
            int searchIndex = this.lastIndex + 1;

            for(int attempt = 0; attempt < this.size; ++attempt) {
                if(searchIndex >= this.size) {
                    searchIndex = 0;
                }

                if(this.lives[searchIndex] == 0) {
                    this.lives[searchIndex] = life;
                    this.sprites[searchIndex] = spriteId;
                    this.ages[searchIndex] = 0;
                    this.x[searchIndex] = x;
                    this.y[searchIndex] = y;
                    this.xv[searchIndex] = xv;
                    this.yv[searchIndex] = yv;
                    this.heights[searchIndex] = height;
                    this.widths[searchIndex] = width;
                    this.rotations[searchIndex] = rotation;
                    this.heightSpeeds[searchIndex] = heightSpeed;
                    this.widthSpeeds[searchIndex] = widthSpeed;
                    this.rotationSpeeds[searchIndex] = rotationSpeed;
                    this.lastIndex = searchIndex;
                    ++this.count;
                    return true;
                }

                ++searchIndex;
            }
        }

        return false;
    }

    /** Advances particles by millis milliseconds. */
    public final void advance(int millis) {
        // Motion is per millisecond, so with millis 20 and xv 100, x gains 2000. Types with flag 1
        // first add 100 per millisecond to yv, so each 20 ms step adds 2000 to yv.
        if(this.count > 0) {
            for(int index = 0; index < this.size; ++index) {
                if(this.lives[index] != 0) {
                    // Only positive lives count down. Any life at or below zero after this point
                    // retires the slot.
                    if(this.lives[index] > 0) {
                        this.lives[index] -= millis;
                    }

                    if(this.lives[index] <= 0) {
                        if(this.deactivate(index)) {
                            return;
                        }
                    } else {
                        int type = this.sprites[index];
                        this.ages[index] += millis;
                        if((typeFlags[type] & 1) != 0) {
                            this.yv[index] += millis * 100;
                        }

                        this.x[index] += this.xv[index] * millis;
                        this.y[index] += this.yv[index] * millis;
                        this.heights[index] += this.heightSpeeds[index] * millis;
                        this.rotations[index] += this.rotationSpeeds[index] * millis;
                        this.widths[index] += this.widthSpeeds[index] * millis;
                        // After passing floorY, a type with flag 2 is clamped to it, and its
                        // vertical speed is reversed at 120/256 strength while its horizontal
                        // speed is cut by the same factor. For example, yv 1000 becomes -468.
                        if((typeFlags[type] & 2) != 0 && this.y[index] > this.floorY) {
                            this.y[index] = this.floorY;
                            this.yv[index] = -((int)(this.yv[index] * 120L >> 8));
                            this.xv[index] = (int)(this.xv[index] * 120L >> 8);
                        }

                        // A particle whose height or width reaches zero or below is retired even
                        // if it still has life left.
                        if(this.heights[index] > 0 && this.widths[index] > 0) {
                            if(this.drawStart == -1) {
                                this.drawStart = index;
                            }
                        } else if(this.deactivate(index)) {
                            return;
                        }
                    }
                }
            }

        }
    }

    /** Resets this particle pool. */
    public final void clear() {
        // Only lives and count are reset. spawn overwrites every field of any slot it reuses.
        for(int index = 0; index < this.size; ++index) {
            this.lives[index] = 0;
        }

        this.count = 0;
    }

    /** Removes live particles with sprite ids 8 to 10. */
    public final void removeTrails() {
        // count drops once per cleared slot, so it keeps matching the number of live slots.
        for(int index = 0; index < this.size; ++index) {
            if(this.lives[index] > 0 && this.sprites[index] >= 8 && this.sprites[index] < 11) {
                this.lives[index] = 0;
                --this.count;
            }
        }

    }
}
