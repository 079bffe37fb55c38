package app.social.task;

// Base of an asynchronous task whose completion can be awaited.
public class RemoteCall {
    // state: 0=new, 1=started, 2=ready, 3=completed with a result code, 4=finished
    private int state = 0;
    private int resultCode = 0;
    private String resultText = "";
    private RemoteCallback executor;
    private TaskListener listener;

    public final synchronized void setQueue(TaskListener v) { this.listener = v; }

    /**
     * Wakes join() callers. Code 3 counts as done alongside the ready state 2.
     */
    public final synchronized void fail(int code, String text) {
        this.resultCode = code;
        this.resultText = text;
        this.state = 3;
        notifyAll();
    }

    public final synchronized void setCallback(RemoteCallback v) { this.executor = v; }

    /**
     * Only states 2 and 3 count. State 4, set by run(), reads as not finished.
     */
    public final boolean isFinished() { return this.state == 2 || this.state == 3; }

    /**
     * Needs setCallback() first. Runs the executor on the calling thread.
     */
    public final void dispatch() { this.executor.execute(this); }

    /**
     * With a listener, the task joins its queue. Otherwise it is dispatched on a fresh thread.
     */
    public final synchronized void start() {
        this.state = 1;
        if (this.listener != null) {
            this.listener.enqueue(this);
        } else {
            Thread t = new Thread(new DispatchRunnable(this));
            t.start();
        }
    }

    /**
     * Without a listener, dispatch runs on this thread while the task's lock is still held.
     */
    public final synchronized void run() {
        this.state = 4;
        if (this.listener != null) {
            this.listener.onFinished(this);
        } else {
            this.dispatch();
        }
    }

    public final synchronized void complete() {
        this.state = 2;
        notifyAll();
    }

    public final boolean isSuccess() { return this.state == 2; }

    public final int getErrorCode() { return this.resultCode; }

    public final String getErrorMessage() { return this.resultText; }

    /**
     * An interrupt ends the wait early, possibly before state 2 or 3 is reached.
     */
    public final synchronized void join() {
        try {
            while (this.state != 2 && this.state != 3) {
                this.wait();
            }
        } catch (Exception e) {
        }
    }
}
