/*
 * Models a scrolling list with a target (position) and a displayed value (offset) that eases
 * toward it on each step. startDrag and dragTo move position, with rubber-banding past the ends.
 * settle turns the remaining gap into a release velocity. step applies page snapping, momentum,
 * spring-back and friction, then moves offset. getOffset returns the integer part of offset.
 */
package app.social.flow;

// Positions are kept in 16.16 fixed point
public final class Scroller {
	private int position;
	private int velocity;
	private int dragStartPosition;
	private int dragStartOffset;
	private int offset = 0;
	private int elapsed = 0;
	private int maxOffset;
	/**
	 * Only the constructor sets flags (to 1), so every `(flags & 1) == 0 || !isUnbounded()` guard
	 * reduces to maxOffset != 0, and a scroller with zero range ignores every call.
	 */
	private int flags;
	private int pageSize;
	private boolean dragging;
	public Scroller(int size) {
		maxOffset = size << 16;
		flags = 1;
		pageSize = 0;
		dragging = false;
	}
	private boolean isUnbounded() {
		return maxOffset == 0;
	}
	private void clampPosition(int value) {
		if (value < 0)
			position = 0;
		else if (value > maxOffset)
			position = maxOffset;
		else
			position = value;
	}
	public final void settle() {
		if ((flags & 1) == 0 || !isUnbounded()) {
			// The velocity is 74/4096 of the gap; a 10-pixel gap (655360) gives 655360 × 74 >> 12
			// = 11840.
			velocity = (int) ((long) (position - offset) * 74 >> 12);
			dragging = false;
		}
	}
	public final void setBounds(int bound) {
		int clamped = bound < 0 ? 0 : bound;
		elapsed = 0;
		// A negative bound is clamped to 0, which makes the scroller inert.
		maxOffset = clamped << 16;
	}
	public final int getOffset() {
		return offset >> 16;
	}
	public final void setPageSize(int size) {
		pageSize = size;
	}
	public final void reset() {
		if (maxOffset < 0)
			offset = maxOffset;
		else
			offset = 0;
		position = offset;
		velocity = 0;
	}
	public final void startDrag(int pos) {
		if ((flags & 1) == 0 || !isUnbounded()) {
			dragStartPosition = pos << 16;
			dragStartOffset = offset;
			position = offset;
			dragging = true;
		}
	}
	public final void dragTo(int pos) {
		if ((flags & 1) == 0 || !isUnbounded()) {
			// Moving the pointer forward lowers the target, so the content follows the pointer.
			int target = dragStartOffset - ((pos << 16) - dragStartPosition);
			// Dragging past either end moves at half speed
			if (target < 0)
				target = 0 - (0 - target >> 1);
			if (target > maxOffset) {
				int max = maxOffset;
				target = (target - maxOffset >> 1) + max;
			}
			position = target;
		}
	}
	public final void step(int dt) {
		if ((flags & 1) == 0 || !isUnbounded()) {
			if (!dragging) {
				// Snap to the nearest page in the direction of motion
				if (pageSize > 0) {
					// The rounding bias follows the direction of motion; with pageSize 100 and
					// position 30, a positive velocity snaps to 100, a negative one snaps to 0,
					// and a still list rounds (30 + 50) / 100 down to 0.
					if (velocity > 0)
						clampPosition(pageSize
								* (((position >> 16) + (pageSize * 3 >> 2)) / pageSize) << 16);
					else if (velocity < 0)
						clampPosition(pageSize
								* (((position >> 16) + (pageSize * 1 >> 2)) / pageSize) << 16);
					else
						clampPosition(pageSize
								* (((position >> 16) + (pageSize >> 1)) / pageSize) << 16);
				}
				int delta = velocity * dt;
				// Past an end, a spring force proportional to the overshoot pulls the velocity
				// back; if this step would cross the edge, the motion stops exactly at the edge
				// instead.
				if (position < 0) {
					if (position + delta >= 0) {
						velocity = 0;
						delta = 0 - position;
					} else
						velocity += (int) ((long) (0 - position) * 18 * dt >> 20);
				}
				if (position > maxOffset) {
					if (position + delta <= maxOffset) {
						velocity = 0;
						delta = maxOffset - position;
					} else
						velocity -= (int) ((long) (position - maxOffset) * 18 * dt >> 20);
				}
				position += delta;
				// Friction is five times stronger while moving further out of range.
				int friction = position < 0 && velocity < 0 || position > maxOffset && velocity > 0 ? 50
						: 10;
				velocity -= (int) ((long) velocity * friction * dt >> 12);
				if (position >= 0 && position <= maxOffset && Math.abs(velocity) < 256)
					velocity = 0;
			}
			int moved = position - offset;
			if (moved != 0) {
				// Offset closes 20/4096 of the gap per dt unit while page-snapping (and not
				// dragging), otherwise 74/4096, and a step is capped at the gap so offset never
				// overshoots.
				int step = (int) ((long) moved * (pageSize > 0 && !dragging ? 20 : 74) * dt >> 12);
				offset += Math.abs(step) <= Math.abs(moved) ? step : moved;
			}
		}
	}
}
