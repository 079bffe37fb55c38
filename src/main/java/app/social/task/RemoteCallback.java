package app.social.task;

// Receives a task when it is dispatched.
public interface RemoteCallback { void execute(RemoteCall call); }
