package app.map.bridge;

/**
 * Two callbacks: onError takes a message string, and onReady takes no arguments.
 */
public interface MapStatusListener {
    void onError(String msg);
    void onReady();
}
