/*
 * When run, writes its two strings to AppLog at info level under the tag "I", each one in square
 * brackets.
 */
package app.map.bridge;

import logging.AppLog;

/**
 * Logs the map API calls that the page reports in "map:apimetadata".
 */
public final class MapApiRunnable implements Runnable {
    public final MapJsBridge bridge;
    public final String first;
    public final String second;
    public final int kind;

    public MapApiRunnable(MapJsBridge bridge, String first, String second, int kind) {
        this.bridge = bridge;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The brackets keep empty values visible, e.g. first "a" and second "" log "map api calls
        // [a] []".
        AppLog.info("I", "map api calls [" + first + "] [" + second + "]");
    }
}
