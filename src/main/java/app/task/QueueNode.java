/*
 * Singly linked node holding one task for TaskQueue.
 */
package app.task;

final class QueueNode {
    public Task task;
    public QueueNode next;
}
