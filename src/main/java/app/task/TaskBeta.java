/*
 * Task subclass with no members beyond those of Task.
 */
package app.task;

public final class TaskBeta extends Task {
}
