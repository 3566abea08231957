package I1;

/**
 * A map data loader slot, created before its load runs.
 */
public final class DataRepository {
    public static DataRepository networkInstance;
    public static DataRepository settingsInstance;
    public final int kind;

    public DataRepository(int kind) {
        this.kind = kind;
    }
}
