package app.route;

import org.json.JSONObject;

/**
 * The route icon store: the service icons read from icons.json.
 */
public class RouteLeg {
    public JSONObject iconData;

    public static RouteLeg create() {
        return new RouteLeg();
    }
}
