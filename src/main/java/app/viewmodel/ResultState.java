package app.viewmodel;

/**
 * The state of the last journey search.
 */
public enum ResultState {
    NONE,
    FOUND
}
