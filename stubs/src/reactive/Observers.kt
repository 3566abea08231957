// Stand-in names for RxJava 2's observers.
package reactive

typealias CompletionObserver = io.reactivex.CompletableObserver
typealias MaybeResultObserver = io.reactivex.MaybeObserver<Any?>
typealias SingleResultObserver = io.reactivex.SingleObserver<Any?>
