/*
 * Handles a station event from the map bridge for the RouteMapFragment that is the map view's
 * action listener, and does nothing when there is no listener. Mode 0 is a tap. It is dropped
 * while the "search" check holds or when the station is missing from the cluster map. Otherwise it
 * is logged to analytics and, outside "stepthrough", turns the tapped station into the from or to
 * selection in a copy of the cluster state, which is then published. Any other mode is a located
 * station: its stationModes entry decides whether to zoom in, draw a lone marker or refresh the
 * from/to marker, and after that the map zooms or pans to the point.
 */
package app.map.bridge;

import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;

import com.applovin.impl.Q0_2;
import com.google.firebase.perf.metrics.Trace;
import com.mapway.analytics.AnalyticsManager;
import com.mapway.isubway.R;
import com.mapway.svg.library.MapwayMapView;

import app.route.map.MarkerType;
import app.route.map.RouteMapFragment;
import app.viewmodel.ClusterSlot;
import app.viewmodel.ClusterState;
import app.viewmodel.MapAction;
import app.viewmodel.MapViewModel;

import logging.AppLog;

import app.tooltip.TooltipHandler;

import model.StationEntry;

import perf.PerfTracer;

import network.ClusterMap;

import app.remotemap.MarkerIcons;

import java.util.Objects;

import org.json.JSONObject;

public final class StationTapTask implements Runnable {
    public final MapJsBridge holder;
    /**
     * Copied into the source field of each marker built here.
     */
    public final String label;
    /**
     * 0 selects the tap path, and every other value takes the located path.
     */
    public final int mode;
    public final String stationId;
    /**
     * x and y are stored on the markers and passed to the zoom and pan calls as the focus point.
     */
    public final int x;
    public final int y;

    public StationTapTask(MapJsBridge mapJsBridge, String stationId, int x, int y, String label, int mode) {
        this.mode = mode;
        this.holder = mapJsBridge;
        this.stationId = stationId;
        this.x = x;
        this.y = y;
        this.label = label;
    }

    @Override
    public final void run() {
        String label = this.label;
        int y = this.y;
        int x = this.x;
        String stationId = this.stationId;
        MapJsBridge mapJsBridge = this.holder;
        switch (this.mode) {
            case 0:
                if (mapJsBridge.mapView.getActionListener() != null) {
                    RouteMapFragment routeMapFragment = (RouteMapFragment) mapJsBridge.mapView.getActionListener();
                    routeMapFragment.getClass();
                    // Every return after this point stops the trace, so any new early exit must
                    // stop it too.
                    Trace trace = PerfTracer.startTrace("stationTap");
                    AppLog.logError("I", "station tapped " + stationId);
                    AppLog.logDebug("I", "station tapped " + stationId);
                    AppLog.logDebug("I", "active fragment = " + ((String) routeMapFragment.routeViewModel.getClustersLiveData().getValue()));
                    if (Q0_2.t(routeMapFragment.routeViewModel, "search")) {
                        AppLog.logDebug("I", "search is active, tap disabled");
                        trace.stop();
                        return;
                    }
                    // The station must be known to the current cluster map. The same lookup is
                    // repeated below to fill the marker and relies on this check.
                    if (routeMapFragment.clusterViewModel.getMapLiveData().getValue() != null && ((ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue()).getStation(stationId) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("identifier", stationId);
                        bundle.putString("map_type", "network");
                        AnalyticsManager.getInstance().logEvent("MapView_Map_TapStation", bundle);
                        if (!Q0_2.t(routeMapFragment.routeViewModel, "stepthrough")) {
                            // Outside stepthrough the route action becomes ACTION_SELECT.
                            // clusterState is read only to compare ids, while edits go to
                            // stateCopy, which is then set on the LiveData so observers receive a
                            // new value.
                            routeMapFragment.routeViewModel.getRouteLiveData().setValue(MapAction.ACTION_SELECT);
                            ClusterState clusterState = (ClusterState) routeMapFragment.clusterViewModel.getStateLiveData().getValue();
                            ClusterState stateCopy = routeMapFragment.clusterViewModel.getStateCopy();
                            // Any direction other than FROM is treated as the to slot.
                            if (routeMapFragment.clusterViewModel.getDirectionLiveData().getValue() == ClusterSlot.FROM) {
                                // A station different from the current from id becomes the new
                                // from entry. It carries a marker built from the tap point, the
                                // label, the station name and the TooltipHandler form of that
                                // name.
                                if (!stationId.equals(clusterState.getFromId())) {
                                    stateCopy.from = new StationEntry(stationId);
                                    MarkerInfo markerInfo = new MarkerInfo();
                                    markerInfo.x = x;
                                    markerInfo.y = y;
                                    markerInfo.source = label;
                                    markerInfo.name = ((ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue()).getStation(stationId).getName();
                                    markerInfo.address = TooltipHandler.getFirstInstance().resolveName(((ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue()).getStation(stationId).getName());
                                    stateCopy.from.marker = markerInfo;
                                } else {
                                    AppLog.logDebug("I", "unselect to");
                                    stateCopy.to = null;
                                }
                                routeMapFragment.clusterViewModel.getStateLiveData().setValue(stateCopy);
                            } else if (!stationId.equals(clusterState.getToId())) {
                                stateCopy.to = new StationEntry(stationId);
                                MarkerInfo markerInfo = new MarkerInfo();
                                markerInfo.x = x;
                                markerInfo.y = y;
                                markerInfo.source = label;
                                markerInfo.name = ((ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue()).getStation(stationId).getName();
                                markerInfo.address = TooltipHandler.getFirstInstance().resolveName(((ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue()).getStation(stationId).getName());
                                stateCopy.to.marker = markerInfo;
                                routeMapFragment.clusterViewModel.getStateLiveData().setValue(stateCopy);
                            } else {
                                AppLog.logDebug("I", "unselect from");
                                stateCopy.from = null;
                                routeMapFragment.clusterViewModel.getStateLiveData().setValue(stateCopy);
                            }
                            // Counted on every selection path outside stepthrough, whichever slot
                            // changed.
                            routeMapFragment.countForTooltips("map_tapped_count");
                        }
                        trace.stop();
                        return;
                    }
                    // Reached when the cluster map is null or lacks the station, and the tap is
                    // dropped without analytics.
                    AppLog.logWarning("I", "station does not exist, ignore");
                    trace.stop();
                    return;
                }
                return;
            default:
                if (mapJsBridge.mapView.getActionListener() != null) {
                    RouteMapFragment routeMapFragment = (RouteMapFragment) mapJsBridge.mapView.getActionListener();
                    routeMapFragment.getClass();
                    AppLog.logDebug("I", "station located " + stationId);
                    MapViewModel mapViewModel = routeMapFragment.clusterViewModel;
                    if (mapViewModel != null) {
                        if (mapViewModel.getMapLiveData().getValue() != null) {
                            // markerType is null when the station has no entry. Then none of the
                            // branches below match, and control goes straight to the zoom or pan
                            // step.
                            MarkerType markerType = (MarkerType) routeMapFragment.stationModes.get(stationId);
                            // When the fragment is hidden or has no activity, no marker work
                            // happens. The route action is set to ACTION_LOCATE, and the zoom or
                            // pan step below still runs.
                            if (routeMapFragment.isVisible() && routeMapFragment.getActivity() != null) {
                                if (markerType == MarkerType.MAP_OPEN) {
                                    AppLog.logDebug("I", "station map open pan");
                                    // Zooms to four times the screen density around the point over
                                    // 200 and stops there, so at density 2.0 the target scale is
                                    // 8.
                                    routeMapFragment.mapView.scaleToAnimated(routeMapFragment.getResources().getDisplayMetrics().density * 4.0f, x, y, 200);
                                    return;
                                } else if (markerType != MarkerType.FROM_MARKER_ONLY && markerType != MarkerType.TO_MARKER_ONLY) {
                                    if (markerType == MarkerType.FROM || markerType == MarkerType.TO) {
                                        // The marker goes onto the matching entry of the copy only
                                        // if that entry exists, but the copy is published either
                                        // way and control falls through to the zoom or pan step.
                                        ClusterState stateCopy = routeMapFragment.clusterViewModel.getStateCopy();
                                        MarkerInfo markerInfo = new MarkerInfo();
                                        markerInfo.x = x;
                                        markerInfo.y = y;
                                        markerInfo.source = label;
                                        markerInfo.name = ((ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue()).getStation(stationId).getName();
                                        markerInfo.address = TooltipHandler.getFirstInstance().resolveName(((ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue()).getStation(stationId).getName());
                                        if (markerType == MarkerType.FROM) {
                                            StationEntry fromEntry = stateCopy.from;
                                            if (fromEntry != null) {
                                                fromEntry.marker = markerInfo;
                                            }
                                        } else if (markerType == MarkerType.TO && stateCopy.to != null) {
                                            stateCopy.to.marker = markerInfo;
                                        }
                                        routeMapFragment.clusterViewModel.getStateLiveData().setValue(stateCopy);
                                    }
                                } else {
                                    MarkerInfo markerInfo = new MarkerInfo();
                                    markerInfo.x = x;
                                    markerInfo.y = y;
                                    markerInfo.source = label;
                                    markerInfo.name = ((ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue()).getStation(stationId).getName();
                                    markerInfo.address = TooltipHandler.getFirstInstance().resolveName(((ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue()).getStation(stationId).getName());
                                    // Marker-only types draw a lone from or to marker on the map
                                    // view, leave the cluster state alone and return without
                                    // zooming or panning.
                                    if (markerType == MarkerType.FROM_MARKER_ONLY) {
                                        routeMapFragment.mapView.addFromMarker(markerInfo, MarkerIcons.fromDrawable(ResourcesCompat.getDrawable(routeMapFragment.getResources(), R.drawable.marker_from, null)));
                                    }
                                    if (markerType == MarkerType.TO_MARKER_ONLY) {
                                        routeMapFragment.mapView.addToMarker(markerInfo, MarkerIcons.fromDrawable(ResourcesCompat.getDrawable(routeMapFragment.getResources(), R.drawable.marker_to, null)));
                                    }
                                    return;
                                }
                            } else {
                                routeMapFragment.routeViewModel.getRouteLiveData().setValue(MapAction.ACTION_LOCATE);
                            }
                            if (!routeMapFragment.restoredFromState && routeMapFragment.getContext() != null) {
                                AppLog.logDebug("I", "onStationLocated [" + routeMapFragment.mapView.getMapZoomAtDeviceDensity() + "] [" + routeMapFragment.mapView.getMapZoomLevel() + "]");
                                // Below a zoom level of 3.4 times density (10.2 at density 3.0)
                                // the map zooms in on the point. At or above it the map only pans
                                // there.
                                if (routeMapFragment.mapView.getMapZoomLevel() < routeMapFragment.getResources().getDisplayMetrics().density * 3.4f) {
                                    MapwayMapView mapwayMapView = routeMapFragment.mapView;
                                    // A non-zero userPanScale is used as it is, and only the
                                    // config fallback is multiplied by density.
                                    float scale = routeMapFragment.userPanScale;
                                    if (scale == 0.0f) {
                                        ClusterMap clusterMap = (ClusterMap) routeMapFragment.clusterViewModel.getMapLiveData().getValue();
                                        // The map was checked non-null above, but it is read again
                                        // here, and this throws NullPointerException if it has
                                        // been cleared since.
                                        Objects.requireNonNull(clusterMap);
                                        JSONObject json = clusterMap.config.json;
                                        // pan_path_scale_android wins whenever the key exists,
                                        // even if its value is not numeric, in which case the
                                        // default 20 is used instead of pan_path_scale. At density
                                        // 3.0 that default gives a scale of 60.
                                        scale = (float) (json.has("pan_path_scale_android") ? json.optDouble("pan_path_scale_android", 20.0d) : json.optDouble("pan_path_scale", 20.0d));
                                        scale *= routeMapFragment.getResources().getDisplayMetrics().density;
                                    }
                                    mapwayMapView.scaleToAnimated(scale, x, y);
                                } else {
                                    routeMapFragment.mapView.panToPoint(x, y);
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
