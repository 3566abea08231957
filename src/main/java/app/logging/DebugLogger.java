/*
 * Static helpers over AppLog: log and logParts join three parts into one debug message, builder
 * returns the joined parts unlogged, and debug, info and error pass a message on at their level.
 */
package app.logging;

import logging.AppLog;

/**
 * Debug logging helpers that build a message from parts.
 */
public final class DebugLogger {
    private DebugLogger() {
    }

    /**
     * A null first throws in StringBuilder's constructor; a null second or third appends "null".
     */
    public static StringBuilder builder(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    public static void logParts(String first, String second, String third, String tag) {
        AppLog.debug(tag, first + second + third);
    }

    public static void log(String first, String second, String third, String tag) {
        logParts(first, second, third, tag);
    }

    public static void debug(String tag, String message) {
        AppLog.debug(tag, message);
    }

    public static void info(String tag, String message) {
        AppLog.info(tag, message);
    }

    public static void error(String tag, String message) {
        AppLog.error(tag, message);
    }
}
