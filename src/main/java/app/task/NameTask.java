/*
 * Task carrying one name string alongside its result.
 */
package app.task;

public final class NameTask extends Task {
    private String name;

    public final String getName() {
        return this.name;
    }

    public final void setName(String strName) {
        this.name = strName;
    }
}
