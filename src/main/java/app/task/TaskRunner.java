/*
 * Runnable that delivers one task on whatever thread runs it; Task.enqueue uses it when no
 * dispatcher is set.
 */
package app.task;

final class TaskRunner implements Runnable {
    private Task task;

    TaskRunner(Task task) {
        this(task, (byte) 0);
    }

    private TaskRunner(Task task, byte marker) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.deliver();
    }
}
