package app.taskqueue;

/**
 * States are 0 new, 1 started, 2 ready, 3 completed and 4 finished. Only 2 and 3 count as done,
 * and only they end awaitDone.
 */
public class Reply {
    private Job scheduler;
    private TaskQueue queue;
    private int state = 0;
    private int code = 0;
    private String message = "";

    public Reply() {
    }

    /**
     * Code and message are written before the state change and the wake-up, so woken waiters see
     * both set.
     */
    public final synchronized void complete(int code, String message) {
        this.message = message;
        this.code = code;
        this.state = 3;
        this.notifyAll();
    }

    public final synchronized void setScheduler(Job scheduler) {
        this.scheduler = scheduler;
    }

    public final synchronized void setQueue(TaskQueue queue) {
        this.queue = queue;
    }

    public final boolean isDone() {
        return this.state == 2 || this.state == 3;
    }

    public final boolean isSuccess() {
        return this.state == 2;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getMessage() {
        return this.message;
    }

    //Passes this reply to the scheduler.
    public final void schedule() {
        // Throws NullPointerException if no scheduler was set.
        this.scheduler.schedule(this);
    }

    //Marks the reply finished and hands it to the queue, or schedules it directly.
    public final synchronized void finish() {
        this.state = 4;
        if (this.queue != null) {
            // Runs through the queue on this thread while this reply's lock is held.
            this.queue.execute(this);
        } else {
            this.schedule();
        }
    }

    //Marks the reply started and queues it.
    public final synchronized void start() {
        this.state = 1;
        if (this.queue != null) {
            this.queue.enqueue(this);
        } else {

            // No queue: run on a new thread.
            new Thread(new TaskRunnable(this)).start();
        }
    }


    //Marks the reply ready and wakes waiting threads.
    public final synchronized void markReady() {
        this.state = 2;
        this.notifyAll();
    }

    //Waits until the reply is ready or completed; returns early if the wait fails.
    public final synchronized void awaitDone() {
        // State 2 = ready; state 3 = completed.
        while (this.state != 2 && this.state != 3) {
            try {
                this.wait();
            } catch (Exception e) {
                return;
            }
        }

    }
}
