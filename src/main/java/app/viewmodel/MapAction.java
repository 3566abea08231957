package app.viewmodel;

/**
 * The last thing the user did on the map.
 */
public enum MapAction {
    UNDEFINED,
    ACTION_SELECT,
    ACTION_LOCATE,
    ACTION_CLEAR,
    ACTION_SCROLL
}
