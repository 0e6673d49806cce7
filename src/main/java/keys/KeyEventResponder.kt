/*
 * A one-method callback told whether a key event was handled, usable as a lambda.
 */
package keys

fun interface KeyEventResponder {
    fun onHandled(handled: Boolean)
}
