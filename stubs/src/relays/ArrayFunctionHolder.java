package relays;

// Stand-in for an RxJava 2 zip operator over one source: it holds the zipper applied to each value.
public class ArrayFunctionHolder {
    public final Object function;

    public ArrayFunctionHolder(Object function) {
        this.function = function;
    }
}
