// Stand-in name for RxJava 2's Consumer of a value.
package consumers

typealias ValueConsumer = io.reactivex.functions.Consumer<Any?>
