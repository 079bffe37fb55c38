/*
 * Models one scroll axis in 16.16 fixed point: value is the target that dragging or momentum
 * moves, and position eases toward it on each update. Dragging beyond 0 or max gives only half the
 * movement; after release, velocity drives a damped glide that springs back into range and can
 * settle on multiples of snap. The expected order is startDrag, drag while moving, computeVelocity
 * on release, then update every frame; getPosition returns whole units.
 */
package app.sound;

public final class ScrollSpring
{
  private int position;
  private int velocity;
  private int dragStart;
  private int value;
  private int elapsed;
  private int max;
  private boolean dragging;
  private int snap;
  /**
   * When bit 0 is set and the range is zero, every input and motion method does nothing; the
   * no-argument constructor leaves flags at 0, so this check always passes.
   */
  private int flags;
  private int anchor;

  private boolean hasNoRange()
  { return this.max == 0; }

  private void clampPosition(int target) {
    if (target < 0)
      this.value = 0;
    else if (target > this.max)
      this.value = this.max;
    else
      this.value = target;
  }

  public ScrollSpring(int range)
  {
    this.value = (this.position = 0);
    this.elapsed = 0;

    this.max = (range << 16);

    this.velocity = 0;
    this.snap = 0;
    this.flags = 1;
    this.dragging = false;
  }

  public ScrollSpring()
  {
    this.velocity = 0;
  }

  public final void computeVelocity()
  {
    if (((this.flags & 0x1) == 0) || (!hasNoRange())) {
      // Release velocity per millisecond is 74/4096 of the gap between target and eased position.
      this.velocity = ((int)((long)(this.value - this.position) * 74L >> 12));
      this.dragging = false;
    }
  }

  public final void setRange(int range)
  {
    if (range < 0)
      range = 0;
    this.elapsed = 0;

    this.max = (range << 16);
  }

  public final int getPosition() { return this.position >> 16; }

  public final void setSnap(int snap)
  {
    this.snap = snap;
  }

  public final void reset()
  {
    if (this.max < 0)
      this.value = (this.position = this.max);
    else
      this.value = (this.position = 0);
    this.velocity = 0;
  }

  public final void startDrag(int pos)
  {
    if (((this.flags & 0x1) == 0) || (!hasNoRange())) {
      this.dragStart = (pos << 16);
      this.anchor = (this.value = this.position);
      this.dragging = true;
    }
  }

  public final void drag(int pos)
  {
    if (((this.flags & 0x1) == 0) || (!hasNoRange())) {
      // For example, anchor 10 units, drag started at 100 and now at 130 gives 10 - 30 = -20,
      // which is halved to -10.
      int target = pos << 16;
      target -= this.dragStart;
      target = this.anchor - target;

      // halve the overshoot past either end
      if (target < 0)
        target = 0 - (0 - target >> 1);
      if (target > this.max) {
        target = (target - this.max >> 1) + this.max;
      }
      this.value = target;
    }
  }

  public final void update(int deltaMs)
  {
    if (((this.flags & 0x1) == 0) || (!hasNoRange())) {
      if (!this.dragging) {
        // Snap rounding follows direction: with snap 100 and value 30, moving forward gives (30 +
        // 75) / 100 = 1, so 100; moving back gives (30 + 25) / 100 = 0; at rest gives (30 + 50) /
        // 100 = 0.
        if (this.snap > 0)
          if (this.velocity > 0)
            clampPosition(this.snap * (((this.value >> 16) + (this.snap * 3 >> 2)) / this.snap) << 16);
          else if (this.velocity < 0)
            clampPosition(this.snap * (((this.value >> 16) + (this.snap * 1 >> 2)) / this.snap) << 16);
          else {
            clampPosition(this.snap * (((this.value >> 16) + (this.snap >> 1)) / this.snap) << 16);
          }
        int step = this.velocity * deltaMs;

        // Outside the range a spring adds velocity in proportion to the overshoot; if this step
        // would cross back in, it stops exactly at the edge with velocity zero.
        if (this.value < 0)
          if (this.value + step >= 0) {
            this.velocity = 0;
            step = 0 - this.value;
          } else {
            this.velocity += (int)((0 - this.value) * 18L * deltaMs >> 20);
          }
        if (this.value > this.max)
          if (this.value + step <= this.max) {
            this.velocity = 0;
            step = this.max - this.value;
          } else {
            this.velocity -= (int)((this.value - this.max) * 18L * deltaMs >> 20);
          }
        this.value += step;

        // Friction is 10/4096 per millisecond, and 50/4096 while still moving further out of
        // range.
        int damping = 10;
        if (((this.value < 0) && (this.velocity < 0)) || ((this.value > this.max) && (this.velocity > 0)))
        {
          damping = 50;
        }

        this.velocity -= (int)((long)this.velocity * damping * deltaMs >> 12);

        // Inside the range, speeds below 256, or 1/256 unit per millisecond, are zeroed so glides
        // come to an end.
        if ((this.value >= 0) && (this.value <= this.max) && (Math.abs(this.velocity) < 256)) {
          this.velocity = 0;
        }
      }

      int ease = this.value - this.position;
      if (ease != 0) {
        int stiffness = ((this.snap > 0) && (!this.dragging)) ? 20 : 74;

        ease = (int)((long)ease * stiffness * deltaMs >> 12);

        // Limits the step so position never passes value.
        ease = Math.abs(ease) > Math.abs(this.value - this.position) ? this.value - this.position : ease;

        this.position += ease;
      }
    }
  }
}
