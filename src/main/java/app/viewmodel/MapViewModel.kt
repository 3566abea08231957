/*
 * Holds the map screen's observable state: the ClusterState with origin and destination, which
 * ClusterSlot is being chosen, the loaded ClusterMap, routes, and the stores for POIs, cluster
 * groups and translations. Many holders start null and are created on first access through getter
 * methods, so callers should use those getters rather than the nullable fields. Each load method
 * that takes a Context first makes sure a repository singleton exists. It then runs a
 * MapFileLoader or BackgroundTask on its own single-thread executor. The methods that take a
 * String parse JSON into the stores, and getRoute routes between two stations over the map
 * currently in mapLiveData.
 */
package app.viewmodel

import A1.BackgroundTask
import cache.ClusterCache
import D3.LoadCallback
import app.map.bridge.MapCallbacks
import app.map.bridge.MapFileLoader
import I1.DataRepository
import Y0.ConfigRepository
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import logging.AppLog
import app.tooltip.TooltipHandler
import model.ClusterGroup
import routing.Route
import app.route.RouteLeg
import model.StationCache
import model.StationEntry
import app.consent.AdConsentManager
import network.ClusterMap
import network.ClusterMapRouter
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors
import journey.JourneyState
import m2.MapRepository
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MapViewModel : ViewModel(), JourneyState {

    @JvmField
    var gpsLiveData: MutableLiveData<Any?>? = null
    val mapLiveData: MutableLiveData<ClusterMap?> = MutableLiveData()
    /**
     * Null until getStateLiveData first runs, which seeds it with an empty ClusterState.
     */
    @JvmField
    var stateLiveData: MutableLiveData<ClusterState?>? = null
    @JvmField
    var poiStore: StationCache? = null
    /**
     * Created holding false by loadPoiData when still null, then posted true.
     */
    @JvmField
    var poiLoadedLiveData: MutableLiveData<Boolean?>? = null
    @JvmField
    var translator: TooltipHandler? = null
    /**
     * Null until getDirectionLiveData runs. Its value stays null until resetState or swapDirection
     * sets it.
     */
    @JvmField
    var directionLiveData: MutableLiveData<ClusterSlot?>? = null
    @JvmField
    var routeLiveData: MutableLiveData<Route?>? = null
    @JvmField
    var routeRepository: RouteLeg? = null
    /**
     * Points at the shared ClusterCache.instance once loadClusterGroups has run.
     */
    @JvmField
    var clusterStore: ClusterCache? = null
    @JvmField
    var lastData: String? = null
    @JvmField
    var fallbackRouteRepository: RouteLeg? = null
    @JvmField
    var errorLiveData: MutableLiveData<Any?>? = null
    @JvmField
    var clustersLiveData: MutableLiveData<ArrayList<Any?>?>? = null
    @JvmField
    var defaultPoint: StationEntry? = null
    @JvmField
    var initialized: Boolean = false

    /**
     * Starts with an empty list rather than null, so observers never receive a null list from the
     * first creation.
     */
    val clustersLiveData_: MutableLiveData<ArrayList<Any?>?>
        get() {
            if (this.clustersLiveData == null) {
                this.clustersLiveData = MutableLiveData(ArrayList())
            }
            return this.clustersLiveData!!
        }

    fun getStateLiveData(): MutableLiveData<ClusterState?> {
        if (this.stateLiveData == null) {
            this.stateLiveData = MutableLiveData(ClusterState())
        }
        return this.stateLiveData!!
    }

    /**
     * Clears both points and makes TO the slot being chosen.
     */
    fun resetState() {
        val newState = ClusterState()
        getStateLiveData().value = newState
        getDirectionLiveData().value = ClusterSlot.TO
    }

    /**
     * Tells the main view model to clear the map, then publishes a state that keeps the other
     * slot's point. Clearing TO drops the destination, and any other slot drops the origin. The
     * current state value must be non-null, or the !! throws.
     */
    fun clearPoint(viewModel: MainViewModel, slot: ClusterSlot) {
        viewModel.getMapActionLiveData().value = MapAction.ACTION_CLEAR

        // A fresh object is built, so the previous state value is left unchanged.
        val state = ClusterState().apply {
            this.origin = getStateLiveData().value!!.origin
            this.destination = getStateLiveData().value!!.destination
        }

        if (slot == ClusterSlot.TO) {
            state.destination = null
        } else {
            state.origin = null
        }

        getStateLiveData().value = state
    }

    /**
     * Null when there is no state or no origin; otherwise the result of ClusterState.originName().
     */
    val originName: String? get() {
        if (getStateLiveData().value == null) {
            return null
        }
        if (getStateLiveData().value!!.origin == null) {
            return null
        }
        return getStateLiveData().value!!.originName()
    }

    val destinationName: String? get() {
        if (getStateLiveData().value == null) {
            return null
        }
        if (getStateLiveData().value!!.destination == null) {
            return null
        }
        return getStateLiveData().value!!.destinationName()
    }

    val stateCopy: ClusterState
        get() {
            val value = getStateLiveData().value!!
            value.origin = getStateLiveData().value!!.origin
            value.destination = getStateLiveData().value!!.destination
            return value
        }

    /**
     * Created once through RouteLeg.create() and reused afterwards.
     */
    val routeRepository_: RouteLeg
        get() {
            if (this.routeRepository == null) this.routeRepository = RouteLeg.create()
            return this.routeRepository!!
        }



    /**
     * The first access stores an empty string, so later reads never see null.
     */
    val lastData_: String
        get() = this.lastData ?: "".also { lastData = it }

    /**
     * Built with its simple class name as tag and an empty entries map; loadPoiData fills poiData
     * later.
     */
    val poiStore_: StationCache
        get() {
            if (this.poiStore == null) {
                this.poiStore = StationCache().apply {
                    tag = StationCache::class.java.simpleName
                    entries = HashMap()
                }
            }
            return this.poiStore!!
        }

    fun getRouteLiveData(): MutableLiveData<Route?> {
        if (this.routeLiveData == null) this.routeLiveData = MutableLiveData()
        return this.routeLiveData!!
    }

    fun getDirectionLiveData(): MutableLiveData<ClusterSlot?> {
        if (this.directionLiveData == null) this.directionLiveData = MutableLiveData()
        return this.directionLiveData!!
    }

    /**
     * Ensures MapRepository.initialInstance exists, built with 3, before running MapFileLoader
     * with 0. shutdown lets the queued task finish and the thread end, and the method returns
     * without waiting.
     */
    fun loadInitialData(context: Context) {
        AdConsentManager.getInstance()
        if (MapRepository.initialInstance == null) {
            MapRepository.initialInstance = MapRepository(3)
        }
        val executor = Executors.newSingleThreadExecutor()
        Handler(Looper.getMainLooper())
        executor.execute(MapFileLoader(context, this, 0))
        executor.shutdown()
    }

    /**
     * Starts three independent loads, each on its own executor: MapFileLoader with 4,
     * MapFileLoader with 1, and a BackgroundTask with 6 that reports to a LoadCallback built with
     * 25 on this view model and context. Before each one, a missing singleton is created:
     * AdConsentManager.networkInstance, DataRepository.networkInstance, or
     * MapRepository.networkInstance. The three tasks run on separate threads, so their completion
     * order is not fixed.
     */
    fun loadNetworkData(context: Context) {
        AdConsentManager.getInstance()
        AppLog.log("c", "loadNetwork " + AdConsentManager.networkState(context))
        AdConsentManager.getInstance()
        if (AdConsentManager.networkInstance == null) {
            AdConsentManager.networkInstance = AdConsentManager()
        }
        val executor = Executors.newSingleThreadExecutor()
        Handler(Looper.getMainLooper())
        executor.execute(MapFileLoader(context, this, 4))
        executor.shutdown()


        AdConsentManager.getInstance()
        if (DataRepository.networkInstance == null) {
            DataRepository.networkInstance = DataRepository(4)
        }
        val executor1 = Executors.newSingleThreadExecutor()
        Handler(Looper.getMainLooper())
        executor1.execute(MapFileLoader(context, this, 1))
        executor1.shutdown()


        AdConsentManager.getInstance()
        val callback = LoadCallback(25, this, context)
        if (MapRepository.networkInstance == null) {
            MapRepository.networkInstance = MapRepository(4)
        }
        val executor2 = Executors.newSingleThreadExecutor()
        Handler(Looper.getMainLooper())
        executor2.execute(BackgroundTask(6, context, callback))
        executor2.shutdown()

    }

    /**
     * Same pattern as the other loads, with DataRepository.settingsInstance built with 5 and
     * MapFileLoader run with 2.
     */
    fun loadAppSettings(context: Context) {
        AdConsentManager.getInstance()
        if (DataRepository.settingsInstance == null) {
            DataRepository.settingsInstance = DataRepository(5)
        }

        val executor = Executors.newSingleThreadExecutor()
        Handler(Looper.getMainLooper())
        executor.execute(MapFileLoader(context, this, 2))
        executor.shutdown()
    }

    /**
     * Same pattern, with ConfigRepository.configInstance built with 5 and MapFileLoader run with
     * 3.
     */
    fun loadConfig(context: Context) {
        AdConsentManager.getInstance()
        if (ConfigRepository.configInstance == null) {
            ConfigRepository.configInstance = ConfigRepository(5)
        }

        val executor = Executors.newSingleThreadExecutor()
        Handler(Looper.getMainLooper())
        executor.execute(MapFileLoader(context, this, 3))
        executor.shutdown()
    }

    /**
     * Parses {"clusters": {key: [{"code", "services", "mode"}, ...]}} into the shared
     * ClusterCache, one list of ClusterGroup per key. For example, a key A holding two objects
     * becomes clusters["A"] with two groups. Null data leaves the cache untouched. Non-null data
     * first replaces clusters with an empty map, so a JSONException leaves only the keys read
     * before it.
     */
    fun loadClusterGroups(data: String?) {

        if (this.clusterStore == null) {
            if (ClusterCache.instance == null) {
                ClusterCache.instance = ClusterCache()
            }
            this.clusterStore = ClusterCache.instance
        }
        val cache = this.clusterStore!!

        if (data != null) {

            AppLog.log("w", "Cluster Group data $data")

            cache.clusters = HashMap()
            try {
                val clusters = JSONObject(data).optJSONObject("clusters")
                if (clusters != null) {
                    for (key in clusters.keys()) {
                        // Keys whose value is not an array are skipped.
                        if (clusters.opt(key) is JSONArray) {
                            val groups: ArrayList<ClusterGroup> = ArrayList()
                            val array = clusters.opt(key) as JSONArray
                            for (i in 0 until array.length()) {
                                // Missing code or mode read as empty strings through optString,
                                // while missing services stays null.
                                val code = array.optJSONObject(i).optString("code")
                                val services = array.optJSONObject(i).optJSONArray("services")
                                val mode = array.optJSONObject(i).optString("mode")

                                val group: ClusterGroup = ClusterGroup()
                                group.code = code
                                group.mode = mode
                                group.serviceCodes = services

                                groups.add(group)
                            }
                            cache.clusters?.set(key, groups)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stores the whole JSON object as poiData only when it has a pois key; null, unparsable or
     * pois-less data leaves poiData as it was. poiLoadedLiveData is posted true in every case, so
     * it marks that the attempt ended, not that it succeeded. postValue lets this run on a
     * background thread.
     */
    fun loadPoiData(data: String?) {
        AppLog.log("c", "poi data loaded [$data]")
        val store = this.poiStore_
        if (data != null) {
            try {
                val json = JSONObject(data)
                if (json.has("pois")) {
                    AppLog.log(store.tag, "poi data set")
                    store.poiData = json
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (this.poiLoadedLiveData == null) this.poiLoadedLiveData = MutableLiveData(false)
        poiLoadedLiveData!!.postValue(true)
    }

    /**
     * Puts the secondary value into handler.primary and copies the translations object into a new
     * map assigned to handler.secondary. getString throws when secondary is absent. The catch then
     * logs the error and leaves both fields as they were.
     */
    fun loadTranslations(data: String?) {
        if (this.translator == null) {
            this.translator = TooltipHandler.getFirstInstance()
        }
        val handler = this.translator!!
        AppLog.log("k", "translation start loading into memory ")
        if (data != null) {
            try {
                val json = JSONObject(data)
                val secondary: String? = json.getString("secondary")
                AppLog.log("k", "secondary = $secondary")
                // The length checks only choose which locale form gets logged: the three-letter
                // ISO code for length 3 and the two-letter language for length 2.
                if (secondary != null && secondary.length == 3) {
                    AppLog.log("k", "3 digit secondary code is $secondary")

                    @Suppress("DEPRECATION", "SpellCheckingInspection") AppLog.log(
                        "k",
                        "current locale is " + Locale.getDefault().isO3Language
                    )
                } else if (secondary != null && secondary.length == 2) {
                    AppLog.log("k", "2 digit secondary code is $secondary")
                    AppLog.log("k", "current locale is " + Locale.getDefault().language)
                }
                handler.primary = secondary
                if (json.has("translations")) {
                    AppLog.log("k", "reading translations")
                    val translationsJson = json.getJSONObject("translations")
                    val translations = HashMap<String?, String>()
                    // The map is attached before it is filled, so a failure partway through leaves
                    // handler.secondary holding only the keys copied so far.
                    handler.secondary = translations

                    for (key in translationsJson.keys()) {
                        translations[key] = translationsJson.getString(key)
                    }
                } else {
                    AppLog.log("k", "no translations provided")
                }
            } catch (e: Exception) {
                AppLog.logError("k", "exception reading translations")
                e.printStackTrace()
            }
        }
        AppLog.log("k", "translation loaded into memory")
    }

    /**
     * With both points set, publishes a new state with origin and destination exchanged and leaves
     * the slot alone. Otherwise it toggles the slot: FROM becomes TO, and TO or null becomes FROM.
     */
    fun swapDirection() {
        if (getStateLiveData().value!!.origin != null && getStateLiveData().value!!.destination != null) {
            val state = ClusterState().apply {
                this.destination = getStateLiveData().value!!.origin
                this.origin = getStateLiveData().value!!.destination
            }
            getStateLiveData().value = state
            return
        }
        if (getDirectionLiveData().value == ClusterSlot.FROM) {
            getDirectionLiveData().value = ClusterSlot.TO
        } else {
            getDirectionLiveData().value = ClusterSlot.FROM
        }
    }

    companion object {
        const val DEFAULT_STATE = 0
    }

    /**
     * Exposes the same LiveData as getDirectionLiveData and creates it if needed.
     */
    override fun selectionMode(): MutableLiveData<ClusterSlot?> = getDirectionLiveData()

    /** Reads the map folder again, after its files changed. */
    override fun reloadMap(context: Context) {
        // Only the initial and network loads run again; settings, config and translations are not
        // reloaded.
        loadInitialData(context)
        loadNetworkData(context)
    }

    /**
     * Routes by station code over the current mapLiveData value, then builds the Route with
     * MapCallbacks.buildRoute. Any exception is printed and gives null.
     */
    fun getRoute(from: StationEntry, to: StationEntry): Route? {
        AppLog.logInfo("c", "getRoute called")
        try {
            val mapData = mapLiveData.value
            val mapRouter = ClusterMapRouter(mapData)
            val route = mapRouter.routeBetween(from.code, to.code)
            return MapCallbacks.buildRoute(mapData, from, to, route)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null

    }

}
