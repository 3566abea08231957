package routing;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A route between two stations: {"from", "to", "legs":[leg...]}.
 */
public class Route {
    public final JSONObject json;

    public Route(JSONObject json) {
        this.json = json;
    }

    public boolean isValid() {
        return json.optJSONArray("legs") != null;
    }

    public JSONArray getLegList() {
        return json.optJSONArray("legs");
    }

    public RouteLeg getLeg(int index) {
        return new RouteLeg(getLegList().optJSONObject(index));
    }

    public int getLegCount() {
        return getLegList().length();
    }

    /** The leg that starts at the station with this code, or null. */
    public RouteLeg getJourney(String stationId) {
        for (int i = 0; i < getLegCount(); i++) {
            if (getLeg(i).getStartCode().equals(stationId)) {
                return getLeg(i);
            }
        }
        return null;
    }
}
