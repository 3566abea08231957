/*
 * Bridges JavaScript in the map web view to native code: the page calls showLog, showToast and
 * jsonHandler. jsonHandler parses a JSON envelope carrying an "event" name and a "data" object,
 * then dispatches on the name. Because JavascriptInterface methods are invoked off the main
 * thread, most cases read their values at once and post a task to the main looper to update the
 * map view or fragment. The mapView field must be set before the page starts calling in. The
 * trace:start and trace:stop events pair up through the route map fragment's markerCache, where
 * running Firebase performance traces are kept by name.
 */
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
     * Read by the initialised and map:showRoute handlers and by showToast; it has to be assigned
     * before the page sends those calls.
     */
    public MapwayMapView mapView;

    /**
     * Also called from the trace cases, so trace names appear in the same log.
     */
    @JavascriptInterface
    public void showLog(String info) {
        MapLog.log("logged[" + info + "]");
    }

    /**
     * Null input is ignored, and unparsable JSON only prints a stack trace. A message with no
     * "event" key yields an empty name, which reaches the default case. The declared JSONException
     * can escape from the getString calls in map:apimetadata.
     */
    @JavascriptInterface
    public void jsonHandler(String jsonString) throws JSONException {
        MapLog.debug("i", "receiveJson [" + jsonString + "]");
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

                event.getClass();
                // Copied into a final local so the posted lambdas can capture it; they use the
                // view present now, even if the field is reassigned before they run.
                final MapwayMapView mapView = this.mapView;
                switch (event) {
                    case "initialised":
                        // optInt gives 0 when a key is missing, so absent sizes become 0 on the
                        // view.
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
                        // Without a "bounds" object all four entries stay 0, and the array is
                        // still posted.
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
                        // code and alignment default to empty strings and a missing x or y to 0,
                        // but coords itself must be present.
                        String name = data.optString("code");
                        JSONObject coords = data.optJSONObject("coords");
                        int x = coords.optInt("x");
                        int y = coords.optInt("y");
                        String alignment = data.optString("alignment");

                        MapLog.log("station tap x[" + x + "] y[" + y + "]");

                        // The final argument 0 marks a tap; station:locate posts the same task
                        // with 1.
                        new Handler(Looper.getMainLooper()).post(new StationTapTask(this, name, x, y, alignment, 0));
                        break;
                    case "debug":
                        MapLog.log("debug message");
                        break;
                    case "station:cleared":
                        String type = data.optString("type");
                        MapLog.log("station clear type[" + type + "]");
                        // StationRunnable takes 0 here with a clear type, and 1 in
                        // station:nearest, where the string is a station code instead.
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

                        // MapRunnable is given 3 here and 2 in the initialised case, with the
                        // bounds object as its payload; bounds is null when the message lacks it.
                        new Handler(Looper.getMainLooper()).postDelayed(new MapRunnable(3, this, bounds), 600);
                        break;
                    case "map:showLeg":
                        JSONObject legBounds = data.optJSONObject("bounds");
                        // The leg index defaults to 0 when missing.
                        int legIndex = data.optInt("leg");

                        MapLog.log("showLeg legIndex[" + legIndex + "]");

                        new Handler(Looper.getMainLooper()).post(new BottomSheetTask(this, legIndex, legBounds));
                        break;
                    case "station:locate":
                        String stationCode = data.optString("code");
                        JSONObject coordinates = data.optJSONObject("coords");
                        int stationX = coordinates.optInt("x");
                        int stationY = coordinates.optInt("y");
                        String locateAlignment = data.optString("alignment");

                        MapLog.log("locate code[" + stationCode + "] [" + stationX + "][" + stationY + "]");

                        new Handler(Looper.getMainLooper()).post(new StationTapTask(this, stationCode, stationX, stationY, locateAlignment, 1));
                        break;
                    case "station:nearest":
                        String nearestCode = data.optString("code");
                        new Handler(Looper.getMainLooper()).post(new StationRunnable(this, nearestCode, 1));
                        break;
                    case "map:apimetadata":
                        JSONArray calls = data.optJSONArray("calls");
                        // Indexes 1 and 2 are read, the second and third entries, so calls must
                        // hold at least three objects; entry 0 is never used. A missing "name"
                        // makes getString throw JSONException out of jsonHandler.
                        JSONObject firstCall = calls.optJSONObject(1);
                        JSONObject secondCall = calls.optJSONObject(2);
                        String call1Text = firstCall.getString("name");
                        String call2Text = secondCall.getString("name");
                        MapLog.log(call1Text);
                        // Only the first name is logged, but both are handed to the main-thread
                        // task.
                        new Handler(Looper.getMainLooper()).post(new MapApiRunnable(this, call1Text, call2Text, 0));
                        break;
                    case "trace:start":
                        String startTraceName = data.optString("traceName");
                        showLog("start trace [" + startTraceName + "]");
                        BaseBundle startAttributes = TraceBundles.toBundle(data);
                        // The registered callback is read at event time; with none registered, the
                        // event only produces the log line above.
                        MultiTaskHolder task = MapCallbacks.callback;
                        if (task != null) {
                            Boolean enabledOverride = PerfTracer.getInstance().enabledOverride;
                            // An explicit enabledOverride decides on its own, and only when it is
                            // null does the collection setting apply. For example, an override of
                            // false skips tracing even with collection enabled. The break here
                            // leaves the switch, so no trace is started.
                            if (!(enabledOverride != null ? enabledOverride.booleanValue() : CollectionSettings.getInstance().isCollectionEnabled())) {
                                AppLog.debug("I", "onStartPerformanceTrace monitoring disabled");
                                // monitoring disabled
                                break;
                            }

                            // start performance trace
                            PerfTracer.getInstance().getClass();
                            // Trace.create builds the trace without starting it; start is called
                            // only after every message attribute has been attached.
                            Trace startTrace = Trace.create(startTraceName);
                            // add attributes
                            for (String key : startAttributes.keySet()) {
                                startTrace.putAttribute(key, startAttributes.getString(key));
                            }
                            startTrace.start();

                            // The callback's value is cast to RouteMapFragment, so any other
                            // holder value fails the cast here. The started trace is cached under
                            // its name for trace:stop to find.
                            RouteMapFragment fragment = (RouteMapFragment) task.value;
                            fragment.markerCache.put(startTraceName, startTrace);
                            AppLog.debug("I", "onStartPerformanceTrace [" + startTraceName + "] [" + startAttributes + "]");
                        }
                        break;
                    case "trace:stop":
                        String stopTraceName = data.optString("traceName");
                        showLog("end trace [" + stopTraceName + "]");
                        BaseBundle stopAttributes = TraceBundles.toBundle(data);
                        MultiTaskHolder stopCallback = MapCallbacks.callback;
                        if (stopCallback != null) {
                            // Same gate as trace:start; if monitoring is turned off between the
                            // two events, the running trace is neither stopped nor removed from
                            // the cache.
                            Boolean enabledOverride = PerfTracer.getInstance().enabledOverride;
                            if (!(enabledOverride != null ? enabledOverride.booleanValue() : CollectionSettings.getInstance().isCollectionEnabled())) {
                                AppLog.debug("I", "onStopPerformanceTrace monitoring disabled");
                                // monitoring disabled
                                break;
                            }

                            RouteMapFragment fragment = (RouteMapFragment) stopCallback.value;
                            // The lookup is by name alone, so a stop must repeat the exact
                            // traceName of its start.
                            Trace stopTrace = (Trace) fragment.markerCache.get(stopTraceName);
                            if (stopTrace != null) {
                                // add attributes
                                for (String key : stopAttributes.keySet()) {
                                    stopTrace.putAttribute(key, stopAttributes.getString(key));
                                }
                                // stop performance trace
                                stopTrace.stop();
                                // Removing the entry after stop means a second stop with the same
                                // name takes the not-found branch.
                                fragment.markerCache.remove(stopTraceName);
                                AppLog.debug("I", "onStopPerformanceTrace [" + stopTraceName + "] [" + stopAttributes + "]");
                            } else {
                                DebugLogger.logParts("onStopPerformanceTrace [", stopTraceName, "] not found", "I");
                            }
                        }
                        break;
                    default:
                        // Unknown names, including the empty name from a message without "event",
                        // are logged twice, once as an error and once as a plain log, and are
                        // otherwise ignored.
                        MapLog.error("i", "Unknown JS event [" + event + "] received");
                        MapLog.log("Unknown JS event [" + event + "] received");
                        break;
                }
            }
        }
    }

    @JavascriptInterface
    public void showToast(String toast) {
        // Uses the map view's context, so mapView must already be assigned.
        Toast.makeText(mapView.getContext(), toast, Toast.LENGTH_SHORT).show();
    }
}
