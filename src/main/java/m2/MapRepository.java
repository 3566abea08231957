package m2;

/**
 * A map data loader slot, created before its load runs.
 */
public final class MapRepository {
    public static MapRepository initialInstance;
    public static MapRepository networkInstance;
    public final int kind;

    public MapRepository(int kind) {
        this.kind = kind;
    }
}
