/*
 * Serves as a RemoteCall's TaskListener. start() hands tasks to enqueue, which appends them to the
 * list and lazily starts one daemon worker that takes tasks in order and dispatches each on the
 * worker thread. Every removal notifies waiters, so onFinished, called from run(), can block until
 * the list is empty and then dispatch the finished task on the caller's thread. All list access
 * holds this object's lock, and wait() releases that lock while blocking.
 */
package app.social.task;

// Runs queued tasks one at a time on a daemon worker thread, draining a FIFO
// linked list that enqueue() appends to.
public final class TaskQueue implements TaskListener, Runnable {
    // FIFO singly-linked list guarded by `this`. Head drained by run(); appended by enqueue().
    private QueueNode head;
    private QueueNode tail;
    private Thread worker;

    /**
     * Creates the worker only once; because it is a daemon thread, it does not keep the process
     * alive.
     */
    private synchronized void startWorker() {
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.setDaemon(true);
            this.worker.start();
        }
    }

    private synchronized RemoteCall takeNext() {
        RemoteCall task = null;
        try {
            // Block until a task is available
            while (true) {
                task = this.pollNext();
                if (task != null) return task;
                this.wait();
            }
        } catch (InterruptedException ie) {
            // On interruption, task is still null, which run() skips before taking again.
            return task;
        }
    }

    private synchronized RemoteCall pollNext() {
        if (this.head == null) return null;
        QueueNode node = this.head;
        // Removing the only node clears tail as well, so the next enqueue starts a fresh list.
        if (this.head == this.tail) {
            this.head = null;
            this.tail = null;
        } else {
            this.head = this.head.next;
        }
        this.notifyAll();
        return node.task;
    }

    @Override
    public final synchronized void onFinished(RemoteCall task) {
        // An interrupt ends the wait early, and the task is then dispatched even if the list is
        // not empty.
        while (this.head != null) {
            try {
                this.wait();
            } catch (InterruptedException ie) {
                break;
            }
        }
        task.dispatch();
    }

    @Override
    public final synchronized void enqueue(RemoteCall task) {
        this.startWorker();
        QueueNode node = new QueueNode();
        node.task = task;
        if (this.head == null) {
            this.head = node;
            this.tail = node;
        } else {
            this.tail.next = node;
            this.tail = node;
        }
        this.notifyAll();
    }

    @Override
    public final void run() {
        while (true) {
            RemoteCall task = this.takeNext();
            if (task != null) {
                task.dispatch();
            }
        }
    }
}
