package l0;

/** Stand-in for datatransport's Encoding: the name of a payload encoding. */
public final class Encoding {
    public final String name;

    public Encoding(String name) {
        this.name = name;
    }
}
