// Stand-in for an RxJava 2 operator (doOnSuccess / doOnError) as its observer sees it: the consumer it calls.
package callbacks

class CallbackSet(@JvmField val consumer: Any)
