package cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.ClusterGroup;
import network.ClusterMap;
import network.ServiceInfo;

/**
 * The line groupings of each station, from networkGroupings.json.
 */
public class ClusterCache {
    public static ClusterCache instance;

    /** Station code to its groups. */
    public HashMap<String, ArrayList<ClusterGroup>> clusters;

    public HashMap<String, ArrayList<ClusterGroup>> getGroupsByStation() {
        return clusters;
    }

    /** The map's services of the given codes; codes the map does not know are left out. */
    public static List<ServiceInfo> resolveServices(ClusterMap map, List<String> codes) {
        ArrayList<ServiceInfo> services = new ArrayList<>();
        for (String code : codes) {
            ServiceInfo service = map.getService(code);
            if (service != null) services.add(service);
        }
        return services;
    }
}
