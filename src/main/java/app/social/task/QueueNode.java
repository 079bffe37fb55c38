package app.social.task;

// Node of the task queue's linked list; next links to the next node.
final class QueueNode {
    /**
     * next stays null on the tail. pollNext() detects the last node by head == tail instead.
     */
    public RemoteCall task;
    public QueueNode next;
}
