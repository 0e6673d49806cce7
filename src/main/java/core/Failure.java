/*
 * A wrapper marking a failed result by its exception.
 */
package core;

/** Stands for a result that failed with {@code exception}. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
