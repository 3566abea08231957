// Stand-in for Kotlin's createFailure: a failed Result, boxed.
package outcomes

object Outcomes {
    @JvmStatic
    fun failureOf(error: Throwable): Any = Result.failure<Any?>(error)
}
