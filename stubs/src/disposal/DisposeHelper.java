package disposal;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

// Stand-in for RxJava 2's DisposableHelper: hands on to it.
public final class DisposeHelper {
    private DisposeHelper() {
    }

    /** Puts [handle] into an empty slot; a slot already set keeps its handle and the new one is disposed. */
    public static boolean setOnce(AtomicReference<Disposable> slot, Disposable handle) {
        return DisposableHelper.setOnce(slot, handle);
    }
}
