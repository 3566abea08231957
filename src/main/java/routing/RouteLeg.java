/*
 * Wraps one leg's JSON and reads its service, endpoint station codes and passing stops from it
 * without changing it. Route builds one of these per leg and matches getStartCode against a
 * station code to find the leg that starts there.
 */
package routing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a route: {"service", "start":{"code","name"}, "end":{...}, "intermediate_stops_plus":[{"code","name"}]}.
 */
public class RouteLeg {
    public final JSONObject json;

    public RouteLeg(JSONObject json) {
        this.json = json;
    }

    public String getService() {
        return json.optString("service");
    }

    public String getStartCode() {
        // optJSONObject gives null when "start" is missing or not an object, so this line expects
        // it to be present. optString then gives "" for a missing code.
        return json.optJSONObject("start").optString("code");
    }

    public String getEndCode() {
        return json.optJSONObject("end").optString("code");
    }

    /** The stops the leg passes between its start and end. */
    public List<JSONObject> intermediateStops() {
        List<JSONObject> stops = new ArrayList<>();
        JSONArray array = json.optJSONArray("intermediate_stops_plus");
        // A missing array gives an empty list. An element that is not an object adds null to the
        // list.
        for (int i = 0; array != null && i < array.length(); i++) {
            stops.add(array.optJSONObject(i));
        }
        return stops;
    }

    public String describe() {
        // For service "A", start "X1" and end "Y2", this returns "A X1 > Y2".
        return getService() + " " + getStartCode() + " > " + getEndCode();
    }
}
