/*
 * Task carrying an array of arguments alongside its result.
 */
package app.task;

public final class ArgsTask extends Task {
    private Object[] args;

    public final void setArgs(Object[] arArgs) {
        this.args = arArgs;
    }

    public final Object[] getArgs() {
        return this.args;
    }
}
