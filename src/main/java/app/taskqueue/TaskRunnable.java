package app.taskqueue;

/**
 * A Runnable that calls schedule on its Reply when its thread runs it.
 */
final class TaskRunnable implements Runnable {
    private Reply reply;

    TaskRunnable(Reply reply) {
        this.reply = reply;
    }

    @Override
    public final void run() {
        this.reply.schedule();
    }
}
