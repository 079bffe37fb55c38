package app.social.task;

/**
 * RemoteCall that carries a result array, kept exactly as passed in.
 */
public final class PendingResult extends RemoteCall {
    private Object[] args;

    public final void setResult(Object[] v) { this.args = v; }
    public final Object[] getResult() { return this.args; }
}
