/*
 * Runnable that calls a task's dispatch; Task.start runs it on a new thread.
 */
package app.tasks;

final class DispatchRunnable
  implements Runnable
{
  private Task task;
  
  DispatchRunnable(Task paramTask)
  {
    this.task = paramTask;
  }
  
  public final void run()
  {
    this.task.dispatch();
  }
}
