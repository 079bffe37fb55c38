/*
 * Plays back a list of five-int command entries on a countdown, with a command code, a delay and a
 * parameter at offsets 0, 1 and 2. load appends entries, start arms the first unrun entry, and
 * advance counts its delay down. While isReady is true, the caller reads currentValue and
 * currentParam and calls step to move on. Stepping past the last entry stops the queue and empties
 * it.
 */
package app.sound;

public final class EventQueue {

    private static final int STRIDE = 0x5;
    private static final int CAPACITY = 0x20;

    private int[] data;
    private int delay;
    private int index;
    private int count;
    private boolean active;
    private boolean paused;
    private boolean done;

    public EventQueue() {
        // Room for 32 entries of five ints each.
        this.data = new int[CAPACITY * STRIDE];
        reset();
    }

    private int readDelay() {
        int slot = index * STRIDE;
        if (slot < 0) {
            slot = 0;
        }
        return this.data[slot + 0x1];
    }

    public final void reset() {
        active = false;
        paused = false;
        count = 0;
        delay = 0;
        done = false;
        index = 0;
    }

    public final void advance(int step) {
        if (active) {
            if (!paused) {
                delay -= step;
            }
            // done is only recomputed while the queue is active.
            done = delay <= 0;
        }
    }

    public final void setPaused(boolean pausedState) {
        this.paused = pausedState;
    }

    public final boolean load(int[] values) {
        boolean loaded = true;
        int eventsLoaded = 0;
        // Integer division drops a trailing partial entry, so 12 values load two entries.
        int totalEvents = values.length / STRIDE;
        int src = 0;
        // Appends after the entries already loaded, so a script added to a running queue runs
        // after the current one.
        int dst = count * STRIDE;
        loadLoop: for (; eventsLoaded < totalEvents; eventsLoaded++) {
            // Returns false once all 32 slots are full with entries left over; the entries copied
            // before that stay loaded.
            if (count >= CAPACITY) {
                loaded = false;
                break loadLoop;
            }
            for (int i = 0; i < STRIDE; i++) {
                this.data[dst] = values[src];
                src += 1;
                dst += 1;
            }
            count += 1;
            loaded = true;
        }
        return loaded;
    }

    public final void start() {
        if (!active) {
            // There is nothing to run once every loaded entry has been consumed.
            active = (index != count);
            if (active) {
                delay = readDelay();
            }
        }
    }

    public final void stop() {
        active = false;
        count = 0;
        index = 0;
    }

    public final boolean isActive() {
        return active;
    }

    public final void rewind() {
        if (index < 0) {
            index = 0;
        }
    }

    public final boolean isReady() {
        return done && active;
    }

    public final boolean step() {
        boolean readyForMore = false;
        if (active && !paused) {
            // The next delay is added to the leftover, so overshoot carries over. With 30 elapsed
            // on a delay of 20 and a next delay of 0, the next entry is due at once.
            index += 1;
            if (index != count) {
                delay += readDelay();
                done = delay <= 0;
                readyForMore = done;
            } else {
                // stop clears count and index, so the next load starts from slot 0.
                stop();
            }
        }
        return readyForMore;
    }

    public final int currentValue() {
        int value = -1;
        // Returns -1 unless an entry is due on an active queue.
        if (done && active) {
            int slot = index * STRIDE + 0;
            if (slot < 0) {
                slot = 0;
            }
            value = this.data[slot + 0];
        }
        return value;
    }

    public final int currentParam() {
        int slot = index * STRIDE;
        if (slot < 0) {
            slot = 0;
        }
        return this.data[slot + 0x2];
    }
}
