/*
 * Continuation base that keeps a coroutine context and wraps itself through that context's
 * ContinuationInterceptor. intercepted() builds the wrapper once and caches it.
 * releaseIntercepted() gives a real wrapper back to the interceptor and then stores
 * CompletedContinuation in the cache. With a null completion and no explicit context, _context is
 * null and reading context throws NullPointerException.
 */
package app.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class SuspendContinuation : ContinuationBase {

    private val _context: CoroutineContext?


    constructor(completion: Continuation<Any?>?) : this(
        completion, completion?.context
    )
    constructor(completion: Continuation<Any?>?, context: CoroutineContext?) : super(completion) {
        this._context = context
    }

    override val context: CoroutineContext
        get() = _context!!

    @Transient
    private var intercepted: Continuation<Any?>? = null

    fun intercepted(): Continuation<Any?> {

        return intercepted ?: run {

            val interceptor = context[ContinuationInterceptor]
            val continuation = interceptor?.interceptContinuation(this) ?: this
            intercepted = continuation
            continuation


        }

    }

    override fun releaseIntercepted() {
        val intercepted = intercepted

        // Release is skipped when the cache holds this object itself. That happens when the
        // context has no interceptor, so intercepted() stored this and nothing needs handing back.
        if (intercepted != null && intercepted !== this) {

            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(intercepted)
         }
        // Once released, a later intercepted() returns this marker and does not intercept again.
        this.intercepted = CompletedContinuation
    }
}
