/*
 * Like ValueStream: collect hands values to a ValueCollector and may suspend.
 */
package source

import stream.ValueCollector

interface SourceStream {
    suspend fun collect(collector: ValueCollector)
}
