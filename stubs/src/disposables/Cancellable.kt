// Stand-in name for RxJava 2's Disposable.
package disposables

typealias Cancellable = io.reactivex.disposables.Disposable
