/*
 * Small helpers: of wraps a state in a new AtomicState, and MappingCollector forwards each value
 * to the collector it wraps.
 */
package support

import atomic.AtomicState
import stream.ValueCollector

object AtomicRefs {
    @JvmStatic
    fun of(state: Any?) = AtomicState(state)
}

/** A collector that hands each value on to collector; kind 1, unchanged, is the only kind. */
class MappingCollector(private val collector: ValueCollector, kind: Int) : ValueCollector {
    override suspend fun emit(value: Any?) = collector.emit(value)
}
