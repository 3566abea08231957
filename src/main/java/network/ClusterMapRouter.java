package network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Finds the path with the fewest stops between two stations, travelling along the services of
 * the network map (walks included).
 */
public class ClusterMapRouter {
    private final ClusterMap map;

    public ClusterMapRouter(ClusterMap map) {
        this.map = map;
    }

    /**
     * The stations of the path in order, each as {station code, code of the service that reached
     * it} (null for the first), or null when no path joins them.
     */
    public ArrayList<String[]> routeBetween(String from, String to) {
        if (map.getStation(from) == null || map.getStation(to) == null) return null;
        HashMap<String, String[]> reachedFrom = new HashMap<>();
        reachedFrom.put(from, new String[]{null, null});
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(from);
        while (!queue.isEmpty() && !reachedFrom.containsKey(to)) {
            String code = queue.poll();
            for (int index : map.getStation(code).stopIndexes) {
                int service = map.stops.get(index).serviceIndex;
                for (int next : new int[]{index - 1, index + 1}) {
                    if (next < 0 || next >= map.stops.size() || map.stops.get(next).serviceIndex != service) continue;
                    String nextCode = map.stops.get(next).code;
                    if (reachedFrom.containsKey(nextCode)) continue;
                    reachedFrom.put(nextCode, new String[]{code, map.services.get(service).code});
                    queue.add(nextCode);
                }
            }
        }
        if (!reachedFrom.containsKey(to)) return null;
        ArrayList<String[]> path = new ArrayList<>();
        for (String code = to; code != null; code = reachedFrom.get(code)[0]) {
            path.add(new String[]{code, reachedFrom.get(code)[1]});
        }
        Collections.reverse(path);
        return path;
    }
}
