package app.map.bridge;

/**
 * The chosen origin or destination changed.
 */
public interface MapStateListener {
    void onFromOrTwoChanged();
}
