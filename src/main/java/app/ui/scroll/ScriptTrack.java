/*
 * Queues up to 32 steps in a 160-int buffer and runs them in order. load appends steps, begin
 * starts at cursor with that step's delay, and tick counts the delay down. While isReady holds,
 * the caller reads currentValue and then calls advance. advance adds the next step's delay, so
 * time overrun by one step carries into the next. Pausing freezes the timer and blocks advance.
 */
package app.ui.scroll;

/**
 * Runs a queued script whose steps each span five ints: command, delay and argument first.
 */
public final class ScriptTrack {
    private boolean active;
    private int cursor;
    private int count;
    private int timer;
    private boolean paused;
    private boolean ready;
    /**
     * 32 steps of five ints each.
     */
    private int[] buffer = new int[160];

    public ScriptTrack() {
        reset();
    }

    private int readDelay() {
        int index = cursor * 5;
        if (index < 0) {
            index = 0;
        }
        int[] values = buffer;
        int i = index + 1;
        // A step's delay is stored at offset 1.
        return values[i];
    }

    public final void reset() {
        active = false;
        paused = false;
        count = 0;
        timer = 0;
        ready = false;
        cursor = 0;
    }

    public final void tick(int ticks) {
        if (active) {
            if (!paused) {
                timer -= ticks;
            }
            // A step with zero delay is ready after the first tick.
            ready = timer <= 0;
        }
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean load(int[] data) {
        // Ints that do not fill a whole step are ignored. Once 32 steps are queued, the remaining
        // groups are dropped and false is returned, while the steps already copied stay.
        int groups = data.length / 5;
        int index = count * 5;
        int src = 0;
        for (int group = 0; group < groups; group++) {
            if (count >= 32) {
                return false;
            }
            int within = 0;
            while (within < 5) {
                buffer[index] = data[src];
                within++;
                src++;
                index++;
            }
            count++;
        }
        return true;
    }

    public final void begin() {
        if (!active) {
            // Starts only if steps remain past the cursor. On a running track it does nothing, so
            // steps appended by load just extend the script.
            active = cursor != count;
            if (active) {
                timer = readDelay();
            }
        }
    }

    public final void stop() {
        active = false;
        count = 0;
        cursor = 0;
    }

    public final boolean isActive() {
        return active;
    }

    public final void clampCursor() {
        if (cursor < 0) {
            cursor = 0;
        }
    }

    public final boolean isReady() {
        return ready && active;
    }

    public final boolean advance() {
        if (!active || paused) {
            return false;
        }
        cursor++;
        if (cursor != count) {
            // For example, a timer of -3 plus a next delay of 0 stays at -3, so the step is ready
            // and the caller's loop runs it in the same tick.
            timer += readDelay();
            ready = timer <= 0;
            return ready;
        }
        // Reaching the end empties the queue, so the next load writes from the start of the
        // buffer.
        stop();
        return false;
    }

    public final int currentValue() {
        if (ready && active) {
            int index = cursor * 5;
            if (index < 0) {
                index = 0;
            }
            int[] values = buffer;
            int i = index + 0;
            return values[i];
        }
        // Returns -1 when the track is inactive or the step's delay has not run out.
        return -1;
    }

    public final int peekValue() {
        int index = cursor * 5;
        if (index < 0) {
            index = 0;
        }
        int[] values = buffer;
        int i = index + 2;
        // The step's argument is stored at offset 2.
        return values[i + 0];
    }
}
