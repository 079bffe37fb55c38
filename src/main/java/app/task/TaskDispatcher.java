/*
 * Receives tasks from Task.enqueue through schedule and from Task.finish through execute.
 */
package app.task;

public interface TaskDispatcher {
    void execute(Task task);
    void schedule(Task task);
}
