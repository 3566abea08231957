package app.map.bridge;

/**
 * The map library's log calls, handed on to {@link Logger}.
 */
public final class MapLog {
    private MapLog() {
    }

    public static void log(String message) {
        Logger.logJs(message);
    }

    public static void debug(String tag, String message) {
        Logger.logDebug(tag, message);
    }

    public static void error(String tag, String message) {
        Logger.logError(tag, message);
    }
}
