package app.taskqueue;

/**
 * Lets a Reply choose the thread its scheduling runs on.
 */
public interface TaskQueue {
    // Runs a task on the calling thread.
    void execute(Reply task);
    // Pushes a task onto the worker thread.
    void enqueue(Reply task);
}
