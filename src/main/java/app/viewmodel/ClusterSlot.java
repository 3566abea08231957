package app.viewmodel;

/**
 * Which end of the journey a station fills: the origin (FROM) or the destination (TO).
 */
public enum ClusterSlot {
    FROM,
    TO
}
