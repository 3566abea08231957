package app.map.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.maps.MultiTaskHolder;

import model.StationEntry;
import network.ClusterMap;
import routing.Route;

/**
 * Builds the route the map shows from a path the router found, and holds the map fragment's
 * registration for the page's trace events.
 */
public final class MapCallbacks {
    /** The map fragment's holder, registered when its view is made; the page's trace events reach the fragment through it. */
    public static MultiTaskHolder callback;

    private MapCallbacks() {
    }

    /**
     * Turns the path ({station code, service that reached it} per station) into a route whose
     * legs each run on one service; a change of service starts a new leg. Each stop carries its
     * code and the map's station name. No path gives null.
     */
    public static Route buildRoute(ClusterMap map, StationEntry from, StationEntry to, List<String[]> path) throws JSONException {
        if (path == null) return null;
        JSONArray legs = new JSONArray();
        JSONObject leg = null;
        for (int i = 1; i < path.size(); i++) {
            String service = path.get(i)[1];
            if (leg == null || !service.equals(leg.getString("service"))) {
                leg = new JSONObject().put("service", service).put("start", stop(map, path.get(i - 1)[0]))
                        .put("intermediate_stops_plus", new JSONArray());
                legs.put(leg);
            } else {
                leg.getJSONArray("intermediate_stops_plus").put(leg.get("end"));
            }
            leg.put("end", stop(map, path.get(i)[0]));
        }
        return new Route(new JSONObject().put("from", from.code).put("to", to.code).put("legs", legs));
    }

    private static JSONObject stop(ClusterMap map, String code) throws JSONException {
        return new JSONObject().put("code", code).put("name", map.findCluster(code).name);
    }
}
