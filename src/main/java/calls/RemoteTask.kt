/*
 * Both parameters are untyped, so implementations cast them to what they need.
 */
package calls

/** A call to a Play services client that settles [taskSource] with the answer. */
interface RemoteTask {
    fun accept(client: Any?, taskSource: Any?)
}
