/*
 * Task variant carrying an object array, set and read back by callers.
 */
package app.tasks;

public final class ObjectArrayTask
  extends Task
{
  private Object[] values;
  
  public final void setValues(Object[] paramArrayOfObject)
  {
    this.values = paramArrayOfObject;
  }
  
  public final Object[] getValues()
  {
    return this.values;
  }
}
