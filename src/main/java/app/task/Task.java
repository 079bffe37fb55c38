/*
 * A unit of asynchronous work with a result code, a message and a small state machine guarded by
 * its own monitor. enqueue marks the task pending and passes it to the dispatcher's schedule; with
 * no dispatcher it starts a new thread that delivers it. markRunning and setResult move the state
 * forward and wake any thread blocked in awaitStarted. finish marks the task delivered and sends
 * it through the dispatcher's execute or calls deliver directly. deliver calls the completion
 * handler with this task, so a handler has to be set first.
 */
package app.task;

public class Task {
    private CompletionHandler completionHandler;
    private TaskDispatcher dispatcher;
    private int state = STATE_IDLE;
    private int result = 0;
    /**
     * Starts empty; setResult replaces message and code together.
     */
    private String message = "";

    private static final int STATE_IDLE = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_COMPLETED = 3;
    private static final int STATE_DELIVERED = 4;

    public final synchronized void setResult(int resultCode, String resultMessage) {
        this.message = resultMessage;
        this.result = resultCode;
        this.state = STATE_COMPLETED;
        // Wakes awaitStarted, which also counts completion as started.
        notifyAll();
    }

    public final synchronized void setCompletionHandler(CompletionHandler handler) {
        this.completionHandler = handler;
    }

    public final synchronized void setDispatcher(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public final boolean isStarted() {
        // A delivered task (state 4) no longer counts as started.
        return this.state == STATE_RUNNING || this.state == STATE_COMPLETED;
    }

    public final boolean isRunning() {
        return this.state == STATE_RUNNING;
    }

    public final int getResult() {
        return this.result;
    }

    public final String getMessage() {
        return this.message;
    }

    /**
     * Runs the handler on the calling thread: the queue worker, a fresh thread or the finishing
     * caller, depending on the path.
     */
    public final void deliver() {
        this.completionHandler.onFinished(this);
    }

    public final synchronized void finish() {
        this.state = STATE_DELIVERED;
        // The task's monitor stays held during dispatcher.execute, including any wait for the
        // queue to drain.
        if (this.dispatcher != null) {
            this.dispatcher.execute(this);
        } else {
            deliver();
        }
    }

    public final synchronized void enqueue() {
        this.state = STATE_PENDING;
        if (this.dispatcher != null) {
            this.dispatcher.schedule(this);
        } else {
            // With no dispatcher, each enqueue starts its own thread, which delivers at once.
            new Thread(new TaskRunner(this)).start();
        }
    }

    public final synchronized void markRunning() {
        this.state = STATE_RUNNING;
        notifyAll();
    }

    public final synchronized void awaitStarted() {
        boolean interrupted = true;
        while (interrupted) {
            // Returns at once if already running or completed; if wait throws, it returns without
            // that state having been reached.
            if (this.state == STATE_RUNNING || this.state == STATE_COMPLETED) {
                return;
            }
            try {
                wait();
            } catch (Exception e) {
                interrupted = false;
            }
        }
    }
}
