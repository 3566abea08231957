package subscriptions;

import io.reactivex.disposables.Disposable;

// Stand-in for the subscribe half of RxJava 2's observers: it is handed the upstream's Disposable.
public interface SubscribeCallback {
    void onSubscribe(Disposable handle);
}
