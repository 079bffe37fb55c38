package app.task2;

// Decides how a task is dispatched when it is started and when it finishes.
public interface TaskListener {
    /**
     * RemoteCall calls onFinished from finish() and enqueue from start3(), both under the task's
     * lock.
     */
    void onFinished(RemoteCall call);
    void enqueue(RemoteCall call);
}
