/*
 * An unchecked exception that carries another throwable as its cause.
 */
package tasks;

public final class TaskFailure extends RuntimeException {
    public TaskFailure(Throwable cause) {
        super(cause);
    }
}
