package app.task2;

/**
 * RemoteCall that carries an argument array, kept exactly as passed in.
 */
public final class PendingResult extends RemoteCall {
    private Object[] args;

    public final void setArgs(Object[] v) { this.args = v; }
    public final Object[] getArgs() { return this.args; }
}
