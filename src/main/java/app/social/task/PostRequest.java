package app.social.task;

/**
 * RemoteCall that carries a result string, kept exactly as passed in.
 */
public final class PostRequest extends RemoteCall {
    private String name;

    public final String getResult() { return this.name; }
    public final void setResult(String v) { this.name = v; }
}
