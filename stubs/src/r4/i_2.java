package r4;

import io.reactivex.FlowableEmitter;

/** Stand-in for RxJava's FlowableEmitter as the in-app messaging library calls it: hands on to RxJava's. */
public final class i_2 {
    public final FlowableEmitter<String> emitter;

    public i_2(FlowableEmitter<String> emitter) {
        this.emitter = emitter;
    }

    /** onNext */
    public void b(String value) {
        emitter.onNext(value);
    }
}
