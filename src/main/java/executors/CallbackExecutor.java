/*
 * Hands each command to one private single-thread service, whose unbounded queue keeps submission
 * order; a task that throws does not stop later ones.
 */
package executors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs camera callbacks one at a time, in order, on a thread of its own. */
public final class CallbackExecutor implements Executor {
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable command) {
        thread.execute(command);
    }
}
