/*
 * Task subclass that adds no state or behaviour.
 */
package app.tasks;

public final class TaskOne
  extends Task {}
