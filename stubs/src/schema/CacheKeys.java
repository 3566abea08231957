package schema;

// Stand-in for kotlinx.serialization-json's schema-cache keys: the key of a descriptor's JSON names map.
public final class CacheKeys {
    public static final Object NAMES_KEY = new Object();

    private CacheKeys() {
    }
}
