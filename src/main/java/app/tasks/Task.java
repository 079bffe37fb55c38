/*
 * Asynchronous job whose state moves through numeric stages. start sets 1 and hands the task to a
 * TaskExecutor or a new thread, which calls dispatch to run the TaskHandler. markRunning sets 2,
 * complete sets 3 with a code and message, and fail sets 4. awaitFinished blocks until markRunning
 * or complete wakes it.
 */
package app.tasks;

public class Task
{
  private int state = 0;
  
  private int resultCode = 0;
  
  private String message = "";
  
  private TaskHandler handler;
  
  private TaskExecutor listener;
  
  public final synchronized void complete(int paramInt, String paramString)
  {
    this.message = paramString;
    this.resultCode = paramInt;
    this.state = 3;
    notifyAll();
  }
  
  public final synchronized void setHandler(TaskHandler paramTaskHandler)
  {
    this.handler = paramTaskHandler;
  }
  
  public final synchronized void setListener(TaskExecutor paramTaskExecutor)
  {
    this.listener = paramTaskExecutor;
  }
  
  /**
   * Counts running (2) as finished, matching awaitFinished.
   */
  public final boolean isFinished()
  {
    return (this.state == 2) || (this.state == 3);
  }
  
  public final boolean isRunning()
  {
    return this.state == 2;
  }
  
  public final int getResultCode()
  {
    return this.resultCode;
  }
  
  public final String getMessage()
  {
    return this.message;
  }
  
  public final void dispatch()
  {
    this.handler.handle(this);
  }
  
  /**
   * With an executor, execute dispatches on this thread once its queue is empty. Without one, the
   * handler runs here immediately.
   */
  public final synchronized void fail()
  {
    this.state = 4;
    if (this.listener != null) {
      this.listener.execute(this);
    }
    else {
      dispatch();
    }
  }
  
  public final synchronized void start()
  {
    this.state = 1;
    if (this.listener != null) {
      this.listener.enqueue(this);
    }
    else {
      new Thread(new DispatchRunnable(this)).start();
    }
  }
  
  public final synchronized void markRunning()
  {
    this.state = 2;
    notifyAll();
  }
  
  /**
   * An exception while waiting, such as an interrupt, ends the wait even if the state never
   * reached 2 or 3.
   */
  public final synchronized void awaitFinished()
  {
    while ((this.state != 2) && (this.state != 3))
    {
      try
      {
        wait();
        continue;
      }
      catch (Exception localException) {}
      break;
    }
  }
}
