/*
 * Base for suspend lambdas with a fixed arity, built on SuspendContinuation. With no completion
 * attached, toString renders the lambda through Reflection; otherwise it uses the parent's text.
 */
package app.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class ArityLambdaImpl constructor( override val arity :Int, completion: Continuation<Any?>?) : SuspendContinuation(completion), FunctionBase<Any?> {



    override fun toString(): String {
        return if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
    }

}
