/*
 * Settles a PendingTask under the task's own lock, so anyone reading under that lock sees result,
 * error and complete together.
 */
package tasks;

/** Settles its task once, with a result or an exception, and wakes those waiting on its lock. */
public class TaskSource {
    public final PendingTask task = new PendingTask();

    public void setResult(Object result) {
        settle(result, null);
    }

    public void setException(Exception error) {
        settle(null, error);
    }

    private void settle(Object result, Exception error) {
        synchronized (task.lock) {
            // A second settle fails this check, so the first result or error stands.
            checks.Checks.checkState("Task is already complete", !task.complete);
            task.result = result;
            task.error = error;
            task.complete = true;
            task.lock.notifyAll();
        }
    }
}
