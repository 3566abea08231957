package model;

import java.util.ArrayList;
import java.util.List;

import network.ServiceInfo;

/**
 * A line row of the station sheet: a mode and its services, and the cluster group it was made from
 * (none for rows grouped by mode).
 */
public class DisplayGroup {
    public final String mode;
    public final List<ServiceInfo> services;
    public ClusterGroup group;

    public DisplayGroup(String mode, List<ServiceInfo> services) {
        this.mode = mode;
        this.services = services == null ? new ArrayList<>() : services;
    }
}
