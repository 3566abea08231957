package app.map.bridge;

/**
 * A station marker was cleared on the map.
 */
public interface MapActionListener {
    void onStationCleared(boolean wasTo);
}
