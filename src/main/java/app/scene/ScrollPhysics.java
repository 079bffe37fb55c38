package app.scene;

/**
 * A class which implements kinetic view panning.
 */
public final class ScrollPhysics {

    /** The position range. */
    private int maxPosition;

    /** The range value flags. */
    private int flags;

    /** The current position. */
    private int position = 0;

    /** Cleared whenever the range changes. */
    private int pendingFrames = 0;

    /** The drag start position. */
    private int dragStart;

    /** The position at drag start. */
    private int dragOrigin;

    /** The current velocity. */
    private int velocity;

    /** The target z-position. */
    private int target;

    /** The snap factor. */
    private int snapSize;

    /** The drag state. */
    private boolean dragging;

    /**
     * Constructs a new physics simulator.
     * 
     * @param range the pixel range.
     */
    public ScrollPhysics(int range) {
        // Positions, range and target are 16.16 fixed point. getPosition returns whole pixels.
        maxPosition = range << 16;
        // Bit 0 set means a zero range disables dragging and stepping.
        flags = 1;
        snapSize = 0;
        dragging = false;
    }

    /**
     * Gets the current range mode.
     * 
     * @return {@code true} if the range is empty, {@code false} otherwise.
     */
    private boolean isUnbounded() {
        return (maxPosition == 0);
    }

    /**
     * Clamps the specified ordinate.
     * 
     * @param value the value to clamp.
     */
    private void clampPosition(int value) {
        if (value < 0) {
            target = 0;
            return;
        }
        if (value > maxPosition) {
            target = maxPosition;
            return;
        }
        target = value;
    }

    /**
     * Updates the current velocity.
     */
    public final void computeVelocity() {
        // The check skips only when bit 0 is set and the range is zero.
        if (((flags & 1) == 0 || !isUnbounded())) {
            // The release velocity is 74/4096 of the remaining distance to target.
            velocity = (int) (((74) * (long)(target - position)) >> 12);
            this.dragging = false;
        }
    }

    /**
     * Sets the range value.
     * 
     * @param value the new value.
     */
    public final void setRange(int value) {
        // A negative range is clamped to 0. Only the constructor can make maxPosition negative,
        // which reset handles.
        int newValue = value < 0 ? 0 : value;
        pendingFrames = 0;
        maxPosition = (newValue << 16);
    }

    /**
     * Gets the ordinate value.
     * 
     * @return the ordinate value.
     */
    public final int getPosition() {
        return position >> 16;
    }

    /**
     * Sets the snap increment.
     * 
     * @param incr the snap increment.
     */
    public final void setSnapSize(int incr) {
        this.snapSize = incr;
    }

    /**
     * Resets the physics engine state.
     */
    public final void reset() {

        // If the range is negative, move to its end.
        if (maxPosition < 0) {
            position = maxPosition;
        }
        // Otherwise, move to the beginning of the line.
        else {
            position = 0;
        }
        target = position;
        velocity = 0;
    }

    /**
     * Initializes the ordinate in order to drag the display.
     * 
     * @param py the display ordinate.
     */
    public final void startDrag(int py) {

        // If flagged and the range is empty, ignore.
        if (((flags & 1) == 0 || !isUnbounded())) {
            dragStart = (py << 16);
            dragOrigin = position;
            target = position;
            dragging = true;
        }
    }

    /**
     * Updates the ordinate while dragged by the user.
     * 
     * @param py the display ordinate.
     */
    public final void drag(int py) {

        // If flagged and the range is empty, ignore.
        if (((flags & 1) == 0 || !isUnbounded())) {
            int localPosition = dragOrigin - (((py << 16) - dragStart));
            if (localPosition < 0) {
                // Overscroll past either end is halved, giving a rubber-band feel. Dragging 20
                // pixels past 0 gives -10.
                localPosition = 0 - ((0 - localPosition) >> 1);
            }
            if (localPosition > maxPosition) {
                localPosition = maxPosition + ((localPosition - maxPosition) >> 1);
            }
            target = localPosition;
        }
    }

    /**
     * Updates physics for the specified virtual frame.
     * 
     * @param dt the virtual frame length.
     */
    public final void step(int dt) {

        // If flagged and the range is empty, ignore.
        if (((flags & 1) == 0 || !isUnbounded())) {

            // If view is not being dragged, compute the next
            // z-position.
            if (!dragging) {

                // Adjust the current position if snap is enabled.
                if (snapSize > 0) {

                    if (velocity > 0) {
                        // The rounding is biased by direction. With snap 100 and target 130 it
                        // gives 200 when moving forward, 100 when moving back, and 100 when at
                        // rest.
                        clampPosition(snapSize * (((((target >> 16) + ((snapSize * 3) >> 2)) / snapSize)))<<16);
                    }
                    else if (velocity < 0) {
                        clampPosition(snapSize * (((((target >> 16) + ((snapSize * 1) >> 2)) / snapSize)))<<16);
                    }
                    else {
                        clampPosition(snapSize * (((((target >> 16) + (snapSize >> 1)) / snapSize)))<<16);
                    }
                }

                // Compute the position increment.
                int incr = velocity * dt;

                // If the z-position is less than the min z-position...
                if (target < 0) {

                    // Stop scrolling.
                    if ((target + incr) >= 0) {
                        // The step lands exactly on the bound instead of crossing it.
                        velocity = 0;
                        incr = 0 - target;
                    }
                    else {
                        // The spring pull back inside grows with the overshoot distance.
                        velocity += ((18L * dt * (0 - target)) >> 20);
                    }
                }

                // If the z-position is greater than the
                // max z-position...
                if (target > maxPosition) {

                    // Stop scrolling.
                    if ((target + incr) <= maxPosition) {
                        velocity = 0;
                        incr = maxPosition - target;
                    }
                    else {
                        velocity -= ((18L * dt * (target - maxPosition)) >> 20);
                    }
                }

                // Compute the next z-position.
                target += incr;

                // Reduce velocity.
                int ar = 10;
                if ((target < 0 && velocity < 0) ||
                    (target > maxPosition && velocity > 0)) {
                    // Friction is five times stronger while moving further out of bounds.
                    ar = 50;
                }
                velocity -= ((ar * (long)(velocity) * dt) >> 12);

                // If the target z-position is within valid
                // bounds...
                if (target >= 0 && target <= maxPosition) {

                    // Stop scrolling.
                    if (Math.abs(velocity) < 256) {
                        // Inside bounds, speeds below 256 (1/256 pixel per unit) stop the scroll.
                        velocity = 0;
                    }
                }
            }

            // Compute the z-displacement.
            int dz = (target - position);

            // If the target is different than the current position...
            if (dz != 0) {

                // Compute the position increment.
                int incr = (int) (((snapSize > 0 && !dragging ? 20 : 74) * (long)(dz) * dt) >> 12);
                // The position never overshoots target. Easing is slower while snapping is active.
                position += (Math.abs(incr) <= Math.abs(dz) ? incr : dz);
            }
        }
    }
}
