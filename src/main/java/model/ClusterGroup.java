package model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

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

    @Override
    public String toString() {
        return code + " " + mode + " " + getServices();
    }
}
