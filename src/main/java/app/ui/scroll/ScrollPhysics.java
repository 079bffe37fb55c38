/*
 * Simulates one-axis kinetic scrolling in 16.16 fixed point, where position is the target the
 * physics moves and offset is the displayed value that eases toward it on each update. A drag
 * (startDrag, then dragTo) sets position directly, with rubber-band resistance past the edges;
 * release turns the remaining gap into velocity, and update then applies snapping, edge springs
 * and friction before moving offset. Release, the drag methods and update do nothing while the
 * bound is zero, because flags is only ever 1.
 */
package app.ui.scroll;

public final class ScrollPhysics {
    private int offset;
    private int position;
    private int velocity;
    private int frames;
    private int dragStart;
    private int dragStartOffset;
    /**
     * Maximum scroll extent in 16.16; the minimum is always 0.
     */
    private int bound;
    private int flags;
    private int snapSize;
    /**
     * True from startDrag until release; while it is set, update skips snapping and physics and
     * only moves offset toward position.
     */
    private boolean snapPending;

    public ScrollPhysics(int initialBound) {
        this.offset = 0;
        this.frames = 0;
        this.bound = initialBound << 16;
        this.flags = 1;
        this.snapSize = 0;
        this.snapPending = false;
    }

    private boolean hasNoBounds() {
        return this.bound == 0;
    }
    
    private void clampPosition(int v) {
        if (v < 0) {
            this.position = 0;
        } else if (v > this.bound) {
            this.position = this.bound;
        } else {
            this.position = v;
        }
    }

    public final void release() {
        if ((this.flags & 1) == 0 || !hasNoBounds()) {
            // Velocity is about 1.8 percent of the remaining gap: a 10 px gap (655360) gives
            // 74*655360>>12 = 11840 units per dt.
            this.velocity = (int) ((long)74 * (long)(this.position - this.offset) >> 12);
            this.snapPending = false;
        }
    }

    public final void setBounds(int v) {
        // Negative extents become 0, which disables scrolling through hasNoBounds.
        if (v < 0) {
            v = 0;
        }
        this.frames = 0;
        this.bound = v << 16;
    }

    public final int getOffset() {
        return this.offset >> 16;
    }

    public final void setSnapSize(int v) {
        this.snapSize = v;
    }

    public final void reset() {
        // Only the constructor can leave bound negative, since it does not clamp initialBound.
        if (this.bound < 0) {
            this.offset = this.bound;
        } else {
            this.offset = 0;
        }
        this.position = this.offset;
        this.velocity = 0;
    }

    public final void startDrag(int v) {
        if ((this.flags & 1) == 0 || !hasNoBounds()) {
            this.dragStart = v << 16;
            this.dragStartOffset = this.offset;
            // Starting position at the displayed offset drops any gap that was still being closed.
            this.position = this.offset;
            this.snapPending = true;
        }
    }

    public final void dragTo(int v) {
        if ((this.flags & 1) == 0 || !hasNoBounds()) {
            // Moving the pointer forward by d scrolls back by d, measured from the offset when the
            // drag began.
            int target = this.dragStartOffset - ((v << 16) - this.dragStart);
            if (target < 0) {
                // Overscroll is halved for a rubber-band feel: a raw target of -20 px becomes -10
                // px.
                target = 0 - (0 - target >> 1);
            }
            if (target > this.bound) {
                target = this.bound + (target - this.bound >> 1);
            }
            this.position = target;
        }
    }

    public final void update(int dt) {
        if ((this.flags & 1) == 0 || !hasNoBounds()) {
            if (!this.snapPending) {
                // While not dragging, snapping rewrites position on every update, picking a
                // multiple of snapSize pixels by direction: with snapSize 100 and position 130 px,
                // positive velocity gives 200, negative gives 100, and zero gives 100.
                if (this.snapSize > 0) {
                    if (this.velocity > 0) {
                        // При velocity>0 snap к следующему, добавляем 3/4 размера
                        int idx = (position >> 16) + (snapSize * 3 >> 2);  // (position + size*3/4) / size
                        int snapped = (idx / snapSize) * snapSize;          // floor(.)*size
                        clampPosition(snapped << 16);
                    } else if (this.velocity < 0) {
                        // При velocity<0 snap к предыдущему, добавляем 1/4 размера
                        int idx = (position >> 16) + (snapSize * 1 >> 2);   // (position + size*1/4) / size
                        int snapped = (idx / snapSize) * snapSize;          // floor(.)*size
                        clampPosition(snapped << 16);
                    } else {
                        // Snap к ближайшему, добавляем 1/2 размера
                        int idx = (position >> 16) + (snapSize >> 1);       // (position + size/2) / size
                        int snapped = (idx / snapSize) * snapSize;          // floor(.)*size
                        clampPosition(snapped << 16);
                    }
                }

                int delta = this.velocity * dt;

                // Past the start edge, a move that would cross back in stops exactly at 0;
                // otherwise a spring adds 18*overshoot*dt>>20 to pull back.
                if (this.position < 0) {
                    if (this.position + delta >= 0) {
                        this.velocity = 0;
                        delta = 0 - this.position;
                    } else {
                        this.velocity += (int) ((long)(0 - this.position) * (long)18 * (long)dt >> 20);
                    }
                }

                if (this.position > this.bound) {
                    if (this.position + delta <= this.bound) {
                        this.velocity = 0;
                        delta = this.bound - this.position;
                    } else {
                        this.velocity -= (int) ((long)(this.position - this.bound) * (long)18 * (long)dt >> 20);
                    }
                }

                this.position += delta;

                // Friction removes friction/4096 of velocity per dt unit, raised fivefold when
                // moving further out of bounds.
                int friction = 10;
                if (this.position < 0 && this.velocity < 0) {
                    friction = 50;
                }
                if (this.position > this.bound && this.velocity > 0) {
                    friction = 50;
                }

                this.velocity -= (int) ((long)this.velocity * (long)friction * (long)dt >> 12);

                // Within bounds, speeds under 256 (1/256 px per dt) are zeroed so motion ends.
                if (this.position >= 0 && this.position <= this.bound && Math.abs(this.velocity) < 256) {
                    this.velocity = 0;
                }
            }

            int delta = this.position - this.offset;
            if (delta != 0) {
                // Slower follow while snapping and not dragging
                int frictionMultiplier = 74;
                if (this.snapSize > 0 && !this.snapPending) {
                    frictionMultiplier = 20;
                }

                // At dt 16 the display covers 74*16/4096 of the gap, about 29 percent, or about 8
                // percent with multiplier 20.
                int frameDelta = (int) ((long)delta * (long)frictionMultiplier * (long)dt >> 12);

                // A large dt would overshoot, so in that case the display jumps straight to
                // position.
                if (Math.abs(frameDelta) <= Math.abs(delta)) {
                    delta = frameDelta;
                }

                this.offset += delta;
            }
        }
    }
}
