package relays;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicReference;

// Stand-in for the parent of RxJava 2's inner observers: the downstream observer, and the slot of the upstream's Disposable.
public class ObserverRelay extends AtomicReference<Disposable> {
    public final Object downstream;

    public ObserverRelay(Object downstream) {
        this.downstream = downstream;
    }
}
