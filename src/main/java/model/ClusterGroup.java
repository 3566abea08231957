package model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import cache.ClusterCache;
import network.ClusterMap;
import network.ServiceInfo;

/**
 * A group of services shown as one line row at a station: its code, mode and service codes.
 */
public class ClusterGroup {
    public String code;
    public String mode;
    public JSONArray serviceCodes;

    public List<String> getServices() {
        ArrayList<String> services = new ArrayList<>();
        if (serviceCodes != null) {
            for (int i = 0; i < serviceCodes.length(); i++) services.add(serviceCodes.optString(i));
        }
        return services;
    }

    /** The names of the group's lines (short code, else base service, else code), each once. */
    public List<String> getServiceNames(ClusterMap map) {
        ArrayList<String> names = new ArrayList<>();
        for (ServiceInfo service : ClusterCache.resolveServices(map, getServices())) {
            String name = service.shortCode != null && !service.shortCode.isEmpty() ? service.shortCode
                    : !service.baseService.isEmpty() ? service.baseService : service.code;
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    @Override
    public String toString() {
        return code + " " + mode + " " + getServices();
    }
}
