package model;

/**
 * A point of interest a station was chosen for (pois.json: id, name, station).
 */
public class PointOfInterest {
    private final String id;
    private final String name;

    public PointOfInterest(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }
}
