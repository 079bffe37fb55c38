package app.taskqueue;

/**
 * Callback that receives a Reply when the reply is scheduled or finished.
 */
public interface Job {
    // Handles a reply.
    void schedule(Reply ready);
}
