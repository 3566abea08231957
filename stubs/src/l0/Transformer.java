package l0;

/** Stand-in for datatransport's Transformer: turns an event's payload into bytes. */
public interface Transformer {
    byte[] apply(Object payload);
}
