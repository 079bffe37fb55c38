/*
 * Delivers tasks in first-in, first-out order on one daemon thread that is started on first use,
 * keeping them in a singly linked QueueNode list guarded by this object's monitor. schedule
 * appends a task and wakes the worker. The worker's run loop blocks in takeNext until pollNext can
 * remove the head, then calls deliver outside the lock. execute instead waits until the list is
 * empty and delivers on the caller's thread, so a finish routed here comes after every earlier
 * scheduled task has left the queue.
 */
package app.task;

public final class TaskQueue implements TaskDispatcher, Runnable {
    private QueueNode head;
    private QueueNode tail;
    private Thread thread;

    private synchronized void ensureThread() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            // As a daemon thread, the endless worker loop never keeps the process alive.
            this.thread.setDaemon(true);
            this.thread.start();
        }
    }

    private synchronized Task takeNext() {
        Task nextTask = null;
        try {
            while (true) {
                nextTask = pollNext();
                if (nextTask != null) {
                    break;
                }
                // wait releases the monitor so schedule can append; an interrupt returns null,
                // which run ignores.
                wait();
            }
        } catch (InterruptedException ex) {
        }
        return nextTask;
    }

    private synchronized Task pollNext() {
        Task task;
        if (this.head == null) {
            task = null;
        } else {
            QueueNode node = this.head;
            // Removing the last node clears both ends so schedule sees an empty list.
            if (this.head == this.tail) {
                this.tail = null;
                this.head = null;
            } else {
                this.head = this.head.next;
            }
            // Wakes execute callers waiting for the list to empty.
            notifyAll();
            task = node.task;
        }
        return task;
    }

    @Override
    public final synchronized void execute(Task task) {
        try {
            while (this.head != null) {
                wait();
            }
        } catch (InterruptedException ex) {
        }
        // Delivery runs while this monitor is held, so schedule calls from other threads wait
        // until the handler returns.
        task.deliver();
    }

    @Override
    public final synchronized void schedule(Task task) {
        ensureThread();
        QueueNode node = new QueueNode();
        node.task = task;
        if (this.head == null) {
            this.tail = node;
            this.head = node;
        } else {
            this.tail.next = node;
            this.tail = node;
        }
        notifyAll();
    }

    @Override
    public final void run() {
        while (true) {
            Task task = takeNext();
            if (task != null) {
                task.deliver();
            }
        }
    }
}
