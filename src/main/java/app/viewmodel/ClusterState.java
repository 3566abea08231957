/*
 * Holds the journey's chosen origin and destination entries and reads them under several alias
 * names, giving codes and display names that are null while an end is unset.
 */
package app.viewmodel;

import model.StationEntry;

/**
 * The chosen origin (from) and destination (to) on the map.
 */
public class ClusterState {
    public StationEntry from;
    public StationEntry to;

    public StationEntry getOrigin() {
        return from;
    }

    public void setOrigin(StationEntry origin) {
        from = origin;
    }

    public StationEntry getDestination() {
        return to;
    }

    public void setDestination(StationEntry destination) {
        to = destination;
    }

    public StationEntry getFromStation() {
        return from;
    }

    public StationEntry getToStation() {
        return to;
    }

    public String getFromId() {
        // Null until an origin is chosen; getFromCode returns the same value.
        return from == null ? null : from.code;
    }

    public String getFromCode() {
        return getFromId();
    }

    public String getToId() {
        // Null until a destination is chosen.
        return to == null ? null : to.code;
    }

    public String getToCode() {
        return getToId();
    }

    public String originName() {
        return nameOf(from);
    }

    public String destinationName() {
        return nameOf(to);
    }

    /** The marker's name when the entry has one, otherwise its code. */
    private static String nameOf(StationEntry entry) {
        // An unset end gives null; ClickListener finds no route until both from and to are set.
        if (entry == null) return null;
        return entry.marker != null && entry.marker.name != null ? entry.marker.name : entry.code;
    }
}
