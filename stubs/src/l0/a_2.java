package l0;

/** Stand-in for datatransport's Event: payload, priority and product data. */
public final class a_2 {
    public final Object payload;
    public final Priority priority;
    public final Object productData;

    public a_2(Object payload, Priority priority, Object productData) {
        this.payload = payload;
        this.priority = priority;
        this.productData = productData;
    }
}
