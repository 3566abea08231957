package routing;

import org.json.JSONObject;

/**
 * One leg of a route: {"service", "start":{"code","name"}, "end":{...}, "intermediate_stops":[{"code","name"}]}.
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
        return json.optJSONObject("start").optString("code");
    }

    public String getEndCode() {
        return json.optJSONObject("end").optString("code");
    }

    public String describe() {
        return getService() + " " + getStartCode() + " > " + getEndCode();
    }
}
