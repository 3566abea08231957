package network;

import org.json.JSONObject;

/**
 * A service (line) of the network map: its code, short code, the base service it is drawn as,
 * its mode, and whether it is a walk.
 */
public class ServiceInfo {
    public final String code;
    public final String shortCode;
    public final String baseService;
    public final String mode;
    public final boolean walking;

    ServiceInfo(JSONObject json) {
        code = json.optString("code");
        shortCode = json.optString("short_code", null);
        baseService = json.optString("base_service");
        mode = json.optString("mode");
        walking = json.optBoolean("walking");
    }

    public String getBaseService() {
        return baseService;
    }

    public boolean isWalking() {
        return walking;
    }
}
