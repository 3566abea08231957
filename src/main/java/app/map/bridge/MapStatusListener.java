package app.map.bridge;

/**
 * Two callbacks: onError2 takes a message string, and onReady takes no arguments.
 */
public interface MapStatusListener {
    void onError2(String msg);
    void onReady();
}
