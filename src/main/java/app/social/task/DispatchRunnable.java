package app.social.task;

// Tiny Runnable used by RemoteCall.start() when no listener is registered.
final class DispatchRunnable implements Runnable {
    private RemoteCall task;

    /**
     * dispatch() runs on the new thread, so the executor must already be set.
     */
    DispatchRunnable(RemoteCall task) { this.task = task; }

    @Override
    public final void run() { this.task.dispatch(); }
}
