package app.map.bridge;

import app.route.map.MarkerType;
import app.route.map.RouteMapFragment;

/**
 * A station event of the page, run on the main thread. Mode 0: a from or to marker was cleared
 * (arg is "from" or "to"). Mode 1: the page found the station nearest to the user (arg is its
 * code), which the map pans to.
 */
public final class StationRunnable implements Runnable {
    public final MapJsBridge bridge;
    public final String arg;
    public final int mode;

    public StationRunnable(MapJsBridge bridge, String arg, int mode) {
        this.bridge = bridge;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public void run() {
        MapActionListener listener = bridge.mapView.getActionListener();
        if (listener == null) return;
        RouteMapFragment fragment = (RouteMapFragment) listener;
        if (mode == 0) {
            fragment.onStationCleared("to".equalsIgnoreCase(arg));
        } else {
            fragment.stationModes.put(arg, MarkerType.PAN);
            fragment.mapView.locateStation(arg);
        }
    }
}
