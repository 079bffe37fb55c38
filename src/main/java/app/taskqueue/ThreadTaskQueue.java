/*
 * A first-in, first-out queue of replies, served by a single daemon worker thread that starts on
 * the first enqueue. enqueue appends under the object's monitor and wakes any waiters. The worker
 * loops: it takes the head, blocks while the queue is empty, and schedules each task. execute
 * instead waits until the queue is empty and then schedules its task on the caller's thread; the
 * notifyAll in pollTask wakes it as nodes are removed.
 */
package app.taskqueue;

public final class ThreadTaskQueue implements TaskQueue, Runnable {
    private QueueNode head;
    private QueueNode tail;
    private Thread worker;

    public ThreadTaskQueue() {
    }


    private synchronized void startWorker() {
        if(this.worker == null) {
            this.worker = new Thread(this);
            this.worker.setDaemon(true);
            this.worker.start();
        }
    }

    /**
     * Waits on the monitor until a task arrives. If interrupted it returns null, which run skips
     * before looping again.
     */
    private synchronized Reply takeNext() {
        Reply task = null;
        try {
            while(true) {
                task = this.pollTask();
                if(task != null) {
                    return task;
                }
                this.wait();
            }
        } catch (InterruptedException e) {
            return task;
        }
    }

    private synchronized Reply pollTask() {
        Reply task;
        if(this.head == null) {
            task = null;
        } else {
            QueueNode node = this.head;
            // Removing the last node clears both ends, so the next enqueue starts a fresh list.
            if(this.head == this.tail) {
                this.tail = null;
                this.head = null;
            } else {
                this.head = this.head.next;
            }

            // Wakes execute callers that are waiting for head to become null.
            this.notifyAll();
            task = node.task;
        }

        return task;
    }

    @Override
    public final synchronized void execute(Reply task) {
        // Waits until the queue has drained before running the task.
        try {
            // wait releases the monitor so the worker can drain the queue. If interrupted, the
            // task is scheduled anyway.
            while(this.head != null) {
                this.wait();
            }
        } catch (InterruptedException e) {
            ;
        }
        task.schedule();
    }

    @Override
    public final synchronized void enqueue(Reply task) {
        // The worker thread is created only on the first enqueue.
        this.startWorker();
        QueueNode node = new QueueNode();
        node.task = task;
        if(this.head == null) {
            this.tail = node;
            this.head = node;
        } else {
            this.tail.next = node;
            this.tail = node;
        }

        this.notifyAll();
    }

    @Override
    public final void run() {
        while(true) {
            Reply task = this.takeNext();
            if(task != null) {
                task.schedule();
            }
        }
    }
}
