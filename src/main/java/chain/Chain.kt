/*
 * A marker type for chain steps, and a future that waits for its completer.
 */
package chain

import completion.ResultCompleter

interface ChainStep

/** A pending result; completer is the one that settles it, once attached. */
class ChainedFuture {
    var completer: ResultCompleter? = null
}
