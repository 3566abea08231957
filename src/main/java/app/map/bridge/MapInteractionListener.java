package app.map.bridge;

/**
 * The user scrolled the map.
 */
public interface MapInteractionListener {
    void onScrollToMinimise();
}
