/*
 * Reading its context or resuming it calls error(), which throws IllegalStateException; only
 * toString returns normally.
 */
package app.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Marker left in place of a released intercepted continuation.
 */
object CompletedContinuation : Continuation<Any?> {
    override val context: CoroutineContext
        get() = error("This continuation is already complete")

    /**
     * The result is never looked at; the call throws before anything is resumed.
     */
    override fun resumeWith(result: Result<Any?>) {
        error("This continuation is already complete")
    }

    override fun toString(): String = "This continuation is already complete"
}
