package app.common;

import org.json.JSONObject;

import app.map.bridge.MapJsBridge;
import app.route.map.RouteMapFragment;

/**
 * A map page event run on the main thread. Kind 2 ("initialised"): the map gets its pixel bounds,
 * the map-load trace ends and the map centres on its opening point. Kind 3 ("map:showRoute"): the
 * map fits the route's bounds.
 */
public final class MapRunnable implements Runnable {
    public final int kind;
    public final MapJsBridge bridge;
    public final Object arg;

    public MapRunnable(int kind, MapJsBridge bridge, Object arg) {
        this.kind = kind;
        this.bridge = bridge;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 3) {
            bridge.mapView.zoomToBounds((JSONObject) arg);
            return;
        }
        bridge.mapView.setMapBounds((int[]) arg);
        RouteMapFragment fragment = (RouteMapFragment) bridge.mapView.getActionListener();
        if (fragment == null) return;
        if (fragment.mapLoadTrace != null) {
            fragment.mapLoadTrace.stop();
            fragment.mapLoadTrace = null;
        }
        if (fragment.clusterViewModel.getMapLiveData().getValue() != null) {
            fragment.showMapOpeningPoint();
        }
        // the map is shown: a map view for the map tooltips, and their check
        fragment.countForTooltips("map_viewed_count");
    }
}
