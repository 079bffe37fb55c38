/*
 * Plays back a queue of timed steps. Each step is five ints in a 160-int buffer that holds up to
 * 32 steps: field 0 is the value, field 1 the delay before it and field 2 an extra value. load
 * appends steps and start begins at readIndex. consume counts the delay down, isDue and getValue
 * report when the current step is ready, and advance moves on to the next one.
 */
package app.social.flow;

public final class Sequencer {
    private static final int DATA_OFFSET = 0;
    private static final int STEP_SIZE = 5;
    private static final int MAX_STEPS = 32;
    private static final int BUFFER_SIZE = 160;
    private boolean active;
    private boolean held;
    private int writeIndex;
    private int delay;
    private boolean due;
    private int readIndex;
    private int[] buffer = new int[BUFFER_SIZE];

    public Sequencer() {
        reset();
    }

    private int readDelay() {
        int offset = readIndex * STEP_SIZE;
        if (offset < 0) {
            offset = 0;
        }

        return this.buffer[offset + 1];
    }

    public final void reset() {
        this.active = false;
        this.held = false;
        this.writeIndex = 0;
        this.delay = 0;
        this.due = false;
        this.readIndex = 0;
    }

    /**
     * While held, the delay is frozen, so the step cannot become due.
     */
    public final void consume(int elapsed) {
        if (this.active) {
            if (!this.held) {
                this.delay -= elapsed;
            }

            this.due = this.delay <= 0;
        }
    }

    public final void setHeld(boolean held) {
        this.held = held;
    }

    public final boolean load(int[] steps) {
        // Trailing ints short of a whole step are ignored; a 12-int array loads two steps.
        int stepCount = steps.length / STEP_SIZE;
        int writePos = this.writeIndex * STEP_SIZE;
        int readPos = 0;

        for (int step = 0; step < stepCount; step++) {
            // Steps copied before the queue filled stay loaded when this returns false.
            if (this.writeIndex >= MAX_STEPS) {
                return false;
            }

            for (int field = 0; field < STEP_SIZE; field++) {
                this.buffer[writePos++] = steps[readPos++];
            }

            this.writeIndex++;
        }

        return true;
    }

    public final void start() {
        if (!this.active) {
            // Starting with nothing unread leaves the sequencer inactive.
            this.active = this.readIndex != this.writeIndex;
            if (this.active) {
                this.delay = this.readDelay();
            }
        }
    }

    public final void stop() {
        this.active = false;
        this.writeIndex = 0;
        this.readIndex = 0;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void clampRead() {
        if (this.readIndex < 0) {
            this.readIndex = 0;
        }
    }

    public final boolean isDue() {
        return this.due && this.active;
    }

    public final boolean advance() {
        if (this.active && !this.held) {
            ++this.readIndex;
            if (this.readIndex != this.writeIndex) {
                // Adding rather than assigning keeps any overshoot: a delay of -5 plus a next
                // delay of 30 leaves 25.
                this.delay += this.readDelay();
                this.due = this.delay <= 0;
                return this.due;
            }

            // The last loaded step has been read, so the queue is emptied and playback ends.
            this.stop();
        }

        return false;
    }

    public final int getValue() {
        int value;
        if (this.due && this.active) {
            int offset = this.readIndex * STEP_SIZE;
            if (offset < 0) {
                offset = 0;
            }

            value = this.buffer[offset + DATA_OFFSET];
        } else {
            value = -1;
        }

        return value;
    }

    public final int getAux() {
        int offset = this.readIndex * STEP_SIZE;
        if (offset < 0) {
            offset = 0;
        }

        return this.buffer[offset + DATA_OFFSET + 2];
    }
}
