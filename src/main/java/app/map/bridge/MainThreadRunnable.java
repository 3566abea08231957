package app.map.bridge;

import app.route.map.RouteMapFragment;

/**
 * A page event run on the main thread. Kind 0: the user cleared the map, so both stations go.
 */
public final class MainThreadRunnable implements Runnable {
    public final MapJsBridge bridge;
    public final int kind;

    public MainThreadRunnable(MapJsBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void run() {
        MapActionListener listener = bridge.mapView.getActionListener();
        if (kind == 0 && listener != null) {
            ((RouteMapFragment) listener).clusterViewModel.resetState();
        }
    }
}
