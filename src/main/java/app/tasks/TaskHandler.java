/*
 * Callback that does a task's work when Task.dispatch calls it.
 */
package app.tasks;

public abstract interface TaskHandler
{
  public abstract void handle(Task paramTask);
}
