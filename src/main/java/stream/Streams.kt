/*
 * collect hands values to the collector's emit, and both calls may suspend.
 */
package stream

interface ValueStream {
    suspend fun collect(collector: ValueCollector)
}

interface ValueCollector {
    suspend fun emit(value: Any?)
}
