package app.route.map;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

import logging.AppLog;

/**
 * The answer to the location permission request: a grant asks the map for the user's position.
 */
public final class PermissionCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final RouteMapFragment fragment;
    public final int kind;

    public PermissionCallback(RouteMapFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        boolean granted = result.containsValue(Boolean.TRUE);
        AppLog.info("I", "location permission granted [" + granted + "]");
        if (granted) fragment.routeViewModel.getLocationUpdate().setValue(Boolean.TRUE);
    }
}
