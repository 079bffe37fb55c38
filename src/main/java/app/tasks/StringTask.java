/*
 * Task variant carrying one text value.
 */
package app.tasks;

public final class StringTask
  extends Task
{
  private String text;
  
  public final String getText()
  {
    return this.text;
  }
  
  public final void setText(String paramString)
  {
    this.text = paramString;
  }
}
