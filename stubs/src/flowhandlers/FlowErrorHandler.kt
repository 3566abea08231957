// Stand-in for the action of kotlinx.coroutines' catch operator.
package flowhandlers

import kotlinx.coroutines.flow.FlowCollector

interface FlowErrorHandler {
    suspend fun invoke(collector: FlowCollector<Any?>, error: Throwable)
}
