package app.taskqueue;

/**
 * A Reply that also carries an object array, stored by setItems and returned by getItems.
 */
public final class RankRequest extends Reply {
    private Object[] items;

    public final void setItems(Object[] items) {
        this.items = items;
    }

    public final Object[] getItems() {
        return this.items;
    }
}
