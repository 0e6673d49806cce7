/*
 * A two-way result callback, plus the marker exception and value holder that an operation reports.
 */
package callback

interface FutureResultCallback {
    fun onSuccess(value: Any?)

    fun onFailure(t: Throwable)
}

/** The failure an operation reports when it was cancelled rather than failed. */
class CancelledOperationException : Exception()

/** The value an operation succeeded with. */
class OperationResult(val value: Any?)
