/*
 * A one-method interface, so a lambda can supply a value that may be null.
 */
package inject

fun interface ValueProvider {
    fun get(): Any?
}
