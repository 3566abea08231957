// Stand-in names for RxJava 2's inner observers as slots holding their upstream Disposable.
package observers

import io.reactivex.disposables.Disposable
import java.util.concurrent.atomic.AtomicReference

typealias SlotObserver = AtomicReference<Disposable>
typealias HolderObserver = AtomicReference<Disposable>
