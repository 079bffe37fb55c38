package app.social.task;

// Decides how a task is dispatched when it is started and when it finishes.
public interface TaskListener {
    /**
     * RemoteCall calls onFinished from run() and enqueue from start(), both under the task's
     * lock.
     */
    void onFinished(RemoteCall call);
    void enqueue(RemoteCall call);
}
