package observers

// Stands in for RxJava 2's MaybeObserver, joined to it by this alias.
typealias ResultObserver = io.reactivex.MaybeObserver<Any?>
