/*
 * Callback that Task.deliver invokes with the finished task.
 */
package app.task;

public interface CompletionHandler {
    void onFinished(Task task);
}
