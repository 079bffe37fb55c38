/*
 * Models a one-axis scroll in 16.16 fixed point. pos is the target position and offset is the
 * shown position, which eases toward it. Dragging sets pos directly, with rubber-band overshoot
 * past 0..maxOffset. release turns the remaining gap into velocity. step then snaps, springs back,
 * applies friction and eases offset, and should be called every frame. Every method guarded by the
 * mode test does nothing while bit 0 of mode is set and maxOffset is 0, which is the case after
 * construction with 0.
 */
package app.sound3;

public final class ScrollPhysics {
    private int pos;
    private int offset;
    private int velocity;
    private int frames;
    private int maxOffset;
    private int dragStart;
    private int dragPos;
    private boolean dragging;
    private int mode;
    private int snapSize;

    public ScrollPhysics(int maxOffset) {
        this.offset = 0;
        this.frames = 0;
        // Stored as 16.16 fixed point, like pos and offset.
        this.maxOffset = maxOffset << 16;
        this.mode = 1;
        this.snapSize = 0;
        this.dragging = false;
    }

    private boolean isUnbounded() {
        return maxOffset == 0;
    }

    private void clampPos(int v) {
        if (v < 0) {
            pos = 0;
        } else if (v > maxOffset) {
            pos = maxOffset;
        } else {
            pos = v;
        }
    }

    public final void release() {
        if ((mode & 1) == 0 || !isUnbounded()) {
            // The throw velocity is about 1.8% of the gap still being eased. A 10-pixel gap
            // (655360) gives 655360 * 74 >> 12 = 11840.
            velocity = (int)((long)(pos - offset) * 74 >> 12);
            dragging = false;
        }
    }

    /**
     * Only replaces the scroll range, in pixels, clamping negative values to 0; pos and offset are
     * left as they are.
     */
    public final void startAt(int v) {
        frames = 0;
        if (v < 0) {
            v = 0;
        }
        maxOffset = v << 16;
    }

    public final int getOffset() {
        return offset >> 16;
    }

    public final void setSnapSize(int size) {
        snapSize = size;
    }

    public final void resetPos() {
        if (maxOffset < 0) {
            offset = maxOffset;
        } else {
            offset = 0;
        }
        pos = offset;
        velocity = 0;
    }

    public final void startDrag(int sy) {
        if ((mode & 1) == 0 || !isUnbounded()) {
            dragStart = sy << 16;
            dragPos = offset;
            pos = offset;
            dragging = true;
        }
    }

    public final void dragTo(int endY) {
        if ((mode & 1) == 0 || !isUnbounded()) {
            endY <<= 16;
            int newPos = dragPos - (endY - dragStart);

            if (newPos < 0) {
                // Overshoot past either end is halved, so dragging 40 pixels above 0 puts pos at
                // -20.
                newPos = 0 - (0 - newPos >> 1);
            }
            if (newPos > maxOffset) {
                newPos = maxOffset + (newPos - maxOffset >> 1);
            }

            pos = newPos;
        }
    }

    public final void step(int dt) {
        if ((mode & 1) == 0 || !isUnbounded()) {
            if (!dragging) {
                // Snap to grid when using discrete scroll steps
                if (snapSize > 0) {
                    if (velocity > 0) {
                        // Snapping depends on direction. With snapSize 40 and pos 15, a forward
                        // throw rounds up to 40, while a backward throw (+10) rounds down to 0.
                        clampPos(((pos >> 16) + (snapSize * 3 >> 2)) / snapSize * snapSize << 16);
                    } else if (velocity < 0) {
                        clampPos(((pos >> 16) + (snapSize * 1 >> 2)) / snapSize * snapSize << 16);
                    } else {
                        clampPos(((pos >> 16) + (snapSize >> 1)) / snapSize * snapSize << 16);
                    }
                }

                // Apply velocity
                int nextPos = pos + velocity * dt;

                // Limit position
                if (pos < 0) {
                    if (nextPos >= 0) {
                        nextPos = 0;
                        velocity = 0;
                    } else {
                        // Below 0, the velocity gains a pull proportional to the overshoot. Once
                        // the next step would cross 0, the position stops exactly at 0.
                        velocity += (int)((long)(0 - pos) * 18 * dt >> 20);
                    }
                }
                if (pos > maxOffset) {
                    if (nextPos <= maxOffset) {
                        nextPos = maxOffset;
                        velocity = 0;
                    } else {
                        velocity -= (int)((long)(pos - maxOffset) * 18 * dt >> 20);
                    }
                }

                // Apply friction, stronger when moving out of bounds
                pos = nextPos;
                // Friction is 50 while moving further out of bounds and 10 otherwise; each step
                // removes velocity * friction * dt / 4096.
                int friction = (pos < 0 && velocity < 0) || (pos > maxOffset && velocity > 0) ? 50 : 10;
                velocity -= (int)((long)velocity * friction * dt >> 12);

                // Stop when slow inside the bounds
                if (pos >= 0 && pos <= maxOffset && Math.abs(velocity) < 256) {
                    velocity = 0;
                }
            }

            // Interpolate towards target position
            int diff = pos - offset;
            if (diff != 0) {
                int shift = 74;
                if (snapSize > 0 && !dragging) {
                    shift = 20;
                }
                // Each step moves offset by the shift-scaled fraction of the gap. The move is
                // capped at the gap so it cannot pass pos, and a snapping scroll that is not being
                // dragged uses the slower factor 20.
                int amount = (int)((long)diff * shift * dt >> 12);
                offset = offset + (Math.abs(amount) > Math.abs(diff) ? diff : amount);
            }
        }
    }
}
