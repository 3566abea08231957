// Stand-in for RxJava 2's DisposableHelper (setOnce and replace on a disposable slot); hands on to it.
package disposal

import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import java.util.concurrent.atomic.AtomicReference

object CancellableSlots {
    @JvmStatic
    fun attach(slot: AtomicReference<Disposable>, disposable: Disposable) = DisposableHelper.setOnce(slot, disposable)

    @JvmStatic
    fun replace(slot: AtomicReference<Disposable>, disposable: Disposable) = DisposableHelper.replace(slot, disposable)
}
