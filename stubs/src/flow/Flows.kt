// Stand-ins for the kotlinx.coroutines internals of its catch and distinctUntilChanged operators.
package flow

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.q_2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

object FlowCatching {
    // Collects upstream into the collector; returns what upstream threw, or null when it completed.
    // A failure of the collector itself (or a cancellation) is rethrown, not caught.
    suspend fun collectCatching(upstream: Flow<Any?>, collector: FlowCollector<Any?>): Throwable? {
        var downstreamError: Throwable? = null
        try {
            upstream.collect { value ->
                try {
                    collector.emit(value)
                } catch (e: Throwable) {
                    downstreamError = e
                    throw e
                }
            }
        } catch (e: Throwable) {
            if (e === downstreamError || e is CancellationException) throw e
            return e
        }
        return null
    }
}

// Passes a value on unless it is equivalent to the previous one passed on.
class ComparingCollector(
    private val previous: q_2,
    private val downstream: FlowCollector<Any?>,
    private val areEquivalent: (Any?, Any?) -> Any?,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val last = previous.element
        if (last === q_2.NULL || areEquivalent(last, value) != true) {
            previous.element = value
            downstream.emit(value)
        }
    }
}
