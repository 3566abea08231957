package model;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The POI store: the POI data read from the map folder.
 */
public class StationCache {
    public String tag;
    public HashMap<String, Object> entries;
    public JSONObject poiData;
}
