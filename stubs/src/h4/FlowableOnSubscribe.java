package h4;

/** Stand-in for RxJava's FlowableOnSubscribe as the in-app messaging library calls it. */
public interface FlowableOnSubscribe {
    void subscribe(r4.i_2 emitter);
}
