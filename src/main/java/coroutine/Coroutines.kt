/*
 * Bridges Java code to Kotlin continuations. PendingContinuation forwards context and results to
 * its caller. Resumer resumes a continuation with a value or an exception. Errors throws from Java
 * behind a Nothing return, so Kotlin callers treat those calls as non-returning.
 */
package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** A continuation that a hand-written suspend frame can resume. */
interface Resumable : Continuation<Any?>

/** The continuation that a suspend caller hands in: it resumes that caller. */
class PendingContinuation(private val caller: Continuation<Any?>) : Resumable {
    override val context get() = caller.context

    override fun resumeWith(result: Result<Any?>) = caller.resumeWith(result)
}

object Resumer {
    @JvmStatic
    fun resume(value: Any?, continuation: Continuation<Any?>) = continuation.resume(value)

    @JvmStatic
    fun fail(t: Throwable, continuation: Continuation<Any?>) = continuation.resumeWithException(t)
}

object Errors {
    @JvmStatic
    fun reportNull(message: String): Nothing = throw NullPointerException(message)

    @JvmStatic
    fun raise(t: Throwable): Nothing = throw t
}
