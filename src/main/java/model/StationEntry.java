package model;

import app.map.bridge.MarkerInfo;

/**
 * A station chosen as origin or destination: its code, the marker drawn for it, and the POI or
 * extra details it was chosen with.
 */
public class StationEntry {
    public String code;
    public MarkerInfo marker;
    public Object details;
    public PointOfInterest poi;

    public StationEntry(String code) {
        this.code = code;
    }

    public String getUid() {
        return code;
    }
}
