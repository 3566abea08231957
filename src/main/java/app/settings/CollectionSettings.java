/*
 * Holds one process-wide flag, on by default, that callers read through the shared instance to
 * decide whether performance data is collected.
 */
package app.settings;

/**
 * Whether the app may collect performance data.
 */
public final class CollectionSettings {
    private static final CollectionSettings instance = new CollectionSettings();

    public boolean collectionEnabled = true;

    public static CollectionSettings getInstance() {
        return instance;
    }

    public boolean isCollectionEnabled() {
        return collectionEnabled;
    }
}
