package app.task2;

// Receives a task when it is dispatched.
public interface RemoteCallback { void dispatch(RemoteCall call); }
