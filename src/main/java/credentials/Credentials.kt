/*
 * Callback shapes for a credential request: one that takes both outcomes, and single-method
 * handlers for each.
 */
package credentials

interface CredentialCallback {
    fun onResult(result: Any?)

    fun onError(error: Any?)
}

fun interface CredentialSuccessHandler {
    fun handle(value: Any?)
}

fun interface CredentialErrorHandler {
    fun handle(error: Any?)
}

fun interface CredentialTaskHandler {
    fun handle(task: Any?)
}
