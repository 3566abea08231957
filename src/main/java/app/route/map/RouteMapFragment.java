/*
 * Drives the route map screen: it binds to shared view models, turns from/to station changes into
 * a map mode and markers, converts a found route into the JSON the map view draws, and pans the
 * map while the user steps through route legs. onCreateView must run first, because it sets
 * mapView and the three view models that every other method reads, makes this fragment the map
 * view's listener, and registers the observers. A station change runs through onFromOrTwoChanged,
 * which sets map mode 2 when both stations are set, 0 when neither is set and 1 when only one is
 * set. showRoute and highlightRouteLeg then work from the route and the leg indices held in the
 * view models. Before each locateStation call, the reason for it is stored in stationModes under
 * the station code.
 */
package app.route.map;

import app.map.bridge.MapActionListener;
import app.map.bridge.MapCallbacks;
import app.map.bridge.MapInteractionListener;
import app.map.bridge.MapStateListener;
import app.maps.MultiTaskHolder;
import app.viewmodel.ClusterSlot;
import app.viewmodel.ClusterState;
import app.viewmodel.MainViewModel;
import app.viewmodel.MapAction;
import app.viewmodel.MapViewModel;
import app.viewmodel.ResultState;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.applovin.impl.Q0_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.perf.metrics.Trace;
import com.mapway.analytics.AnalyticsManager;
import com.mapway.isubway.R;
import com.mapway.svg.library.MapwayMapView;

import java.util.ArrayList;
import java.util.HashMap;

import routedata.RouteDataViewModel;
import network.Cluster;
import network.ClusterMap;
import network.ServiceInfo;
import routing.Route;
import routing.RouteLeg;
import logging.AppLog;
import core.AppContext;
import perf.PerfTracer;
import util.DeviceUtils;
import touch.MapTouchListener;
import app.remotemap.MarkerIcons;
import app.tooltip.TooltipHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class overrides onScrollToMinimise, onFromOrTwoChanged and onStationCleared from the map
 * bridge interfaces, as well as the Fragment lifecycle callbacks.
 */
public class RouteMapFragment extends Fragment implements MapActionListener, MapInteractionListener, MapStateListener {

    /**
     * Set from the layout in onCreateView, and every map call in this class goes through it, so
     * any method called before onCreateView would hit a null reference.
     */
    public MapwayMapView mapView;
    /**
     * Find-route button, wired in onCreateView to ClickListener number 0.
     */
    public FloatingActionButton floatingButton;
    /**
     * Station name label, hidden as soon as the view is created.
     */
    public TextView titleText;

    /**
     * All three view models come from the activity's ViewModelProvider, so other fragments of the
     * same activity share these instances.
     */
    public MapViewModel clusterViewModel;
    public MainViewModel routeViewModel;
    public RouteDataViewModel routeDataViewModel;

    public float scrollOffset = 0.0f;
    public float zoomOffset = 0.0f;

    // set when the view is recreated from saved state
    public boolean restoredFromState = false;

    // pan scale taken from the zoom level when the user scrolls in step-through; 0 uses the map's default
    public float userPanScale = 0;

    /**
     * Used in this class only as the observer number for the permission request LiveData.
     */
    public static final int INITIAL_STATE = 0;

    public final HashMap<String, Trace> markerCache = new HashMap<>();

    // why each station was last located on the map
    public final HashMap<String, MarkerType> stationModes = new HashMap<>();

    /**
     * The station card is wired to ClickListener 1 and the route card to ClickListener 2. The
     * route card starts hidden.
     */
    public MaterialCardView stationCard, routeCard;
    public ImageView iconView;
    /**
     * Created and started in onCreateView only when PerfTracer has an instance, so otherwise it
     * stays null.
     */
    public Trace mapLoadTrace;

    public float mapScale;

    /**
     * The last action is set to ACTION_SCROLL before anything else. onFromOrTwoChanged reads it
     * once and then resets it to UNDEFINED. The three cases are tested in order and only the first
     * one that matches acts.
     */
    @Override
    public final void onScrollToMinimise() {
        // the user scrolled the map: minimise an open card, or in step-through keep the zoom as pan scale
        routeViewModel.getLastAction().setValue(MapAction.ACTION_SCROLL);

        // The station card counts when its sheet state is 6 or 3, but the route card below counts
        // only at 6.
        if (Q0_2.t(routeViewModel, "station") &&
                (routeViewModel.getStationSheetState().getValue() == 6 || routeViewModel.getStationSheetState().getValue() == 3)) {
            AppLog.debug("I", "scroll to minimise station card");

            // The sheet behaviour comes from the shared AppContext host, not from this fragment's
            // view.
            BottomSheetBehavior sheetBehavior = AppContext.instance.host.stationSheet;
            if ( sheetBehavior.N != BottomSheetBehavior.STATE_HIDDEN)
                sheetBehavior.t(4);

        } else if (Q0_2.t(routeViewModel, "route") && routeViewModel.getRouteSheetState().getValue() == 6) {
            AppLog.debug("I", "scroll to minimise route card");
            BottomSheetBehavior sheetBehavior = AppContext.instance.host.routeSheet;
            if ( sheetBehavior.N != BottomSheetBehavior.STATE_HIDDEN)
                sheetBehavior.t(4);
        } else if (Q0_2.t(routeViewModel, "stepthrough")) {
            // if user scrolled, keep his scale

            AppLog.debug("I", "scroll to change user defined pan scale to ["+mapView.getMapZoomLevel()+"]");
            // Storing a nonzero value here makes the backward pan in highlightRouteLeg use this
            // zoom in place of the scale from the map config.
            userPanScale = mapView.getMapZoomLevel();


            // Keeps the stored scale above the screen density. Example: at density 3.0 a zoom of
            // 2.5 or 3.0 becomes 3.5, while a zoom of 4.0 is kept.
            if (userPanScale <= getResources().getDisplayMetrics().density) {
                userPanScale = getResources().getDisplayMetrics().density  + 0.5f;
                AppLog.debug("I", "adjust pan scale to ["+userPanScale+"]");
            }
        }
    }


    // pan the map along the leg between the previous and the current leg index, or straight to a station
    public final void highlightRouteLeg(JSONObject jsonObject) {
        // Without a route in the cluster view model there is nothing to pan along, so the request
        // is dropped.
        if (clusterViewModel.getRouteLiveData().getValue() == null) {
            AppLog.debug("I","svg highlightRouteLeg no route");
            return;
        }


        // A request with an "action" key skips all panning. Only "back", in any letter case, does
        // anything: it puts both leg indices back to 0 and stops map animations. Any other action
        // value does nothing.
        if (jsonObject.has("action")) {
            AppLog.debug("I","svg highlightRouteLeg action received");

            String action = jsonObject.optString("action");
            if ("back".equalsIgnoreCase(action)) {
                AppLog.debug("I","svg highlightRouteLeg action back received");
                routeViewModel.getLegIndex().setValue(0);
                routeViewModel.getPreviousLegIndex().setValue(0);

                mapView.stopAnyAnimations();
            }
        } else {
            // legCount is created with 0 when missing, and in this method its value is only
            // logged.
            MainViewModel viewModel = routeViewModel;
            if (viewModel.legCount == null) {
                viewModel.legCount = new MutableLiveData<>(0);
            }
            AppLog.debug("I", "highlightRouteLeg index [" + routeViewModel.getLegIndex().getValue() + "] prev[" + routeViewModel.getPreviousLegIndex().getValue() + "] total [" + viewModel.legCount.getValue() + "]");

            // one leg forward: pan along the stops of the previous leg
            if (routeViewModel.getLegIndex().getValue() == routeViewModel.getPreviousLegIndex().getValue() + 1) {
                AppLog.debug("I", "highlightRouteLeg forward leg [" + routeDataViewModel.legs.optJSONObject(routeViewModel.getPreviousLegIndex().getValue()) + "]");

                // start, all stops and end of the leg, in travel order
                ArrayList<JSONObject> stations = new ArrayList<>();
                // Stepping forward pans along the leg being left, at the previous index. Example:
                // previous 1 and current 2 pans along leg 1 from its start, through its stops, to
                // its end. Both indices must be set, since they are unboxed for the comparison.
                JSONObject leg = routeDataViewModel.legs.optJSONObject(routeViewModel.getPreviousLegIndex().getValue());
                if (leg != null) {
                    stations.add(leg.optJSONObject("start"));

                    // all_stops is preferred over intermediate_stops_plus. When neither exists,
                    // only start and end are used, and a missing start or end object is added as
                    // null.
                    JSONArray allStops = leg.optJSONArray("all_stops");
                    if (allStops != null) {
                        for (int x = 0; x < allStops.length(); x++) {
                            stations.add(allStops.optJSONObject(x));
                        }
                    } else {
                        JSONArray interStops = leg.optJSONArray("intermediate_stops_plus");
                        if (interStops != null) {
                            for (int x = 0; x < interStops.length(); x++)
                                stations.add(interStops.optJSONObject(x));
                        }
                    }
                    stations.add(leg.optJSONObject("end"));
                }
                AppLog.debug("I", "highlightRouteLeg forward pan from [" + routeViewModel.getPreviousLegIndex().getValue() + "] to [" + routeViewModel.getLegIndex().getValue() + "] along [" + stations + "]");

                AppLog.debug("I", "highlightRouteLeg forward pan from [" + routeViewModel.getPreviousLegIndex().getValue() + "] to [" + routeViewModel.getLegIndex().getValue() + "] along [" + stations + "]");

                // The forward pan always uses the fixed scale 20. userPanScale and the map config
                // are read only on the backward path.
                mapView.panAlongClusters(stations, 20);


            } else if (routeViewModel.getLegIndex().getValue() ==
                    routeViewModel.getPreviousLegIndex().getValue() - 1) {
                AppLog.debug("I", "highlightRouteLeg backward leg [" + routeDataViewModel.legs.optJSONObject(routeViewModel.getPreviousLegIndex().getValue()) + "]");

                // end, stops and start of the current leg, in reverse order
                ArrayList<JSONObject> stations = new ArrayList<>();
                // Stepping back pans along the leg at the new, lower index, read in reverse.
                // Example: previous 3 and current 2 pans leg 2 from its end back to its start.
                JSONObject leg = routeDataViewModel.legs.optJSONObject(routeViewModel.getLegIndex().getValue());
                if (leg != null) {
                    stations.add(leg.optJSONObject("end"));

                    JSONArray allStops = leg.optJSONArray("all_stops");
                    if (allStops != null) {
                        for (int x = allStops.length() - 1; x >= 0; x--) {
                            stations.add(allStops.optJSONObject(x));
                        }
                    } else {
                        JSONArray interStops = leg.optJSONArray("intermediate_stops_plus");
                        if (interStops != null) {
                            for (int x = interStops.length() - 1; x >= 0; x--)
                                stations.add(interStops.optJSONObject(x));
                        }
                    }
                    stations.add(leg.optJSONObject("start"));
                }
                AppLog.debug("I", "highlightRouteLeg backward pan from [" + routeViewModel.getPreviousLegIndex().getValue() + "] to [" + routeViewModel.getLegIndex().getValue() + "] along [" + stations + "]");

                // Example: with no user scale, no pan_path_scale_android, pan_path_scale 12 and
                // density 2.0, the scale is 24. With neither key, the default 20 gives 40 at that
                // density. The map LiveData must hold a value here.
                float panScale = userPanScale;
                if (panScale == 0) {
                    // no user defined scale: take the map's pan scale and multiply it up to screen density
                    JSONObject mapConfig = clusterViewModel.getMapLiveData().getValue().config.json;
                    double configScale;
                    // The Android-specific key wins whenever it is present. If its value is not a
                    // number, optDouble returns the 20.0 default instead of falling back to
                    // pan_path_scale.
                    if (mapConfig.has("pan_path_scale_android"))
                        configScale = mapConfig.optDouble("pan_path_scale_android", 20.0);
                    else
                        configScale = mapConfig.optDouble("pan_path_scale", 20.0);

                    panScale = (float) configScale * getResources().getDisplayMetrics().density;
                }
                mapView.panAlongClusters(stations, panScale);


            } else {
                // Any other change, whether the same index or a jump of two or more legs, locates
                // one station instead of panning along a path.
                AppLog.debug("I", "highlightRouteLeg same pan straight to [" + routeViewModel.getLegIndex().getValue() + "]");
                // just path scroll to new point

                String stationName = jsonObject.optString("stationAtStart");
                // optString returns an empty string for a missing key, so a missing or empty
                // stationAtStart falls back to stationAtEnd.
                if (stationName == null || stationName.length()==0)
                    stationName = jsonObject.optString("stationAtEnd");

                // back at the first leg: drop the user defined pan scale
                if (routeViewModel.getLegIndex().getValue() == 0 && routeViewModel.getPreviousLegIndex().getValue() == 0) {
                    AppLog.debug("I", "highlightRouteLeg reset user defined pan scale");
                    userPanScale = 0;
                }
                // The PAN reason is written just before the locate, so stationModes matches this
                // call. A later locate of the same code overwrites it.
                stationModes.put(stationName, MarkerType.PAN);
                mapView.locateStation(stationName);
                AppLog.debug("I", "highlightRouteLeg same pan straight to [" + routeViewModel.getLegIndex().getValue() + "]");
                AppLog.debug("I", "highlightRouteLeg same pan start [" + jsonObject.optString("stationAtStart") + "] end [" + jsonObject.optString("stationAtEnd") + "]");

            }

        }

    }

    // the from or to station changed: update the map mode, the markers and pan if needed
    @Override
    public final void onFromOrTwoChanged() {
        AppLog.info("I", "onFromOrTwoChanged");

        // Each change starts with no last action, so an earlier scroll does not carry into later
        // changes; the pan decision below still sees a clear that caused this change.
        MapAction lastAction = routeViewModel.getLastAction().getValue();
        // The value read just before this reset is the only place this method sees the earlier
        // action.
        routeViewModel.getLastAction().setValue(MapAction.UNDEFINED);

        // Interchange markers are cleared before the null-state check, so they go even when the
        // method returns early.
        mapView.clearInterchangeMarkers();

        // With no cluster state, the map mode and both from/to markers stay as they were.
        ClusterState clusterState = clusterViewModel.getStateLiveData().getValue();
        if (clusterState == null) {
            AppLog.error("I", "onFromOrTwoChanged null cluster state");
            return;
        }

        if (clusterState.from != null && clusterState.to != null) {
            AppLog.info("I", "onFromOrTwoChanged generate route");
            // Records in the tooltip preferences that two stations have been chosen; the tooltip
            // rules read their counters from the same store.
            tooltipPrefs().edit().putBoolean("two_stations_selected", true).apply();
            // calculate route
            routeViewModel.getMapMode().setValue(2);
        } else if (clusterState.from == null && clusterState.to == null) {
            AppLog.info("I", "onFromOrTwoChanged clear all");

            mapView.clearAllOverlays();
            // After a full clear the direction goes back to TO, as at view creation.
            clusterViewModel.getDirectionLiveData().setValue(ClusterSlot.TO);
            routeViewModel.getMapMode().setValue(0);
        } else if (clusterState.from != null || clusterState.to != null) {
            AppLog.info("I", "onFromOrTwoChanged show station");

            // Leftover route or station overlays are cleared only when the previous mode was set
            // and nonzero.
            if (routeViewModel.getMapMode().getValue() != null && routeViewModel.getMapMode().getValue() != 0) {
                AppLog.debug("I", "onFromOrTwoChanged show station clearAllOverlays");

                mapView.clearAllOverlays();
            }

            // The code of the from station is preferred; the to code is used only when from has
            // none.
            String name = clusterState.getFromCode();
            if (name == null)
                name = clusterState.getToCode();

            // The direction always points at the slot that is still empty: TO when only from is
            // set, and FROM when only to is set.
            if (clusterState.from != null) {
                AppLog.debug("I", "onFromOrTwoChanged show station addFromMarkerToCluster");
                clusterViewModel.getDirectionLiveData().setValue(ClusterSlot.TO);
            } else {
                AppLog.debug("I", "onFromOrTwoChanged show station addToMarkerToCluster");
                clusterViewModel.getDirectionLiveData().setValue(ClusterSlot.FROM);
            }

            // pan if we need to
            if (routeViewModel.getResultState().getValue() == ResultState.FOUND || (mapView.getMapZoomLevel() < 8 && MapAction.ACTION_CLEAR != lastAction) || AppContext.instance.host.drawerLayout.isDrawerOpen(AppContext.instance.host.drawerView)) {
                // This point is reached when a result was found, when the zoom is below 8 and the
                // change did not come from a clear, or when the host's drawer is open. Example: at
                // zoom 5 after a scroll the map pans; at zoom 5 right after a clear it pans only
                // if one of the other two conditions holds.
                AppLog.debug("I","last action = "+ lastAction);
                AppLog.debug("I", "onFromOrTwoChanged show station locateStation");
                AppLog.info("I", "onFromOrTwoChanged show station locateStation");
                stationModes.put(name, MarkerType.PAN);
                mapView.locateStation(name);
            }

            // Mode 1 is set only after the overlay test at the top of this branch has read the old
            // mode.
            routeViewModel.getMapMode().setValue(1);
        }

        // Both markers are refreshed after the mode branches for every non-null state, and passing
        // null removes a marker.
        if (clusterState.from == null) {
            AppLog.debug("I", "onFromOrTwoChanged from null, remove");
            mapView.addFromMarker(null);

        } else {
            AppLog.debug("I", "onFromOrTwoChanged from set, add [" + clusterState.from.code + "]");

            // A station with no marker object is located with reason FROM instead of getting a
            // drawn marker.
            if (clusterState.from.marker == null) {
                stationModes.put(clusterState.from.code, MarkerType.FROM);
                mapView.locateStation(clusterState.from.code);
            } else {
                // Scale 2 and the ic_against icon are used only when the station has details and a
                // to station is also set. The scale is written onto the marker object held in the
                // cluster state, so it stays 2 afterwards.
                if (clusterState.from.details != null && clusterState.to != null) {
                    clusterState.from.marker.scale = 2;
                    mapView.addFromMarker(clusterState.from.marker, MarkerIcons.fromDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_against, null)));
                } else {
                    mapView.addFromMarker(clusterState.from.marker, MarkerIcons.fromDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_pathway_from, null)));
                }
            }
        }
        if (clusterState.to == null) {
            AppLog.debug("I", "onFromOrTwoChanged to null, remove");
            mapView.addToMarker(null);

        } else {
            AppLog.debug("I", "onFromOrTwoChanged to set, add [" + clusterState.to.code + "]");

            // This mirrors the from marker: with no marker object the station is located with
            // reason TO.
            if (clusterState.to.marker == null) {
                stationModes.put(clusterState.to.code, MarkerType.TO);
                mapView.locateStation(clusterState.to.code);
            } else {
                // Scale 2 and ic_pathway_destination are used only when the station has details
                // and a from station is also set. Otherwise ic_piplime is used at the marker's
                // existing scale.
                if (clusterState.to.details != null && clusterState.from != null) {
                    clusterState.to.marker.scale = 2;
                    mapView.addToMarker(clusterState.to.marker, MarkerIcons.fromDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_pathway_destination, null)));
                } else {
                    mapView.addToMarker(clusterState.to.marker, MarkerIcons.fromDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_piplime, null)));
                }
            }

        }


    }

    /**
     * This must complete before any other method here touches mapView, the view models or the
     * cards.
     */
    @Override
    public final View onCreateView(  LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLog.debug("I", "onCreateView");

        View view = inflater.inflate(R.layout.route_map_fragment, container, false);

        // perf metrics
        if (PerfTracer.getInstance() != null) {
            PerfTracer.getInstance().getClass();
            // The trace is named map_load_trace and is left running past the end of this method.
            mapLoadTrace = Trace.create("map_load_trace");
            mapLoadTrace.start();
        }

        // The activity scope gives these the same instances that onHiddenChanged, showRoute and
        // the observers rely on across view recreations.
        routeViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        clusterViewModel = new ViewModelProvider(getActivity()).get(MapViewModel.class);
        routeDataViewModel = new ViewModelProvider(getActivity()).get(RouteDataViewModel.class);

        iconView = view.findViewById(R.id.direction_image);
        mapView = view.findViewById(R.id.svg_map_view);

        // Only a fresh start clears the map view's cache. A restore keeps the cache and sets
        // restoredFromState at the end.
        if (savedInstanceState == null) {
            // fresh start: drop the cached map
            mapView.clearCache(true);
        }

        mapView.getSettings().setUserAgentString(DeviceUtils.getUserAgent(this.getActivity()));

        // This fragment receives the map view's actions and interactions. MapCallbacks.callback is
        // set through the class, so each new view replaces the holder installed by an earlier one.
        mapView.setActionListener(this);
        mapView.setInteractionListener(this);
        mapView.setOnTouchListener(new MapTouchListener(this, 3));
        MapCallbacks.callback = new MultiTaskHolder(this, 12);

        // The three click listeners share one class and differ only by number: 0 for the button, 1
        // for the station card and 2 for the route card.
        floatingButton = view.findViewById(R.id.find_route_button);
        floatingButton.setOnClickListener(new ClickListener(this, 0));


        titleText = view.findViewById(R.id.station_name);
        titleText.setVisibility(View.GONE);


        stationCard = (MaterialCardView) view.findViewById(R.id.stationCard);
        stationCard.setOnClickListener(new ClickListener(this, 1));

        // mirror these views for right-to-left layouts
        int cardOpen = R.id.station_row, cardCloseId = R.id.popup_disruption_status;
        // A scale of -1 mirrors the two views horizontally, and 1 is the unmirrored default.
        if (DeviceUtils.isRtl()) {
            View card = view.findViewById(cardOpen);
            card.setScaleX(-1);
            card = view.findViewById(cardCloseId);
            card.setScaleX(-1);
        } else {
            View card = view.findViewById(cardOpen);
            card.setScaleX(1);
            card = view.findViewById(cardCloseId);
            card.setScaleX(1);
        }


        routeCard = (MaterialCardView) view.findViewById(R.id.routeCard);
        routeCard.setVisibility(View.GONE);
        routeCard.setOnClickListener(new ClickListener(this, 2));


            // Each observer gets this fragment and its own number from 0 to 16. Each is bound to
            // the view lifecycle owner, so it stops when the view is destroyed and is registered
            // again on the next onCreateView.
            this.routeViewModel.getActivityType().observe(

                    this.getViewLifecycleOwner(), new LiveDataObserver(this, 2));

        routeViewModel.getStationSheetState().observe(
                getViewLifecycleOwner(), new LiveDataObserver(this, 3));

        routeViewModel.getRouteSheetState().observe(
                getViewLifecycleOwner(), new LiveDataObserver( this, 4));

        this.routeViewModel.getStationCardData().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 5));

        this.routeViewModel.getRouteCardData().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 6));

        this.routeViewModel.getMapStyle().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 8));

        this.routeViewModel.getRouteOptions().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 7));


        this.clusterViewModel.getStateLiveData().observe(


                this.getViewLifecycleOwner(), new LiveDataObserver(this, 9));

        this.routeViewModel.getMapReload().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 10));

        this.routeViewModel.getLocationUpdate().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 11));

        this.clusterViewModel.getRouteLiveData().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 12));

        // Every new view, restored or not, starts with the direction at TO.
        this.clusterViewModel.getDirectionLiveData().setValue(ClusterSlot.TO);

        this.routeViewModel.getLegHighlight().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 13));

        this.routeViewModel.getMarkerUpdate().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 14));

        this.routeViewModel.getStepUpdate().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 15));

        this.routeViewModel.getZoomRequest().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, 16));

        this.routeViewModel.getPermissionRequest().observe(

                this.getViewLifecycleOwner(), new LiveDataObserver(this, INITIAL_STATE));


        MainViewModel viewModel = this.routeViewModel;
        // mapBusy may not exist yet, so it is created with false before observing, because calling
        // observe on a null field would throw.
        if (viewModel.mapBusy == null) {
            viewModel.mapBusy = new MutableLiveData<>(false);
        }
        viewModel.mapBusy.observe(getViewLifecycleOwner(), new LiveDataObserver(this, 1));

        // remember whether the view was restored from saved state
        if (savedInstanceState == null) {
            AppLog.debug("I", "savedInstanceState null, is a new load");

        } else {
            AppLog.debug("I", "savedInstanceState, not null, is a reload of existing app");

             // Nothing in this class sets this back to false.
             restoredFromState = true;

        }
        return view;
    }

    /**
     * Registered as a field initialiser, so registration happens while the fragment is
     * constructed, which the Activity Result API requires before the fragment reaches the created
     * state.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new PermissionCallback (this, 0));


    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        AppLog.debug("I", "svg map onHiddenChanged " + hidden);
        AppLog.info("I", "svg map onHiddenChanged " + hidden);

        // Only showing the fragment does work; hiding it just logs.
        if (hidden == false) {
            // Any exception during the refresh is caught and printed, so a failed redraw does not
            // propagate out of the lifecycle callback.
            try {
                updateCardImages();

                com.bumptech.glide.c.D(getResources(), this.routeViewModel, this.floatingButton, this.stationCard, false);
                com.bumptech.glide.c.A(getResources(), this.routeViewModel, this.clusterViewModel, this.routeCard, this.stationCard);

                // both stations set: show the highlighted leg or else the whole route
                if (clusterViewModel.getOriginName() != null && clusterViewModel.getDestinationName() != null) {
                    // A non-empty leg highlight wins over the whole route; a highlight with no
                    // keys falls through to showRoute.
                    if (routeViewModel.getLegHighlight().getValue() != null && routeViewModel.getLegHighlight().getValue().length() > 0) {
                        highlightRouteLeg(routeViewModel.getLegHighlight().getValue());
                    } else {
                        showRoute(clusterViewModel.getRouteLiveData().getValue());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    @Override
    public final void onPause() {
        super.onPause();
        AppLog.debug("I", "onPause");
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppLog.debug("I", "onResume");

        // The same two card and button refresh calls as onHiddenChanged, without the card images
        // or the route redraw.
        com.bumptech.glide.c.D(getResources(), this.routeViewModel, this.floatingButton, this.stationCard, false);
        com.bumptech.glide.c.A(getResources(), this.routeViewModel, this.clusterViewModel, this.routeCard, this.stationCard);
    }

    /**
     * Called from onHiddenChanged before the other card refresh calls.
     */
    public final void updateCardImages() {
        com.bumptech.glide.c.K(getResources(), this.routeViewModel, this.floatingButton, this.stationCard);

    }

    // the preferences the map tooltips' rules read their counters from
    public final SharedPreferences tooltipPrefs() {
        // The handler's preferences are initialised on every call before being read, so the
        // fragment must have a context.
        TooltipHandler tooltips = TooltipHandler.getSecondInstance();
        tooltips.initPreferences(getContext());
        return (SharedPreferences) tooltips.secondary;
    }

    // counts one more map view or map tap, then checks for a map tooltip; the screen has no search
    // control, so the map view anchors the chained search tooltip too
    public final void countForTooltips(String counter) {
        SharedPreferences prefs = tooltipPrefs();
        // A missing counter starts at 0, so the first call stores 1. apply writes to disk in the
        // background, but later reads see the new value at once.
        prefs.edit().putInt(counter, prefs.getInt(counter, 0) + 1).apply();
        TooltipHandler.getSecondInstance().checkToShowMapBasedTooltip(getViewLifecycleOwner(), mapView, mapView, routeViewModel, clusterViewModel);
    }

    // the from or the to station was cleared
    @Override
    public final void onStationCleared(boolean wasTo) {
        AppLog.debug("I", "onStationCleared dest[" + wasTo + "]");
        AppLog.info("I", "onStationCleared dest[" + wasTo + "]");

        // if we are in stepthrough mode, don't change the selection through here
        if (!Q0_2.t(routeViewModel, "stepthrough")) {
            // Cards are reset and the leg highlight is emptied before the point is cleared. wasTo
            // picks the TO or the FROM slot, and an analytics event is logged.
            AppContext.instance.host.resetCards();
            routeViewModel.getLegHighlight().setValue(DeviceUtils.emptyJson());
            AnalyticsManager.getInstance().logEvent("Mapview_Map_TapMarker_Clear");
            clusterViewModel.clearPoint(routeViewModel, wasTo ? ClusterSlot.TO : ClusterSlot.FROM);
        }


    }

    // centre the map on the cluster nearest to the city position, or on the screen centre if the map has none
    public final void showMapOpeningPoint() {
        AppLog.debug("I", "showMapOpeningPoint");

        // Each coordinate defaults to 0.0 when missing. The map LiveData must hold a value.
        LatLng position = new LatLng(clusterViewModel.getMapLiveData().getValue().config.json.optDouble("city_geo_lat", 0.0),
                clusterViewModel.getMapLiveData().getValue().config.json.optDouble("city_geo_long", 0.0));
        // Only both coordinates at zero count as no position. Example: latitude 0 with longitude
        // 10 still searches for a nearest cluster.
        if (position.latitude == 0.0 && position.longitude == 0.0) {
            AppLog.debug("I", "showMapOpeningPoint centre on screen");
            mapView.centreMap();
        } else {
            Cluster cluster = clusterViewModel.getMapLiveData().getValue().findNearest(position.latitude, position.longitude);
            // With no nearest cluster, the map is not moved and the case is only logged.
            if (cluster != null) {
                String clusterCode = cluster.code;
                stationModes.put(clusterCode, MarkerType.MAP_OPEN);
                AppLog.debug("I", "showMapOpeningPoint centre on cluster [" + position.latitude + "][" + position.longitude + "]");
                AppLog.debug("I", "showMapOpeningPoint centre on cluster [" + cluster.name + "]");
                mapView.locateStation(clusterCode);
            } else {
                AppLog.debug("I", "showMapOpeningPoint could not centre on cluster near [" + position.latitude + "][" + position.longitude + "]");
            }
        }
    }


    /**
     * Works in three passes: it builds mapJSON from the route's legs, locates a start or end
     * station that differs from the chosen one, and then hands the JSON to the map view unless the
     * route ends where it starts or has no legs left. The trace is stopped on each of the three
     * return paths.
     */
    public final void showRoute(Route route) {
        Trace trace = PerfTracer.startTrace("showRoute");

        AppLog.debug("I", "showRoute");
        // A null or invalid route only logs and skips all three passes.
        if (route != null && route.isValid()) {
            AppLog.info("I", "showRoute");

            com.bumptech.glide.c.A(getResources(), this.routeViewModel, this.clusterViewModel, this.routeCard, this.stationCard);

            JSONObject mapJSON = null;
            // convert the route to the map's JSON format: per leg its service and the clusters it passes
            try {
                ClusterMap hubMap = clusterViewModel.getMapLiveData().getValue();

                AppLog.debug("i", "getMapJson");
                JSONArray legList = route.getLegList();
                AppLog.debug("i", "getMapJson legList [" + legList.toString() + "]");
                JSONArray mapLegs = new JSONArray();
                for (int i = 0; i < legList.length(); i++) {
                    RouteLeg leg = route.getLeg(i);
                    AppLog.debug("i", "getMapJson leg [" + i + "] [" + leg.describe() + "]");
                    // A walk leg is dropped when either end is not a known cluster, when the start
                    // cluster's code equals the leg's end code, or when the end is outside the
                    // start cluster's network. Non-walk legs are always kept.
                    if ("WALK".equalsIgnoreCase(leg.getService())) {
                        Cluster startCluster = hubMap.findCluster(leg.getStartCode());
                        Cluster endCluster = hubMap.findCluster(leg.getEndCode());
                        if (startCluster == null || endCluster == null) {
                            AppLog.debug("i", "getMapJson skip this leg as invalid cluster");
                            continue;
                        }
                        if (startCluster.code.equals(leg.getEndCode())) {
                            AppLog.debug("i", "getMapJson skip this leg as it is a POI walk");
                            continue;
                        }
                        if (!startCluster.isInNetwork(leg.getEndCode(), hubMap)) {
                            AppLog.debug("i", "getMapJson skip this leg as it is a walk that isn't in our network");
                            continue;
                        }
                    }

                    // start, the known intermediate stops and end of the leg
                    ArrayList<String> clusters = new ArrayList<>();
                    String startCode = leg.getStartCode();
                    AppLog.debug("i", "getMapJson leg [" + i + "] start[" + startCode + "]");
                    clusters.add(startCode);

                    JSONObject legJson = leg.json;
                    JSONArray interStops;
                    // intermediate_stops_plus is preferred over intermediate_stops. Only stops the
                    // map knows are kept, while start and end are added unchecked. Example: stops
                    // A, X, B where X is unknown give [start, A, B, end].
                    if (legJson.has("intermediate_stops_plus"))
                        interStops = legJson.optJSONArray("intermediate_stops_plus");
                    else
                        interStops = legJson.optJSONArray("intermediate_stops");
                    if (interStops != null) {
                        for (int x = 0; x < interStops.length(); x++) {
                            String stopCode = interStops.getJSONObject(x).getString("code");
                            if (hubMap.findCluster(stopCode) != null)
                                clusters.add(stopCode);
                        }
                    }

                    String endCode = leg.getEndCode();
                    AppLog.debug("i", "getMapJson leg [" + i + "] end[" + endCode + "]");
                    clusters.add(endCode);

                    JSONObject mapLeg = new JSONObject();
                    if (hubMap != null) {
                        ServiceInfo serviceInfo = hubMap.getServiceInfo(leg.getService());
                        // A non-empty base service replaces the leg's own service name in the
                        // JSON.
                        if (serviceInfo.getBaseService() != null && serviceInfo.getBaseService().length() > 0) {
                            AppLog.debug("i", "getMapJson leg [" + i + "] base service[" + serviceInfo.getBaseService() + "]");
                            mapLeg.put("service", serviceInfo.getBaseService());
                        } else {
                            mapLeg.put("service", leg.getService());
                        }
                    } else {
                        mapLeg.put("service", leg.getService());
                    }

                    // Each leg becomes {"service": name, "clusters": [codes in travel order]}, and
                    // all legs are collected under "legs".
                    JSONArray clusterArray = new JSONArray();
                    for (String clusterCode : clusters) {
                        new JSONObject();
                        clusterArray.put(clusterCode);
                    }
                    AppLog.debug("i", "getMapJson leg [" + i + "] clusters[" + clusterArray + "]");
                    mapLeg.put("clusters", clusterArray);
                    mapLegs.put(mapLeg);
                }
                mapJSON = new JSONObject();
                mapJSON.put("legs", mapLegs);
                Log.d("i", "getMapJson result [" + mapJSON + "]");

            } catch (Exception ex) {
                // Any failure, such as a stop entry without a code, leaves mapJSON null, so the
                // map is never sent a route.
                AppLog.error("i","Error calculating route data for map");
                ex.printStackTrace();
                mapJSON = null;
            }

            try {
                // if the route starts or ends at another cluster than the chosen stations, locate those
                ClusterState clusterState = clusterViewModel.getStateLiveData().getValue();

                JSONArray allLegs = mapJSON.optJSONArray("legs");
                // Walk legs may have been skipped, so the first drawn cluster can differ from the
                // chosen from station. Example: a route drawn from B when A was chosen locates B
                // with reason FROM_MARKER_ONLY, and the last drawn cluster is checked against the
                // to station the same way.
                if (allLegs.length() > 0) {
                    JSONObject firstLeg = allLegs.optJSONObject(0);
                    JSONArray firstClusters = firstLeg.optJSONArray("clusters");
                    String firstStationInRoute = firstClusters.getString(0);

                    if (firstStationInRoute.equals(clusterState.from.code) == false) {
                        AppLog.debug("I", "showRoute fix the start point");
                        stationModes.put(firstLeg.optJSONArray("clusters").getString(0), MarkerType.FROM_MARKER_ONLY);
                        mapView.locateStation(firstLeg.optJSONArray("clusters").getString(0));

                    }
                    JSONObject lastLeg = allLegs.optJSONObject(allLegs.length() - 1);
                    JSONArray lastClusters = lastLeg.optJSONArray("clusters");
                    String finalsstationInRoute = lastClusters.getString(lastClusters.length() - 1);

                    if (finalsstationInRoute.equals(clusterState.to.code) == false) {
                        AppLog.debug("I", "showRoute fix the end point");
                        stationModes.put(lastLeg.optJSONArray("clusters").getString(lastLeg.optJSONArray("clusters").length() - 1), MarkerType.TO_MARKER_ONLY);
                        mapView.locateStation(lastLeg.optJSONArray("clusters").getString(lastLeg.optJSONArray("clusters").length() - 1));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (mapJSON != null) {


                try {
                    // A route whose first start code equals its last end code is treated as no
                    // route, so overlays are cleared. If either code is empty, this test is
                    // skipped.
                    if (route.getLeg(0).getStartCode().length() > 0)
                        if (route.getLeg(route.getLegCount()-1).getEndCode().length() > 0)
                            if (route.getLeg(0).getStartCode().equals(route.getLeg(route.getLegCount()-1).getEndCode())) {
                                AppLog.debug("I", "showRoute start and end station same, no route");
                                mapView.clearAllOverlays();
                                trace.stop();

                                return;
                            }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // start again at the first leg
                routeViewModel.getPreviousLegIndex().setValue(0);
                routeViewModel.getLegIndex().setValue(0);

                AppLog.debug("I", "mapped json = " + mapJSON);
                // If every leg was skipped, the overlays are cleared instead of drawing an empty
                // route.
                if (mapJSON.has("legs") && mapJSON.optJSONArray("legs").length() == 0) {
                    AppLog.debug("I", "showRoute no legs available to show, make sure we clear the overlay");

                    mapView.clearAllOverlays();
                    trace.stop();

                    return;
                }
                // The map view receives the whole route as a single JSON string.
                mapView.showRoute(mapJSON.toString());
            } else {
                AppLog.error("I", "showRoute Route data is null, cannot show on map");
            }
        } else {

            AppLog.debug("I", "showRoute null");
        }
        trace.stop();

    }

}
