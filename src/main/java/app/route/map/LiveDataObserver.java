/*
 * Dispatches LiveData changes to the map fragment by a kind fixed at construction, so one class
 * serves several observers: permission and reload kinds act only on a true value, sheet and mode
 * kinds re-run the card helpers in c, other listed kinds pass the value to the fragment, and the
 * rest are only logged.
 */
package app.route.map;

import android.Manifest;

import androidx.lifecycle.Observer;

import org.json.JSONObject;

import logging.AppLog;
import routing.Route;

/**
 * The map fragment's view-model observers, by kind: 0 permission request, 3 station sheet state,
 * 4 route sheet state, 5 and 6 map mode (station card and button, route card), 9 chosen stations,
 * 10 map reload, 12 route, 13 leg highlight. The other kinds are only logged.
 */
public final class LiveDataObserver implements Observer<Object> {
    public final RouteMapFragment fragment;
    public final int kind;

    public LiveDataObserver(RouteMapFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        RouteMapFragment f = fragment;
        switch (kind) {
            case 0:
                if (Boolean.TRUE.equals(value)) {
                    // Asks for fine and coarse location together; a false or null value asks for
                    // nothing.
                    f.permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                }
                break;
            case 3:
                // D shows the find-route button only at map mode 2, and the station card only at
                // mode 1.
                com.bumptech.glide.c.D(f.getResources(), f.routeViewModel, f.floatingButton, f.stationCard, false);
                break;
            case 5:
                com.bumptech.glide.c.D(f.getResources(), f.routeViewModel, f.floatingButton, f.stationCard, false);
                f.updateCardImages();
                break;
            case 4:
            case 6:
                // A shows the route card only while a route and both station names exist, and then
                // hides the station card.
                com.bumptech.glide.c.A(f.getResources(), f.routeViewModel, f.clusterViewModel, f.routeCard, f.stationCard);
                break;
            case 9:
                f.onFromOrTwoChanged();
                break;
            case 10:
                if (Boolean.TRUE.equals(value)) f.clusterViewModel.reloadMap(f.requireContext());
                break;
            case 12:
                f.showRoute((Route) value);
                break;
            case 13:
                f.highlightRouteLeg((JSONObject) value);
                break;
            default:
                AppLog.debug("I", "observer [" + kind + "] value [" + value + "]");
                break;
        }
    }
}
