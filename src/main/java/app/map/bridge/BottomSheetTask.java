/*
 * Packs one of two deferred actions into a Runnable. Each constructor fixes mode and fills the
 * shared target, state and data fields, and run dispatches on mode, so the casts in run hold only
 * for the constructor that built the task. Mode 0 logs the leg state through the bridge's
 * fragment, and mode 1 hands the stored view and state to the behavior.
 */
package app.map.bridge;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.route.map.RouteMapFragment;

import logging.AppLog;

import org.json.JSONObject;

public final class BottomSheetTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int state;
    /**
     * Holds a JSONObject, possibly null, in mode 0 and a View in mode 1.
     */
    public final Object data;

    // leg-shown task (mode 0)
    public BottomSheetTask(MapJsBridge bridge, int state, JSONObject dataArg) {
        this.mode = 0;
        this.target = bridge;
        this.state = state;
        this.data = dataArg;
    }

    // bottom sheet settle task (mode 1)
    public BottomSheetTask(BottomSheetBehavior behavior, View view, int state) {
        this.mode = 1;
        this.target = behavior;
        this.data = view;
        this.state = state;
    }

    @Override
    public void run() {
        if (mode == 0) {
            MapJsBridge bridge = (MapJsBridge) this.target;
            // The cast below assumes that any action listener is a RouteMapFragment, and another
            // listener type throws ClassCastException.
            if (bridge.mapView.getActionListener() != null) {
                RouteMapFragment fragment = (RouteMapFragment) bridge.mapView.getActionListener();
                fragment.getClass();
                AppLog.logDebug("I", "onLegShown [" + state + "]");
            }

            JSONObject data = (JSONObject) this.data;
            if (data != null) {
                int top = data.optInt("top");
                int bottom = data.optInt("bottom");
                int left = data.optInt("left");
                int right = data.optInt("right");
            }
        } else {
            ((BottomSheetBehavior) this.target).w((View) this.data, this.state, false);
        }
    }
}
