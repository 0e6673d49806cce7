/*
 * Wraps a kotlinx Job so callers can end it once and learn how it ended. The first of complete,
 * fail or cancel decides the outcome, and later calls change nothing.
 */
package jobs

import app.share.FunctionCallback
import kotlinx.coroutines.Job

interface WorkJob

/** A job that ends once: completed, failed with a cause, or cancelled. */
class WorkJobBase : WorkJob {
    private val job = Job()

    fun complete() = job.complete()

    fun fail(t: Throwable) = job.completeExceptionally(t)

    fun cancel() = job.cancel()

    /** When the job ends (or now, if it has), handler gets the cause: null, the failure, or a CancellationException. */
    fun onCompletion(handler: FunctionCallback) {
        job.invokeOnCompletion { handler.invoke(it) }
    }
}
