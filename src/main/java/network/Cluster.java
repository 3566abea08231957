package network;

import java.util.ArrayList;
import java.util.List;

/**
 * A station of the network map: its code and name, its position on the map (x, y) and on the
 * globe (lat, lng), and the indexes of its stops in the map's stop list.
 */
public class Cluster {
    public String code;
    public String name;
    public int x;
    public int y;
    public double lat;
    public double lng;
    public final List<Integer> stopIndexes = new ArrayList<>();

    public String getName() {
        return name;
    }

    /** True when a walk of the map joins this station and the other one directly. */
    public boolean isInNetwork(String code, ClusterMap map) {
        for (int index : stopIndexes) {
            Stop stop = map.stops.get(index);
            if (!map.services.get(stop.serviceIndex).walking) continue;
            for (int next : new int[]{index - 1, index + 1}) {
                if (next >= 0 && next < map.stops.size() && map.stops.get(next).serviceIndex == stop.serviceIndex
                        && map.stops.get(next).code.equals(code)) return true;
            }
        }
        return false;
    }
}
