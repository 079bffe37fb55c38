/*
 * Runs queued tasks one at a time, in the order enqueued, on a single daemon worker thread.
 * enqueue appends to a linked FIFO and starts the worker on first use. The worker blocks in
 * takeTask until a task is available, then dispatches it outside the lock. execute instead waits
 * until the queue is empty and dispatches on the calling thread. Every list change happens under
 * the queue's monitor and calls notifyAll, so both kinds of waiter re-check.
 */
package app.tasks;

public final class TaskQueue
  implements TaskExecutor, Runnable
{
  private TaskNode head;
  private TaskNode tail;
  private Thread worker;
  
  /**
   * takeTask returns null only after an interrupt, and the loop simply tries again.
   */
  public final void run()
  {
    for (;;)
    {
      Task localTask = takeTask();
      if (localTask != null) {
        localTask.dispatch();
      }
    }
  }
  
  private synchronized void startWorker()
  {
    if (this.worker == null)
    {
      this.worker = new Thread(this);
      this.worker.setDaemon(true);
      this.worker.start();
    }
  }
  
  private synchronized Task takeTask()
  {
    Task localTask = null;
    try
    {
      for (;;)
      {
        localTask = pollTask();
        if (localTask != null) {
          return localTask;
        }
        wait();
      }
    }
    catch (InterruptedException localInterruptedException) {}
    return localTask;
  }
  
  private synchronized Task pollTask()
  {
    if (this.head == null) {
      return null;
    }
    TaskNode localTaskNode = this.head;
    // Removing the last node clears both ends, which keeps the empty-list rule that head is null.
    if (this.head == this.tail)
    {
      this.tail = null;
      this.head = null;
    }
    else
    {
      this.head = this.head.next;
    }
    // Wakes execute callers waiting for the queue to drain.
    notifyAll();
    return localTaskNode.task;
  }
  
  /**
   * The handler runs while this queue's lock is held, so enqueue blocks until it returns. If the
   * wait is interrupted, the task is dispatched without waiting for the queue to empty.
   */
  public final synchronized void execute(Task paramTask)
  {
    try
    {
      for (;;)
      {
        if (this.head == null) {
          break;
        }
        wait();
      }
    }
    catch (InterruptedException localInterruptedException) {}
    paramTask.dispatch();
  }
  
  public final synchronized void enqueue(Task paramTask)
  {
    startWorker();
    TaskNode localTaskNode = new TaskNode();
    localTaskNode.task = paramTask;
    if (this.head == null)
    {
      this.tail = localTaskNode;
      this.head = localTaskNode;
    }
    else
    {
      this.tail.next = localTaskNode;
      this.tail = localTaskNode;
    }
    notifyAll();
  }
}
