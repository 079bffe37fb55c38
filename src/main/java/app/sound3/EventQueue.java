/*
 * Plays back timed events from a fixed buffer of 32 records of five ints each. Slot 0 is what
 * getCurrent() returns, slot 1 is the delay counted before the record, and slot 2 is what
 * getCurrentParam() returns. enqueue() appends records at tail, start() arms the first delay, and
 * advance() counts it down unless paused. Once isReady() is true, the caller reads the event and
 * calls step() to move head on and add the next record's delay. Reaching tail clears the queue.
 */
package app.sound3;

public final class EventQueue {
    private boolean active;
    private int head;
    private int tail;
    private int delay;
    private boolean paused;
    private boolean ready;
    private int[] buffer = new int[160];

    public EventQueue() {
        reset();
    }

    private int peekDelay() {
        int index = head * 5;
        if (index < 0) {
            index = 0;
        }

        return buffer[index + 1];
    }

    public final void reset() {
        active = false;
        paused = false;
        tail = 0;
        delay = 0;
        ready = false;
        head = 0;
    }

    public final void advance(int amount) {
        if (active) {
            if (!paused) {
                delay -= amount;
            }

            ready = delay <= 0;
        }
    }

    public final void setPaused(boolean pause) {
        paused = pause;
    }

    // Each event is five ints; at most 32 events fit.
    public final boolean enqueue(int[] events) {
        boolean ok;
        int events5 = events.length / 5;
        int writeIndex = tail * 5;
        int readIndex = 0;

        for (int i = 0; i < events5; ++i) {
            if (tail >= 32) {
                return false;
            }

            for (int k = 0; k < 5; ++readIndex) {
                buffer[writeIndex++] = events[readIndex];
                ++k;
            }

            ++tail;
        }

        ok = true;
        return ok;
    }

    /**
     * Does nothing when already active or when no records are queued.
     */
    public final void start() {
        if (!active) {
            active = head != tail;
            if (active) {
                delay = peekDelay();
            }
        }
    }

    public final void clear() {
        active = false;
        tail = 0;
        head = 0;
    }

    public final boolean isActive() {
        return active;
    }

    public final void clampHead() {
        if (head < 0) {
            head = 0;
        }
    }

    public final boolean isReady() {
        return ready && active;
    }

    /**
     * The next delay is added to the remaining one, so an overshoot carries over: delay −5
     * followed by a record delay of 30 leaves 25, not yet ready. Records with delay 0 can thus be
     * stepped through in the same frame.
     */
    public final boolean step() {
        if (active && !paused) {
            ++head;
            if (head == tail) {
                clear();
                return false;
            } else {
                delay += peekDelay();
                ready = delay <= 0;
            }

            return ready;
        } else {
            return false;
        }
    }

    /**
     * Returns −1 until the current record's delay has run out.
     */
    public final int getCurrent() {
        if (ready && active) {
            int index = head * 5;
            if (index < 0) {
                index = 0;
            }

            return buffer[index];
        } else {
            return -1;
        }
    }

    public final int getCurrentParam() {
        int index = head * 5;
        if (index < 0) {
            index = 0;
        }

        return buffer[index + 2];
    }
}
