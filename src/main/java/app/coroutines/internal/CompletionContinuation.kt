package app.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Restricted continuation: it runs with an empty context, and so must its completion.
 */
abstract class CompletionContinuation(completion: Continuation<Any?>?) : ContinuationBase(completion) {
    init {
        completion?.let {
            require(it.context === EmptyCoroutineContext) { "Coroutines with restricted suspension must have EmptyCoroutineContext" }
        }
    }

    override val context: CoroutineContext
        get() = EmptyCoroutineContext
}
