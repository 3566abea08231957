package Y0;

/**
 * A map data loader slot, created before its load runs.
 */
public final class ConfigRepository {
    public static ConfigRepository configInstance;
    public final int kind;

    public ConfigRepository(int kind) {
        this.kind = kind;
    }
}
