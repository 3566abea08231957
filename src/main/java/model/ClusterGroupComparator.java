package model;

import java.util.Comparator;
import java.util.List;

import network.ClusterMap;
import network.ServiceInfo;

/**
 * Orders the line groups of a station for display: by mode, then by the name of their first line
 * as the map names it.
 */
public class ClusterGroupComparator implements Comparator<ClusterGroup> {
    private final ClusterMap map;

    public ClusterGroupComparator(ClusterMap map) {
        this.map = map;
    }

    @Override
    public int compare(ClusterGroup a, ClusterGroup b) {
        int byMode = String.valueOf(a.mode).compareTo(String.valueOf(b.mode));
        return byMode != 0 ? byMode : firstName(a).compareTo(firstName(b));
    }

    private String firstName(ClusterGroup group) {
        List<String> names = group.getServiceNames(map);
        return names.isEmpty() ? "" : names.get(0);
    }
}
