/*
 * Derives a value from a PendingTask through getTaskResult.
 */
package tasks;

public interface ResultContinuation {
    Object getTaskResult(PendingTask task);
}
