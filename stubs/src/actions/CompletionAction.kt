// Stand-in name for RxJava 2's Predicate<Throwable> (the test of onErrorComplete).
package actions

typealias CompletionAction = io.reactivex.functions.Predicate<Throwable>
