/*
 * Checks that ArityLambdaImpl can back a hand-written suspend lambda. AddOne follows the
 * state-machine shape of a suspend lambda, with a label, create and invokeSuspend. The tests run
 * it through withContext in two ways: straight to a result, and across one suspension that a
 * CompletableDeferred later resumes.
 */
package app.coroutines.internal

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A suspend lambda in the shape the compiler gives one: it waits for [gate], then adds one. */
private class AddOne(val gate: CompletableDeferred<Int>?, completion: Continuation<Any?>?) :
    ArityLambdaImpl(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * The label is 0 before the first step and 1 after suspending on the gate, so the resumed call
     * takes the other branch.
     */
    private var label = 0

    /**
     * Returns a fresh instance bound to the new completion, so each run starts at label 0.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        return AddOne(gate, completion as Continuation<Any?>) as Continuation<Unit>
    }

    /**
     * Used when the object is invoked as a suspend function type: it creates a fresh instance and
     * runs its first step.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? =
        (create(p1, p2) as AddOne).invokeSuspend(Result.success(Unit))

    /**
     * getOrThrow rethrows any failure the gate resumed with. On the resumed call, the value is the
     * gate's Int.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val value = result.getOrThrow()
        // With no gate, the lambda finishes at once with 1.
        if (gate == null) return 1
        if (label == 0) {
            label = 1
            // Passing the intercepted continuation means the resume that follows gate.complete
            // goes through the dispatcher.
            val awaited = gate.invokeAwait(intercepted())
            if (awaited === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            // If the gate was already complete, its value plus one is returned without suspending.
            return awaited as Int + 1
        }
        return value as Int + 1
    }

    private fun CompletableDeferred<Int>.invokeAwait(continuation: Continuation<Any?>): Any? {
        @Suppress("UNCHECKED_CAST")
        val await = CompletableDeferred<Int>::await as Function2<CompletableDeferred<Int>, Continuation<Any?>, Any?>
        return await(this, continuation)
    }
}

class ArityLambdaImplTest {
    @Test
    fun runsToItsResult() = runBlocking {
        @Suppress("UNCHECKED_CAST")
        val block = AddOne(null, null) as suspend CoroutineScope.() -> Any?
        assertEquals(1, withContext(EmptyCoroutineContext, block))
    }

    @Test
    fun resumesAfterSuspending() = runBlocking {
        val gate = CompletableDeferred<Int>()
        @Suppress("UNCHECKED_CAST")
        val block = AddOne(gate, null) as suspend CoroutineScope.() -> Any?
        val result = async { withContext(EmptyCoroutineContext, block) }
        // yield lets the async block start and suspend on the gate before the gate is completed.
        // The resumed step then receives 41 and returns 42.
        yield()
        gate.complete(41)
        assertEquals(42, result.await())
    }
}
