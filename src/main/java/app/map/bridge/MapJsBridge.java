package app.map.bridge;

import app.logging.DebugLogger;
import app.common.MapRunnable;
import logging.AppLog;
import app.maps.MultiTaskHolder;
import perf.PerfTracer;
import app.settings.CollectionSettings;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.firebase.perf.metrics.Trace;
import com.mapway.svg.library.MapwayMapView;

import app.route.map.RouteMapFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript interface through which the map web view reports its events.
 */
public final class MapJsBridge {
    /**
     * Read by the "initialised" and "map:showRoute" events and by showToast, so it must be
     * assigned before the page can send those.
     */
    public MapwayMapView mapView;

    @JavascriptInterface
    public void showLog(String info) {
        MapLog.log("logged[" + info + "]");
    }

    /**
     * Entry point for every map event. The web view calls JavaScript interface methods on its own
     * background thread, not the UI thread, so events that touch views are handed to the main
     * looper instead of being run here. A JSONException from a missing call "name" in
     * "map:apimetadata" reaches the caller.
     */
    @JavascriptInterface
    public void jsonHandler(String jsonString) throws JSONException {
        MapLog.debug("i", "receiveJson [" + jsonString + "]");
        // A null message is ignored. A message that fails to parse is logged and dropped without
        // rethrowing.
        if (jsonString != null) {
            JSONObject jsonData;
            try {
                jsonData = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonData = null;
            }
            if (jsonData != null) {
                // retrieve event
                String event = jsonData.optString("event");
                // retrieve data field
                JSONObject data = jsonData.optJSONObject("data");

                MapLog.log("event received [" + event + "]");

                // optString returns an empty string, never null, when "event" is missing, so such
                // a message falls through to the default branch.
                event.getClass();
                final MapwayMapView mapView = this.mapView;
                switch (event) {
                    case "initialised":
                        int mapWidth = data.optInt("width");
                        int mapHeight = data.optInt("height");

                        // the view is changed on the main thread, ahead of the runnable posted below
                        new Handler(Looper.getMainLooper()).post(() -> {
                            mapView.o = mapWidth;
                            mapView.p = mapHeight;

                            mapView.enableShowBackground(false);
                        });

                        // left, top, right, bottom
                        int[] pxBounds = new int[4];
                        // Without a "bounds" object the array keeps Java's default zeros, so the
                        // runnable always receives four values.
                        if (data.has("bounds")) {
                            JSONObject json = data.optJSONObject("bounds");
                            pxBounds[0] = json.optInt("left");
                            pxBounds[1] = json.optInt("top");
                            pxBounds[2] = json.optInt("right");
                            pxBounds[3] = json.optInt("bottom");
                        }

                        MapLog.log("init mapWidth[" + data.optInt("width") + "] mapHeight[" + data.optInt("height") + "]");
                        // The width and height above are posted first, so the runnable already
                        // sees them on the view.
                        new Handler(Looper.getMainLooper()).post(new MapRunnable(2, this, pxBounds));
                        break;
                    case "station:tap":
                        String name = data.optString("code");
                        JSONObject coords = data.optJSONObject("coords");
                        int x = coords.optInt("x");
                        int y = coords.optInt("y");
                        String alignment = data.optString("alignment");

                        MapLog.log("station tap x[" + x + "] y[" + y + "]");

                        // The final argument 0 marks a tap. "station:locate" posts the same task
                        // with 1.
                        new Handler(Looper.getMainLooper()).post(new StationTapTask(this, name, x, y, alignment, 0));
                        break;
                    case "debug":
                        MapLog.log("debug message");
                        break;
                    case "station:cleared":
                        String type = data.optString("type");
                        MapLog.log("station clear type[" + type + "]");
                        // 0 marks a cleared station. "station:nearest" reuses this runnable with 1
                        // and passes a station code instead of a type.
                        new Handler(Looper.getMainLooper()).post(new StationRunnable(this, type, 0));
                        break;
                    case "map:clear":
                        MapLog.log("mapclear");
                        new Handler(Looper.getMainLooper()).post(new MainThreadRunnable(this, 0));
                        break;
                    case "map:showRoute":
                        JSONObject bounds = data.optJSONObject("bounds");
                        JSONArray clusters = data.optJSONArray("clusters");

                        MapLog.log("showRoute bounds[" + bounds + "]");
                        MapLog.log("showRoute clusters[" + clusters + "]");

                        MapLog.debug("i", "clusters = " + clusters);
                        // Route clusters go to the view on the main thread at once, while the
                        // bounds are applied there 600 ms later.
                        new Handler(Looper.getMainLooper()).post(() -> mapView.setRouteInfo(clusters));

                        new Handler(Looper.getMainLooper()).postDelayed(new MapRunnable(3, this, bounds), 600);
                        break;
                    case "map:showLeg":
                        JSONObject bounds2 = data.optJSONObject("bounds");
                        int legIndex = data.optInt("leg");

                        MapLog.log("showLeg legIndex[" + legIndex + "]");

                        new Handler(Looper.getMainLooper()).post(new BottomSheetTask(this, legIndex, bounds2));
                        break;
                    case "station:locate":
                        String stationCode = data.optString("code");
                        JSONObject coordinates = data.optJSONObject("coords");
                        int stationX = coordinates.optInt("x");
                        int stationY = coordinates.optInt("y");
                        String alignment2 = data.optString("alignment");

                        MapLog.log("locate code[" + stationCode + "] [" + stationX + "][" + stationY + "]");

                        new Handler(Looper.getMainLooper()).post(new StationTapTask(this, stationCode, stationX, stationY, alignment2, 1));
                        break;
                    case "station:nearest":
                        String code2 = data.optString("code");
                        new Handler(Looper.getMainLooper()).post(new StationRunnable(this, code2, 1));
                        break;
                    case "map:apimetadata":
                        JSONArray calls = data.optJSONArray("calls");
                        // Only entries 1 and 2 of "calls" are read, and entry 0 is skipped.
                        // getString throws if either entry has no "name".
                        JSONObject call = calls.optJSONObject(1);
                        JSONObject call2 = calls.optJSONObject(2);
                        String call1Text = call.getString("name");
                        String call2Text = call2.getString("name");
                        MapLog.log(call1Text);
                        new Handler(Looper.getMainLooper()).post(new MapApiRunnable(this, call1Text, call2Text, 0));
                        break;
                    case "trace:start":
                        String traceName1 = data.optString("traceName");
                        showLog("start trace [" + traceName1 + "]");
                        BaseBundle bundle1 = TraceBundles.toBundle(data);
                        MultiTaskHolder task = MapCallbacks.callback;
                        // If no holder is registered, the event is dropped without logging.
                        if (task != null) {
                            Boolean bool = PerfTracer.getInstance().enabledOverride;
                            // A non-null override wins over the collection setting. The break
                            // leaves the switch, so no trace is created.
                            if (!(bool != null ? bool.booleanValue() : CollectionSettings.getInstance().isCollectionEnabled())) {
                                AppLog.debug("I", "onStartPerformanceTrace monitoring disabled");
                                // monitoring disabled
                                break;
                            }

                            // start performance trace
                            PerfTracer.getInstance().getClass();
                            Trace trace1 = Trace.create(traceName1);
                            // add attributes
                            for (String key : bundle1.keySet()) {
                                trace1.putAttribute(key, bundle1.getString(key));
                            }
                            trace1.start();

                            RouteMapFragment fragment = (RouteMapFragment) task.value;
                            // Traces are kept by name so that the matching "trace:stop" can find
                            // this one.
                            fragment.markerCache.put(traceName1, trace1);
                            AppLog.debug("I", "onStartPerformanceTrace [" + traceName1 + "] [" + bundle1 + "]");
                        }
                        break;
                    case "trace:stop":
                        String traceName2 = data.optString("traceName");
                        showLog("end trace [" + traceName2 + "]");
                        BaseBundle bundle2 = TraceBundles.toBundle(data);
                        MultiTaskHolder task2 = MapCallbacks.callback;
                        if (task2 != null) {
                            Boolean bool = PerfTracer.getInstance().enabledOverride;
                            if (!(bool != null ? bool.booleanValue() : CollectionSettings.getInstance().isCollectionEnabled())) {
                                AppLog.debug("I", "onStopPerformanceTrace monitoring disabled");
                                // monitoring disabled
                                break;
                            }

                            RouteMapFragment fragment = (RouteMapFragment) task2.value;
                            // Looked up by the same name used at start. Attributes sent with the
                            // stop are added before the trace ends.
                            Trace trace2 = (Trace) fragment.markerCache.get(traceName2);
                            if (trace2 != null) {
                                // add attributes
                                for (String key : bundle2.keySet()) {
                                    trace2.putAttribute(key, bundle2.getString(key));
                                }
                                // stop performance trace
                                trace2.stop();
                                // Removing the entry means a repeated stop for this name takes the
                                // "not found" path.
                                fragment.markerCache.remove(traceName2);
                                AppLog.debug("I", "onStopPerformanceTrace [" + traceName2 + "] [" + bundle2 + "]");
                            } else {
                                DebugLogger.logParts("onStopPerformanceTrace [", traceName2, "] not found", "I");
                            }
                        }
                        break;
                    default:
                        // Unknown events are logged twice, through the error log and the plain
                        // log, and are otherwise ignored.
                        MapLog.error("i", "Unknown JS event [" + event + "] received");
                        MapLog.log("Unknown JS event [" + event + "] received");
                        break;
                }
            }
        }
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mapView.getContext(), toast, Toast.LENGTH_SHORT).show();
    }
}
