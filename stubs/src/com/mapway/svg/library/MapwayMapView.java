package com.mapway.svg.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.map.bridge.MapActionListener;
import app.map.bridge.MapInteractionListener;
import app.map.bridge.MapJsBridge;
import app.map.bridge.MarkerInfo;
import app.map.bridge.PinchListener;
import app.map.bridge.RouteScroller;

/**
 * Stand-in for the maker's SVG map renderer view: a WebView that registers the JS bridge, forwards
 * the app's commands to the page with evaluateJavascript, keeps what it was given (markers, route,
 * zoom, bounds) and animates pans and zooms itself. The page that draws the map is not rebuilt:
 * its events come in through {@link #bridge}.
 */
public class MapwayMapView extends WebView {
    public static float defaultScale = 1f;

    /** Map width and height in map units, from the page's "initialised" event. */
    public int o;
    public int p;
    /** Bumped by each pan or zoom, so an older posted scroll sees it is stale. */
    public int scrollGeneration;
    public Object gestureListener;
    public final MapJsBridge bridge = new MapJsBridge();
    public final ScaleGestureDetector pinchDetector;
    protected float scale = defaultScale;

    public boolean showBackground = true;
    public int[] mapBounds;
    public JSONArray routeInfo;
    public String routeJson;
    public JSONObject routeBounds;
    public MarkerInfo fromMarker;
    public MarkerInfo toMarker;
    public Bitmap fromIcon;
    public Bitmap toIcon;
    public String lastScript;
    public ArrayList<JSONObject> panPath;
    private MapActionListener actionListener;
    private MapInteractionListener interactionListener;

    public MapwayMapView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MapwayMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bridge.mapView = this;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(bridge, "Android");
        pinchDetector = new ScaleGestureDetector(context, new PinchListener(this));
    }

    private void js(String script) {
        lastScript = script;
        evaluateJavascript(script, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinchDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public float getScale() {
        return scale;
    }

    public MapActionListener getActionListener() {
        return actionListener;
    }

    public void setActionListener(MapActionListener listener) {
        actionListener = listener;
    }

    public MapInteractionListener getInteractionListener() {
        return interactionListener;
    }

    public void setInteractionListener(MapInteractionListener listener) {
        interactionListener = listener;
    }

    public void enableShowBackground(boolean show) {
        showBackground = show;
        js("map.showBackground(" + show + ")");
    }

    /** The map's pixel bounds: left, top, right, bottom. */
    public void setMapBounds(int[] bounds) {
        mapBounds = bounds;
    }

    public void setRouteInfo(JSONArray clusters) {
        routeInfo = clusters;
    }

    public void addFromMarker(MarkerInfo marker) {
        addFromMarker(marker, null);
    }

    public void addFromMarker(MarkerInfo marker, Bitmap icon) {
        fromMarker = marker;
        fromIcon = icon;
        if (marker != null) marker.bitmap = icon;
        invalidate();
    }

    public void addToMarker(MarkerInfo marker) {
        addToMarker(marker, null);
    }

    public void addToMarker(MarkerInfo marker, Bitmap icon) {
        toMarker = marker;
        toIcon = icon;
        if (marker != null) marker.bitmap = icon;
        invalidate();
    }

    /** Zooms to the scale and centres the map point (x, y) over the duration. */
    public void scaleToAnimated(float scale, int x, int y, int duration) {
        this.scale = scale;
        scrollTo(x, y, duration);
    }

    public void scaleToAnimated(float scale, int x, int y) {
        scaleToAnimated(scale, x, y, 300);
    }

    public void panToPoint(int x, int y) {
        scrollTo(x, y, 300);
    }

    private void scrollTo(int x, int y, int duration) {
        new Handler(Looper.getMainLooper()).post(new RouteScroller(this, x, y, duration, ++scrollGeneration));
    }

    /** The page pans along the stations at the scale; their positions are the page's. */
    public void panAlongClusters(ArrayList<JSONObject> stations, float scale) {
        this.scale = scale;
        panPath = stations;
        js("map.panAlongClusters(" + new JSONArray(stations) + ", " + scale + ")");
    }

    public void stopAnyAnimations() {
        scrollGeneration++;
        panPath = null;
        js("map.stopAnimations()");
    }

    public void centreMap() {
        scrollTo(o / 2, p / 2, 300);
    }

    public float getMapZoomLevel() {
        return scale;
    }

    public float getMapZoomAtDeviceDensity() {
        return scale / getResources().getDisplayMetrics().density;
    }

    /** Asks the page for the station's position; it answers with a "station:locate" event. */
    public void locateStation(String code) {
        js("map.locateStation(" + JSONObject.quote(code) + ")");
    }

    public void clearInterchangeMarkers() {
        js("map.clearInterchangeMarkers()");
    }

    public void clearAllOverlays() {
        routeJson = null;
        routeInfo = null;
        js("map.clearAllOverlays()");
    }

    /** Draws the route ({"legs":[{service, clusters}]}); the page answers with "map:showRoute". */
    public void showRoute(String json) {
        routeJson = json;
        js("map.showRoute(" + json + ")");
    }

    /** Fits the map to the route's bounds. */
    public void zoomToBounds(JSONObject bounds) {
        routeBounds = bounds;
        js("map.zoomToBounds(" + bounds + ")");
    }
}
