/*
 * Starts work whose result the given handle will settle.
 */
package completion;

public interface FutureSource {
    /** Takes the handle that settles the future, and returns the future's description. */
    Object attachCompleter(CompletionHandle completer);
}
