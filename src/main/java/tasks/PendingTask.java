/*
 * Holds a task's outcome, written by TaskSource under the lock. succeeded is true only for a
 * completed, uncancelled task with no error, so a cancelled task never counts as a success.
 */
package tasks;

/** A task that a TaskSource settles once; its fields are read under lock. */
public final class PendingTask {
    public final Object lock = new Object();
    public boolean complete;
    public boolean canceled;
    public Exception error;
    public Object result;

    public boolean succeeded() {
        synchronized (lock) {
            return complete && !canceled && error == null;
        }
    }

    public Exception failure() {
        synchronized (lock) {
            return error;
        }
    }
}
