// Stand-in name for RxJava 2's Consumer of an error.
package errors

typealias ErrorConsumer = io.reactivex.functions.Consumer<Throwable>
