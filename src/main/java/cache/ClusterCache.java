package cache;

import java.util.ArrayList;
import java.util.HashMap;

import model.ClusterGroup;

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
}
