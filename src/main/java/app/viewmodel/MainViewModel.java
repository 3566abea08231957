/*
 * Keeps the map screen's shared LiveData: each private field holds one value, and several getters
 * return the same field under different names, so a write through one alias reaches observers of
 * the others. Sheet states start hidden, leg indexes and the map mode start at 0, the result at
 * NONE and the loading flag at false, while the Object fields start unset.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONObject;

import V2.MapLoadHandler;
import journey.InfoPanel;

/**
 * The screen's shared state: the active sheet and the sheets' states, the last map action, the
 * route legs being stepped through, and the map update's loading flag. Some states are read under
 * more than one name; each name returns the same LiveData.
 */
public class MainViewModel extends ViewModel implements InfoPanel, MapLoadHandler.Model {
    /** Bottom sheet state: hidden, as BottomSheetBehavior.STATE_HIDDEN. */
    public static final int SHEET_HIDDEN = 5;

    /**
     * Starts at UNDEFINED, not null; three getters return it.
     */
    private final MutableLiveData<MapAction> lastAction = new MutableLiveData<>(MapAction.UNDEFINED);
    private final MutableLiveData<String> activeSheet = new MutableLiveData<>();
    /**
     * Starts at SHEET_HIDDEN until MainActivity's sheet callback posts each new state.
     */
    private final MutableLiveData<Integer> stationSheetState = new MutableLiveData<>(SHEET_HIDDEN);
    private final MutableLiveData<Integer> routeSheetState = new MutableLiveData<>(SHEET_HIDDEN);
    /**
     * stepLeg unboxes this value, so the 0 default keeps its first step from reading null.
     */
    private final MutableLiveData<Integer> legIndex = new MutableLiveData<>(0);
    /**
     * Holds the leg left by the last step: a step from 2 to 3 leaves 2 here.
     */
    private final MutableLiveData<Integer> previousLegIndex = new MutableLiveData<>(0);
    /**
     * c.D shows the find-route button at 2 and the station card at 1; both card getters return
     * this field.
     */
    private final MutableLiveData<Integer> mapMode = new MutableLiveData<>(0);
    private final MutableLiveData<ResultState> resultState = new MutableLiveData<>(ResultState.NONE);
    private final MutableLiveData<JSONObject> legHighlight = new MutableLiveData<>(new JSONObject());
    /**
     * onSlide writes the raw offset, and SheetRecheckBlock then writes it clamped to 0..1.
     */
    private final MutableLiveData<Float> slideOffset = new MutableLiveData<>(0f);
    /**
     * MainActivity's layout listener unboxes this value to compare heights, and SheetRecheckBlock
     * skips its work while it is 0.
     */
    private final MutableLiveData<Integer> containerHeight = new MutableLiveData<>(0);
    /**
     * No initial value: getValue is null until something sets it.
     */
    private final MutableLiveData<Float> peekRatio = new MutableLiveData<>();
    private final MutableLiveData<Integer> linesPeekHeight = new MutableLiveData<>();
    /**
     * One flag behind both loadingLiveData and getMapReload.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    /**
     * The Object signals have no initial value, so their observers get no callback until the first
     * set.
     */
    private final MutableLiveData<Object> activityType = new MutableLiveData<>();
    private final MutableLiveData<Object> mapStyle = new MutableLiveData<>();
    private final MutableLiveData<Object> routeOptions = new MutableLiveData<>();
    private final MutableLiveData<Object> locationUpdate = new MutableLiveData<>();
    private final MutableLiveData<Object> markerUpdate = new MutableLiveData<>();
    private final MutableLiveData<Object> stepUpdate = new MutableLiveData<>();
    private final MutableLiveData<Object> zoomRequest = new MutableLiveData<>();
    private final MutableLiveData<Object> permissionRequest = new MutableLiveData<>();

    /**
     * Not created here; each must be assigned before use.
     */
    public MutableLiveData<Integer> legCount;
    public MutableLiveData<Boolean> mapBusy;

    public MutableLiveData<MapAction> getLastAction() {
        return lastAction;
    }

    /**
     * Despite its name, another alias of lastAction that carries MapAction values.
     */
    public MutableLiveData<MapAction> getRouteLiveData() {
        return lastAction;
    }

    public MutableLiveData<MapAction> getMapActionLiveData() {
        return lastAction;
    }

    /** The active sheet: "station", "route", "search" or "stepthrough". */
    @Override
    public MutableLiveData<String> getActiveSheet() {
        return activeSheet;
    }

    /**
     * Another alias of activeSheet, so its values are sheet names.
     */
    public MutableLiveData<String> getClustersLiveData() {
        return activeSheet;
    }

    public MutableLiveData<Integer> getStationSheetState() {
        return stationSheetState;
    }

    /**
     * This getter and cardState both alias the station sheet state.
     */
    public MutableLiveData<Integer> getBottomSheetState() {
        return stationSheetState;
    }

    public MutableLiveData<Integer> cardState() {
        return stationSheetState;
    }

    public MutableLiveData<Integer> getRouteSheetState() {
        return routeSheetState;
    }

    public MutableLiveData<Integer> getLegIndex() {
        return legIndex;
    }

    public MutableLiveData<Integer> getPreviousLegIndex() {
        return previousLegIndex;
    }

    public MutableLiveData<Integer> getMapMode() {
        return mapMode;
    }

    public MutableLiveData<ResultState> getResultState() {
        return resultState;
    }

    public MutableLiveData<JSONObject> getLegHighlight() {
        return legHighlight;
    }

    /** The station sheet's slide offset. */
    public MutableLiveData<Float> getNavigationLiveData() {
        return slideOffset;
    }

    public MutableLiveData<Float> slideOffset() {
        return slideOffset;
    }

    public MutableLiveData<Integer> getContainerHeight() {
        return containerHeight;
    }

    public MutableLiveData<Float> getPeekRatio() {
        return peekRatio;
    }

    public MutableLiveData<Integer> getLinesPeekHeight() {
        return linesPeekHeight;
    }

    /** The map update's flag: true once an update finished, false after a failed one. */
    @Override
    public MutableLiveData<Boolean> loadingLiveData() {
        return loading;
    }

    public MutableLiveData<Object> getActivityType() {
        return activityType;
    }

    /** The cards follow the map mode. */
    public MutableLiveData<Integer> getStationCardData() {
        return mapMode;
    }

    public MutableLiveData<Integer> getRouteCardData() {
        // The same mapMode field, so route card observers also see each mode change.
        return mapMode;
    }

    public MutableLiveData<Object> getMapStyle() {
        return mapStyle;
    }

    public MutableLiveData<Object> getRouteOptions() {
        return routeOptions;
    }

    /** The map update's flag: the map is read again once an update finished. */
    public MutableLiveData<Boolean> getMapReload() {
        return loading;
    }

    /**
     * PermissionCallback sets TRUE here when any requested location permission is granted.
     */
    public MutableLiveData<Object> getLocationUpdate() {
        return locationUpdate;
    }

    public MutableLiveData<Object> getMarkerUpdate() {
        return markerUpdate;
    }

    public MutableLiveData<Object> getStepUpdate() {
        return stepUpdate;
    }

    public MutableLiveData<Object> getZoomRequest() {
        return zoomRequest;
    }

    public MutableLiveData<Object> getPermissionRequest() {
        return permissionRequest;
    }
}
