/*
 * Parses the map text once into stations keyed by code in file order, services in file order, and
 * a flat stop list where each service's stops sit together, so a station's neighbours on a line
 * sit at index - 1 and index + 1 with the same serviceIndex.
 */
package network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The network map: stations, services and their stops, and the map's config (scales, city
 * position). Read from {"config":{...}, "stations":[{code, name, x, y, lat, lng}],
 * "services":[{code, short_code, base_service, mode, walking, stops:[station codes]}]}.
 */
public class ClusterMap {
    public static class Config {
        public final JSONObject json;

        Config(JSONObject json) {
            this.json = json;
        }
    }

    public final Config config;
    public final LinkedHashMap<String, Cluster> clusters = new LinkedHashMap<>();
    public final List<ServiceInfo> services = new ArrayList<>();
    public final List<Stop> stops = new ArrayList<>();

    public ClusterMap(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        JSONObject configJson = json.optJSONObject("config");
        // A missing config becomes an empty object, so config.json is never null.
        config = new Config(configJson == null ? new JSONObject() : configJson);
        JSONArray stations = json.getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            Cluster cluster = new Cluster();
            // getString makes the code required; the name falls back to the code, positions to 0.
            cluster.code = station.getString("code");
            cluster.name = station.optString("name", cluster.code);
            cluster.x = station.optInt("x");
            cluster.y = station.optInt("y");
            cluster.lat = station.optDouble("lat", 0.0);
            cluster.lng = station.optDouble("lng", 0.0);
            // A repeated code replaces the earlier station object but keeps its first place in the
            // LinkedHashMap's order.
            clusters.put(cluster.code, cluster);
        }
        JSONArray serviceArray = json.getJSONArray("services");
        for (int i = 0; i < serviceArray.length(); i++) {
            JSONObject service = serviceArray.getJSONObject(i);
            services.add(new ServiceInfo(service));
            JSONArray codes = service.getJSONArray("stops");
            for (int j = 0; j < codes.length(); j++) {
                Cluster cluster = clusters.get(codes.getString(j));
                // Stations are all read first, so a stop naming an unknown code aborts the whole
                // parse.
                if (cluster == null) throw new JSONException("unknown station " + codes.getString(j));
                // stops.size() before the add is the new stop's index: with 4 stops already read,
                // 4 is recorded.
                cluster.stopIndexes.add(stops.size());
                stops.add(new Stop(i, cluster.code));
            }
        }
    }

    public Cluster getStation(String code) {
        return clusters.get(code);
    }

    public Cluster findCluster(String code) {
        return clusters.get(code);
    }

    public ServiceInfo getServiceInfo(String code) {
        for (ServiceInfo service : services) {
            // The first service with a matching code wins; null when none has it.
            if (service.code.equals(code)) return service;
        }
        return null;
    }

    public ServiceInfo getService(String code) {
        return getServiceInfo(code);
    }

    /** The station closest to the given position, or null for a map without stations. */
    public Cluster findNearest(double lat, double lng) {
        Cluster nearest = null;
        double best = Double.MAX_VALUE;
        for (Cluster cluster : clusters.values()) {
            // Squared degree difference, enough to rank; ties keep the earlier station, as only a
            // strictly smaller value replaces it.
            double distance = (cluster.lat - lat) * (cluster.lat - lat) + (cluster.lng - lng) * (cluster.lng - lng);
            if (distance < best) {
                best = distance;
                nearest = cluster;
            }
        }
        return nearest;
    }
}
