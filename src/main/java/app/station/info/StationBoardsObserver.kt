/*
 * StationBoardsObserver is a lifecycle Observer whose constructor type decides what each emitted
 * value means to the station card fragment: a departures JSON response, a sheet slide offset, a
 * prompt to refresh the shortcut button and boards, a card state, or, for any other type, a posted
 * StationInfoRunnable. For a departures response it hides the shimmer and parses the events into
 * DepartureGroup objects. It then merges those groups in place into the fragment's list adapter
 * and reschedules one periodic RefreshTask on the fragment's timer. Parsing first groups events by
 * sdg_code, service and departing_to. It then assigns them to groups taken from sdg_array when the
 * response has that key, or else to groups built and merged from each departure's own
 * service_direction_group. The class reads and overwrites fragment state, namely lastCardState,
 * lastUpdateTime and refreshTask.
 */
package app.station.info

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Observer
import app.map.bridge.ComparatorByIndex
import com.mapway.analytics.AnalyticsManager
import departures.Departure
import departures.DepartureGroup
import logging.AppLog
import org.json.JSONArray
import org.json.JSONObject
import tasks.RefreshTask
import util.DeviceUtils

/**
 * Each instance handles one kind of value, and the casts in onChanged depend on type, so an
 * observer must be registered only on data of the matching kind or the cast throws
 * ClassCastException.
 */
class StationBoardsObserver(
    val fragment: StationInfoFragment,
    val type: Int
) : Observer<Any?> {

    /**
     * Dispatches on type rather than on the value; a null value is ignored for types 0 and 1,
     * while type 3 casts to a non-null Int and throws on null.
     */
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> onAvailableDeparturesUpdated(value as JSONObject?)
            1 -> (value as Float?)?.let { fragment.onSheetSlide(it) }
            2 -> {
                // Passes true only when the current card state is exactly 3; a null state yields
                // false before the cast is evaluated.
                fragment.updateShortcutButton(
                    fragment.mainViewModel.cardState().value != null &&
                        fragment.mainViewModel.cardState().value as Int == 3
                )
                fragment.updateShortcutIcon()
                fragment.updateBoards()
            }
            3 -> {
                val state = value as Int
                // State 3 logs a swipe event and refreshes the boards; in every state the window
                // style is reapplied when the fragment is attached to an activity.
                if (state == 3) {
                    val selectedCluster = fragment.stationInfoViewModel.selectedStation
                    val params = Bundle()
                    params.putString("interaction", "swipe")
                    params.putString("identifier", fragment.stationInfoViewModel.selectedStation?.code)
                    AnalyticsManager.getInstance().logEvent("CardView_StationInfo_Boards", params)
                    fragment.updateBoards()
                    val activity = fragment.activity
                    if (activity != null) {
                        fragment.resources
                        DeviceUtils.applyWindowStyle(activity.window)
                    }
                } else {
                    val activity = fragment.activity
                    if (activity != null) {
                        DeviceUtils.applyWindowStyle(activity.window)
                    }
                }
                // Replays the latest slide offset so the sheet layout matches the new state at
                // once, without waiting for the next slide emission.
                fragment.mainViewModel.slideOffset().value?.let { fragment.onSheetSlide(it) }
                val newState: Int = state
                // lastCardState is overwritten before the comparison below, so previousState holds
                // the value saved by the previous emission. Example: previous 5 and new 3 clear
                // the error state and reload station info, while previous 5 and new 5 do nothing.
                val previousState = fragment.lastCardState
                fragment.lastCardState = newState
                // Coming back from state 5 reloads the card content
                if (previousState == 5 && previousState != newState) {
                    fragment.showErrorState(false)
                    val selectedCluster = fragment.stationInfoViewModel.selectedStation
                    fragment.updateStationInfo()
                }
            }
            else -> {
                // Any type other than 0 to 3 posts a StationInfoRunnable with argument 0 to the
                // main looper instead of running it inline.
                Handler(Looper.getMainLooper()).post(StationInfoRunnable(fragment, 0))
            }
        }
    }

    /**
     * A null response changes nothing, not even the shimmer. Otherwise the shimmer is hidden, and
     * updateSheetPeek runs at the end whichever branch is taken.
     */
    private fun onAvailableDeparturesUpdated(departures: JSONObject?) {
        if (departures == null) return
        val lastUpdateTime = fragment.lastUpdateTime
        // When lastUpdateTime is 0 the refresh event is skipped; this observer sets it only after
        // a response that yields at least one group.
        if (lastUpdateTime != 0L) {
            // since holds the elapsed milliseconds multiplied by 1000; for example, 2500 ms
            // between responses gives 2500000.
            val timeToUpdate =
                (System.currentTimeMillis() - lastUpdateTime) * 1000L // don't forget microseconds
            val params = Bundle()
            params.putLong("since", timeToUpdate)
            AnalyticsManager.getInstance().logEvent("CardView_StationInfo_Boards_Refresh", params)
        }
        AppLog.debug("i", "onAvailableDeparturesUpdated")
        fragment.shimmerLayout.stopShimmer()
        fragment.shimmerLayout.visibility = View.GONE
        // Events together with a selected station show the list; a response without fboard_events,
        // or one arriving with no selected station, takes the failure branch.
        if (departures.has("fboard_events") && fragment.stationInfoViewModel.selectedStation != null) {
            AppLog.debug("i", "onAvailableDeparturesUpdated has events")
            fragment.linesList.visibility = View.VISIBLE
            fragment.dividerView.visibility = View.VISIBLE
            fragment.errorLayout.visibility = View.GONE
            val mainViewModel = fragment.mainViewModel
            // In card state 3 the lines container is hidden while the list itself is made visible.
            if (mainViewModel != null && mainViewModel.cardState() != null &&
                fragment.mainViewModel.cardState().value as Int? == 3
            ) {
                fragment.linesContainer.visibility = View.GONE
            }
            val departureGroups = parseDeparturesFrom(departures)
            // Zero groups happen when services is missing, or when no event has std or etd and the
            // response also lacks sdg_array.
            if (departureGroups.size == 0) {
                AppLog.debug("i", "onAvailableDeparturesUpdated no departures parsed")
                fragment.showErrorState(true)
            } else {
                AppLog.debug("i", "onAvailableDeparturesUpdated departures parsed")
                addDepartureData(fragment.linesAdapter, departureGroups)
                fragment.stopWatchView.visibility = View.VISIBLE
                fragment.clearAnimations()
                fragment.statusText.text = fragment.getString(2131951817)
                // Stored only here, so a failed or empty response leaves the previous time in
                // place for the next refresh event.
                fragment.lastUpdateTime = System.currentTimeMillis()
                val refreshTimer = fragment.refreshTimer
                // The task of the previous response is cancelled, so only one refresh is scheduled.
                fragment.refreshTask?.cancel()
                // purge drops cancelled tasks from the timer queue; scheduleAtFixedRate then first
                // runs the new task 10000 ms from now and repeats every 10000 ms.
                refreshTimer.purge()
                val refreshTask = RefreshTask(fragment, 2)
                fragment.refreshTask = refreshTask
                refreshTimer.scheduleAtFixedRate(refreshTask, 10000L, 10000L)
            }
        } else {
            AppLog.debug("i", "onAvailableDeparturesUpdated no departures in response")
            val stationInfoViewModel = fragment.stationInfoViewModel
            // Failure is logged and shown only when a station is selected; with none, the views
            // keep their state apart from the hidden shimmer.
            if (stationInfoViewModel != null && stationInfoViewModel.selectedStation != null) {
                val params = Bundle()
                params.putString("identifier", fragment.stationInfoViewModel.selectedStation?.code)
                val context = fragment.context
                params.putBoolean("is_online", DeviceUtils.isOnline(context))
                AnalyticsManager.getInstance().logEvent("CardView_StationInfo_Boards_Failed", params)
                fragment.showErrorState(true)
            }
        }
        fragment.updateSheetPeek()
    }

    /**
     * Returns an empty list when fboard_events or services is absent. Only events carrying std or
     * etd become Departure objects, each built with the response's request time and date strings.
     */
    private fun parseDeparturesFrom(json: JSONObject): ArrayList<DepartureGroup> {
        AppLog.debug("e", "parseDeparturesFrom has events")
        val events = json.optJSONArray("fboard_events")
        val requestTime = json.optString("fboard_request_time")
        val requestDate = json.optString("fboard_request_date")
        val services = json.optJSONArray("services")
        if (events == null || services == null) {
            AppLog.debug("e", "parseDeparturesFrom no departures parsed")
            return ArrayList()
        }
        AppLog.debug("e", "parseDeparturesFrom number of available fboardEvents [" + events.length() + "]")
        val departures = ArrayList<Departure>()
        for (i in 0 until events.length()) {
            if (events.optJSONObject(i).has("std") || events.optJSONObject(i).has("etd")) {
                val departure = Departure(events.optJSONObject(i), requestTime, requestDate)
                // Departures of the same group, service and destination are attached to the first one
                var grouped = false
                // A matching event is never added at top level, so at most one top-level departure
                // holds a given triple. Example: two events with equal sdg_code, service and
                // departing_to give one Departure whose groupedDepartures holds the second.
                for (existing in departures) {
                    val code = existing.json.optString("sdg_code")
                    val eventJson = departure.json
                    if (code == eventJson.optString("sdg_code")) {
                        val existingJson = existing.json
                        if (existingJson.optString("service") == eventJson.optString("service") &&
                            existingJson.optString("departing_to") == eventJson.optString("departing_to")
                        ) {
                            existing.groupedDepartures.add(departure)
                            grouped = true
                        }
                    }
                }
                if (!grouped) {
                    departures.add(departure)
                }
            }
        }
        AppLog.debug("e", "parseDeparturesFrom number of available departures [" + departures.size + "]")
        // The presence of the key, not its content, picks the parser; a value under sdg_array that
        // is not an array yields no groups.
        return if (json.has("sdg_array")) {
            getDeparturesWithServiceArray(json, departures, services)
        } else {
            AppLog.debug("e", "parseDeparturesFrom number of available departures [" + departures.size + "]")
            getDeparturesWithMergedServiceArray(departures, services)
        }
    }

    /**
     * Groups come from sdg_array in order, non-object entries are skipped, and every group gets
     * the same services array. A departure joins each group whose sdgCode and mode equal its
     * sdg_code and mode strings; departures matching none are dropped, and groups without matches
     * remain empty.
     */
    private fun getDeparturesWithServiceArray(
        json: JSONObject,
        departures: ArrayList<Departure>,
        services: JSONArray
    ): ArrayList<DepartureGroup> {
        val groups = ArrayList<DepartureGroup>()
        val sdgArray = json.optJSONArray("sdg_array")
        if (sdgArray != null) {
            for (i in 0 until sdgArray.length()) {
                val groupJson = sdgArray.optJSONObject(i)
                if (groupJson != null) {
                    val group = DepartureGroup(groupJson)
                    group.services = services
                    groups.add(group)
                }
            }
            for (departure in departures) {
                for (group in groups) {
                    if (group.sdgCode() == departure.json.optString("sdg_code") &&
                        group.mode() == departure.json.optString("mode")
                    ) {
                        group.departures.add(departure)
                    }
                }
            }
            for (group in groups) {
                // Each group's departures are sorted with ComparatorByIndex(6), the same
                // comparator the merged path applies.
                group.departures.sortWith(ComparatorByIndex(6))
            }
        }
        AppLog.debug("e", "getDepearturesWithServiceArray departure groups [" + groups.size + "]")
        return groups
    }

    /**
     * Builds one group per distinct groupCode and mode pair, using the service_direction_group
     * object of the first departure with that pair, then attaches departures whose groupCode and
     * mode match the group's sdgCode and mode.
     */
    private fun getDeparturesWithMergedServiceArray(
        departures: ArrayList<Departure>,
        services: JSONArray
    ): ArrayList<DepartureGroup> {
        AppLog.error(
            "e",
            "getDeparturesWithMergedServiceArray RUNNING DEPRECATED DEPARTURE PARSER. UPDATE SPS TO USE SDG_ARRAY FORMAT"
        )
        // Groups are built from each departure's own service_direction_group
        val groups = ArrayList<DepartureGroup>()
        val groupCodes = ArrayList<String>()
        for (i in departures.indices) {
            val groupCode = departures[i].groupCode() + " [" + departures[i].json.optString("mode") + "]"
            AppLog.debug("e", "getDeparturesWithMergedServiceArray found group code [" + groupCode + "]")
            // Example: departures with groupCode A and modes bus, rail, bus give the keys "A
            // [bus]" and "A [rail]", so two groups are created.
            if (groupCodes.isEmpty() || !groupCodes.contains(groupCode)) {
                groupCodes.add(groupCode)
                AppLog.debug("e", "getDeparturesWithMergedServiceArray add group [" + groupCode + "]")
                val group = DepartureGroup(departures[i].json.optJSONObject("service_direction_group"))
                group.services = services
                groups.add(group)
            }
        }
        for (departure in departures) {
            for (group in groups) {
                if (group.sdgCode() == departure.groupCode() && group.mode() == departure.json.optString("mode")) {
                    group.departures.add(departure)
                }
            }
        }
        AppLog.debug("e", "getDeparturesWithMergedServiceArray departure groups [" + groups.size + "]")
        AppLog.debug("e", "getDeparturesWithMergedServiceArray add departure data")
        AppLog.debug("e", "getDeparturesWithMergedServiceArray merge required")
        val merged = ArrayList<DepartureGroup>()
        try {
            for (group in groups) {
                AppLog.debug("e", "getDeparturesWithMergedServiceArray group dest [" + group.destination() + "]")
                AppLog.debug("e", "getDeparturesWithMergedServiceArray group mode [" + group.mode() + "]")
                // direction ends as the groupCode of the last departure in the group whose
                // groupCode is non-empty, or stays empty if there is none.
                var direction = ""
                val groupDepartures = group.departures
                for (departure in groupDepartures) {
                    AppLog.debug("e", "getDeparturesWithMergedServiceArray dep [" + departure.groupCode() + "]")
                    if (departure.groupCode() != null && departure.groupCode().length > 0) {
                        direction = departure.groupCode()
                    }
                }
                AppLog.debug("e", "getDeparturesWithMergedServiceArray group direction [" + direction + "]")
                // The first group always starts the merged list unchanged.
                if (merged.size == 0) {
                    merged.add(group)
                    AppLog.debug("e", "getDeparturesWithMergedServiceArray merged empty, add")
                    continue
                }
                var alreadyMerged = false
                // A later group is folded into the first merged group whose first departure has
                // the same groupCode and whose mode equals its own. Merged groups without
                // departures are skipped, and alreadyMerged stops any further match.
                for (existing in merged) {
                    if (existing.departures.size <= 0 || alreadyMerged) {
                        continue
                    }
                    val existingDepartures = existing.departures
                    if (direction == existingDepartures[0].groupCode() && group.mode() == existing.mode()) {
                        AppLog.debug(
                            "e",
                            "getDeparturesWithMergedServiceArray gtfs direction is same [" + direction + "]"
                        )
                        AppLog.debug(
                            "e",
                            "getDeparturesWithMergedServiceArray gtfs mode is same [" + group.mode() + "]"
                        )
                        // Departures are appended to the existing group's list, so that group
                        // keeps its own header data and the absorbed group object is not added.
                        for (departure in groupDepartures) {
                            existingDepartures.add(departure)
                        }
                        alreadyMerged = true
                    }
                }
                if (!alreadyMerged) {
                    merged.add(group)
                    AppLog.debug("e", "getDeparturesWithMergedServiceArray not merged, add [" + direction + "]")
                } else {
                    AppLog.debug("e", "getDeparturesWithMergedServiceArray already merged, skip [" + direction + "]")
                }
            }
            for (group in merged) {
                group.departures.sortWith(ComparatorByIndex(6))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AppLog.error("e", "getDeparturesWithMergedServiceArray ERROR. return all as safety")
            merged.clear()
            merged.addAll(groups)
        }
        AppLog.debug("e", "getDeparturesWithMergedServiceArray merge done")
        return merged
    }

    /**
     * Edits adapter.items in place and notifies the adapter once at the end. Example: with rows A
     * and B and new groups B and C, A keeps null departures and is removed, B takes the new
     * departures, and C is appended before the sort.
     */
    private fun addDepartureData(adapter: DepartureListAdapter, departureGroups: ArrayList<DepartureGroup>) {
        AppLog.debug("c", "addDepartureData departure groups [" + departureGroups.size + "]")
        val items = adapter.items
        if (items.size > 0) {
            AppLog.debug("c", "addDepartureData replace")
            // Existing rows keep their place and take the new departures; rows left without data are removed
            val newGroups = ArrayList<DepartureGroup>()
            for (item in items) {
                // Clearing first marks every row as stale, so any row left unmatched below is
                // removed.
                item.departures = null
            }
            for (group in departureGroups) {
                var found = false
                for (item in items) {
                    // found stops a group from filling more than one row; if two rows share
                    // sdgCode and destination, only the first is updated and the other is removed.
                    if (!found && item.group.sdgCode() == group.sdgCode() &&
                        item.group.destination() == group.destination()
                    ) {
                        item.departures = group.departures
                        found = true
                    }
                }
                if (!found) {
                    newGroups.add(group)
                }
            }
            // Iterates over a copy so removing rows from items does not disturb the loop.
            for (item in ArrayList(items)) {
                if (item.departures == null) {
                    items.remove(item)
                }
            }
            if (newGroups.size > 0) {
                for (group in newGroups) {
                    items.add(DepartureLineItem(group, group.departures))
                }
            }
        } else {
            AppLog.debug("c", "addDepartureData add all")
            for (group in departureGroups) {
                items.add(DepartureLineItem(group, group.departures))
            }
        }
        // The loops before and after the sort only log each row's sdgCode, mode and services
        // count; a missing services key counts as 0.
        for (item in items) {
            val group = item.group
            val groupJson = group.json
            val serviceCount =
                if (groupJson != null && groupJson.has("services")) groupJson.optJSONArray("services")?.length() ?: 0 else 0
            AppLog.debug(
                "c",
                "addDepartureData pre item[" + group.sdgCode() + "] mode[" + group.mode() +
                    "] services[" + serviceCount + "]"
            )
        }
        // Sorting runs after matching, so rows appended at the end can move to any position.
        items.sortWith(ComparatorByIndex(10))
        for (item in items) {
            val group = item.group
            val groupJson = group.json
            val serviceCount =
                if (groupJson != null && groupJson.has("services")) groupJson.optJSONArray("services")?.length() ?: 0 else 0
            AppLog.debug(
                "c",
                "addDepartureData post item[" + group.sdgCode() + "] mode[" + group.mode() +
                    "] services[" + serviceCount + "]"
            )
        }
        adapter.notifyDataSetChanged()
    }
}
