package app.task2;

/**
 * RemoteCall that carries a name string, kept exactly as passed in.
 */
public final class PostRequest extends RemoteCall {
    private String name;

    public final String getName() { return this.name; }
    public final void setName(String v) { this.name = v; }
}
