package disposables

// Stands in for RxJava 2's Disposable, joined to it by this alias.
typealias DisposeHandle = io.reactivex.disposables.Disposable
