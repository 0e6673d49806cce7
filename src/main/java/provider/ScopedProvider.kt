/*
 * A one-method supplier of a value that may be null, usable as a lambda.
 */
package provider

fun interface ScopedProvider {
    fun get(): Any?
}
