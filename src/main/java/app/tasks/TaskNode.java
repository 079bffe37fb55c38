/*
 * Singly linked node holding one task in TaskQueue's FIFO list.
 */
package app.tasks;

final class TaskNode
{
  public Task task;
  public TaskNode next;
}
