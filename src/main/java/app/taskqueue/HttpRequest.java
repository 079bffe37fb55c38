package app.taskqueue;

/**
 * A Reply that also carries a text string, set by setText and read by getText.
 */
public final class HttpRequest extends Reply {
    private String text;

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
