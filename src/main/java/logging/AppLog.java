/*
 * Sends log calls to android.util.Log by level; log, logDebug, logInfo and logError forward to
 * debug, info and error, and a null tag or message is logged as the text "null" through
 * String.valueOf.
 */
package logging;

import android.util.Log;

/**
 * The app's logger: every entry goes to Logcat under the given tag.
 */
public final class AppLog {
    /**
     * Not instantiable; every member is static.
     */
    private AppLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(String.valueOf(tag), String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(String.valueOf(tag), String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(String.valueOf(tag), String.valueOf(message));
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void logWarning(String tag, String message) {
        // logWarning has no short form and calls Log.w directly.
        Log.w(String.valueOf(tag), String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }
}
