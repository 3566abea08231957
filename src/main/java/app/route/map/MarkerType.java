package app.route.map;

/**
 * Why a station was located on the map, which decides what its located position is used for.
 */
public enum MarkerType {
    PAN,
    FROM,
    TO,
    MAP_OPEN,
    FROM_MARKER_ONLY,
    TO_MARKER_ONLY
}
