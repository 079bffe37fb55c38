package app.taskqueue;

/**
 * A singly linked list node holding one queued Reply and the next node.
 */
final class QueueNode {
    public Reply task;
    public QueueNode next;
}
