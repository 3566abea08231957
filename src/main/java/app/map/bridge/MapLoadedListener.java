/*
 * Callback receiving one string of map data loaded from file.
 */
package app.map.bridge;

public interface MapLoadedListener {
    void onMapLoadedFromFile(String data);
}
