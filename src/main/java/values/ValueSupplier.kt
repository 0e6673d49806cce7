/*
 * Supplies one value on demand; the value may be null.
 */
package values

interface ValueSupplier {
    fun get(): Any?
}
