/*
 * Interfaces for settling a pending result and for attaching a completer to it.
 */
package completion

/** Settles one pending result, with a value or a failure. */
interface ResultCompleter {
    fun set(value: Any?)

    fun setError(t: Throwable)
}

interface CompleterResolver {
    /** Takes the completer of a pending result and returns a description of it. */
    fun attach(completer: ResultCompleter): Any
}
