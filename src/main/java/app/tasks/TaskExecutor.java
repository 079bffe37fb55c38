/*
 * How a task runs itself: start calls enqueue, and fail calls execute.
 */
package app.tasks;

public abstract interface TaskExecutor
{
  public abstract void enqueue(Task paramTask);
  
  public abstract void execute(Task paramTask);
}
