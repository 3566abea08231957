/*
 * Shows the selected station in a bottom-sheet card: it binds the views, reads the station chosen
 * on the map, fills in its name, point of interest and groups of lines, and asks for the station's
 * boards. The lines come from cluster groups in ClusterCache when the cache holds groups for the
 * station code. Otherwise they are grouped by the mode of the services that stop at the station's
 * stops. MainViewModel, MapViewModel and ShortcutsViewModel are shared with the activity, while
 * StationInfoViewModel keeps the selected station and POI for this fragment. onCreateView must run
 * before any other method here, because it sets every lateinit view and view model those methods
 * read. Sheet sliding and layout passes then rescale the header, and updateSheetPeek sends the
 * peek size and ratio back to MainViewModel.
 */
package app.station.info

import app.logging.DebugLogger
import cache.ClusterCache
import app.map.bridge.ComparatorByIndex
import widget.ItemSpacingHelper
import util.DeviceUtils
import app.viewmodel.MainViewModel
import app.viewmodel.MapViewModel
import shortcuts.ShortcutsViewModel
import logging.AppLog
import core.AppContext
import model.ClusterGroup
import model.ClusterGroupComparator
import model.DisplayGroup
import model.StationEntry
import perf.PerfTracer
import network.ServiceInfo
import layout.LayoutChangeListener

import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.applovin.impl.Q0_2
import com.facebook.shimmer.ShimmerFrameLayout
import com.mapway.analytics.AnalyticsManager
import com.mapway.view.BottomSheetBehaviour
import com.mapway.isubway.R

import java.util.Comparator
import java.util.Timer
import java.util.TimerTask

/**
 * Drives the station card through the view models and the live-data observers that onCreateView
 * registers. It also implements ClusterHelper.
 */
class StationInfoFragment : Fragment(), ClusterHelper
{
    // This and the following lateinit views are bound in onCreateView; reading one before that
    // throws UninitializedPropertyAccessException.
    lateinit var loadingImage: ImageView
    lateinit var shimmerLayout: ShimmerFrameLayout
    lateinit var linesAdapter: DepartureListAdapter
    lateinit var linesList: RecyclerView
    lateinit var loadingView: LinearLayout
    lateinit var errorImage: ImageView
    lateinit var errorLayout: RelativeLayout
    lateinit var errorTitle: TextView
    lateinit var subtitleText: TextView
    lateinit var actionLayout: RelativeLayout
    lateinit var actionText: TextView
    lateinit var actionIcon: ImageView
    lateinit var sheetContainer: RelativeLayout
    lateinit var nameText: TextView
    lateinit var poiText: TextView
    lateinit var linesContainer: LinearLayout
    lateinit var linesHeaderLayout: RelativeLayout
    lateinit var dividerView: View
    lateinit var poiContainer: LinearLayout
    lateinit var shortcutButton: Button
    lateinit var stopWatchView: RelativeLayout
    lateinit var lineViewFactory: LineViewFactory
    lateinit var layoutHelper: ItemSpacingHelper
    lateinit var statusText: TextView
    // A single Timer for the fragment's lifetime. onDestroy cancels it, which drops any scheduled
    // task, and after that no new task can be scheduled on it.
    val refreshTimer: Timer = Timer()
    var lastUpdateTime: Long = 0L
    // The one refresh task scheduled at a time; a new good response replaces it.
    var refreshTask: TimerTask? = null
    // Starts at MODE_NONE (0).
    var lastCardState: Int = MODE_NONE
    lateinit var alertText: TextView

    // View models
    lateinit var mainViewModel: MainViewModel
    // Activity-scoped map view model; its mapLiveData and state live data decide which station the
    // card shows.
    lateinit var routeViewModel: MapViewModel
    lateinit var shortcutsViewModel: ShortcutsViewModel
    lateinit var stationInfoViewModel: StationInfoViewModel

    var maxVisibleLines: Int = 5

    // Registered on mapLiveData only while no map is available yet; updateStationInfo removes it
    // before every new check.
    val stationObserver = StationBoardsObserver(this, 4)
    // One observer of the boards, so that observing again does not deliver each board twice.
    val boardsObserver = StationBoardsObserver(this, 0)

    /**
     * When the station info sheet slides, some parts of the UI may slide along with it.
     *
     * @param slideOffset: 0 to 1, where 1 is when sheet is fully expanded
     */
    fun onSheetSlide(slideOffset: Float)
    {
        // Sliding with no selected station leaves the header untouched.
        if (stationInfoViewModel.selectedStation == null) {
            return
        }

        // Offsets outside 0..1 skip the header effects, but the line visibility below still runs.
        if (slideOffset >= 0 && slideOffset <= 1) {
            // 0.2 corresponds to a 20% difference between min scale (0.8) and max scale (1.0)
            val scale = 0.8F + 0.2F * slideOffset

            // The name scales with the sheet, from 0.8 when collapsed to 1.0 when expanded; at
            // offset 0.5 the scale is 0.9.
            nameText.scaleX = scale
            nameText.scaleY = scale

            // A pivot at x = 0 keeps the left edge of the name in place while it shrinks.
            nameText.pivotX = 0F

            // set the name pivot to the right hand side text length if RTL
            if (DeviceUtils.isUsingRtl()) {
                // In RTL the text ends at the right, so pivoting on the full width keeps the right
                // edge in place.
                nameText.pivotX = nameText.width.toFloat()
            }

            // The lines header is pulled up by up to the alert's height. For an alert 40 px high,
            // offset 1 gives a top margin of -40 and offset 0.25 gives -10.
            val height = alertText.height

            (linesHeaderLayout.layoutParams as RelativeLayout.LayoutParams).setMargins(
                0, (-height * slideOffset).toInt(), 0, 0
            ) // bottom margin to 0

            // Fades from 0.7 at offset 0 down to 0 at offset 0.7.
            alertText.alpha = 0.7F - slideOffset

            val contentMargin = resources.getDimensionPixelSize(R.dimen.bottom_sheet_content_margin)

            // Slide the alert text from out of view
            alertText.translationY = -(1F - slideOffset) * contentMargin

            // Collapse the view if it's only taking up space
            if (slideOffset >= 0.8F) {
                // From offset 0.8 up the alert takes no space, so the header can close the gap.
                alertText.visibility = View.GONE
            } else {
                alertText.visibility = View.VISIBLE
            }
        }

        // we show the lines only when the station info sheet is peeked
        if (mainViewModel.bottomSheetState.value!! != 1)
        {
            // At 0.75 or more the lines hide and the shortcut button may appear; below that the
            // lines show and the button hides. bottomSheetState must hold a value, because the !!
            // above throws on null.
            if (slideOffset >= 0.75) {
                refreshStationState()
                linesContainer.visibility = View.GONE
                updateShortcutButton(true)
            } else {
                linesContainer.visibility = View.VISIBLE
                updateShortcutButton(false)
            }
        }
    }

    // Observes the boards for the view lifecycle, then requests them only when a station is
    // selected, keyed by the station code.
    fun observeStation() {
        stationInfoViewModel.info
            .observe(this.viewLifecycleOwner, boardsObserver)

        if (stationInfoViewModel.selectedStation != null) {
            val cgCurrent = routeViewModel.mapLiveData.value
            // context is passed as it stands and may be null if the fragment is detached.
            stationInfoViewModel.requestStationInfo(
                context, stationInfoViewModel.selectedStation!!.code, this
            )
        }
    }

    // Asks for the selected station's boards again (on expanding, a shortcut change, retry, refresh).
    fun updateBoards() {
        observeStation()
    }

    // Shows the shortcut drawable next to the name only when the selected station's code is a key
    // in the shortcut map; any other case clears the icon.
    fun updateShortcutIcon() {
        if (context != null && stationInfoViewModel.selectedStation != null) {
            val station = stationInfoViewModel.selectedStation

            // getShortcuts must already hold a map, because the !! throws on null.
            if (shortcutsViewModel.getShortcuts(requireContext()).value!!
                    .containsKey(station!!.code)
            ) {
                // The icon goes on the start side: the right in RTL, the left otherwise.
                if (DeviceUtils.isUsingRtl()) {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, requireContext().getDrawable(R.drawable.shortcut_std), null
                    )
                } else {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(
                        requireContext().getDrawable(R.drawable.shortcut_std), null, null, null
                    )
                }

                // Puts 8 dp between the icon and the name.
                nameText.compoundDrawablePadding = DeviceUtils.convertDpToPx(8f).toInt()
            } else {
                clearShortcutIcon()
            }
        } else {
            clearShortcutIcon()
        }

        // Changing the drawable changes the width the text needs, so the name is measured again.
        nameText.requestLayout()
    }

    // Removes every compound drawable from the name and resets the padding.
    private fun clearShortcutIcon() {
        nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        val displayMetrics = Resources.getSystem().displayMetrics
        val scale = displayMetrics.densityDpi / 160f

        // Zero divided by any density scale is 0. For example, densityDpi 480 gives a scale of 3
        // and a padding of 0.
        nameText.compoundDrawablePadding = (0 / scale).toInt()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View
    {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        val rootView = inflater.inflate(R.layout.fragment_station_info, container, false)

        AppLog.debug("i", "onCreateView")

        // viewmodels
        mainViewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
        routeViewModel = ViewModelProvider(requireActivity())[MapViewModel::class.java]
        shortcutsViewModel = ViewModelProvider(requireActivity())[ShortcutsViewModel::class.java]
        // Scoped to this fragment, so the selected station and boards live only as long as the
        // fragment.
        stationInfoViewModel = ViewModelProvider(this)[StationInfoViewModel::class.java]

        this.layoutHelper = ItemSpacingHelper(21)
        this.lineViewFactory = LineViewFactory()

        this.nameText = rootView.findViewById<TextView>(R.id.station_name)
        this.shimmerLayout = rootView.findViewById(R.id.station_info_shimmer_layout_fake)
        this.loadingView = rootView.findViewById(R.id.station_info_loading)
        this.alertText = rootView.findViewById<TextView>(R.id.station_info_alert_text)

        // Each clickable view gets a ButtonClickListener with its own second argument: 0 for the
        // alert, 1 for the loading layout, 2 for the error action and 3 for the shortcut button.
        alertText.setOnClickListener(ButtonClickListener(this, 0))

        this.loadingImage = rootView.findViewById(R.id.station_info_loading_image)
        this.statusText = rootView.findViewById<TextView>(R.id.station_info_status)

        this.stopWatchView = rootView.findViewById(R.id.station_info_loading_layout)
        // The loading layout starts hidden.
        stopWatchView.visibility = View.GONE
        stopWatchView.setOnClickListener(ButtonClickListener(this, 1))

        (AppContext.instance.sheetManager.behaviour as BottomSheetBehaviour<*>).stationInfoShown = true

        // The adapter for the departure list; showErrorState clears its items.
        this.linesAdapter = DepartureListAdapter(context, routeViewModel, requireActivity())

        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity)
        this.linesList = rootView.findViewById<RecyclerView>(R.id.station_lines)
        this.linesList.layoutManager = layoutManager
        this.linesList.adapter = this.linesAdapter
        this.linesList.isNestedScrollingEnabled = true

        // Adds a divider between rows that follows the list's vertical orientation. setDrawable
        // must come before the decoration is added, and the !! throws if the drawable cannot be
        // loaded.
        val dividerItemDecoration = StationRunnable(
            this,
            this.linesList.context, (layoutManager as LinearLayoutManager).orientation
        )
        dividerItemDecoration.setDrawable(this.requireContext().getDrawable(R.drawable.divider)!!)
        this.linesList.addItemDecoration(dividerItemDecoration)

        this.dividerView = rootView.findViewById<View>(R.id.station_info_divider)
        this.poiContainer = rootView.findViewById<LinearLayout>(R.id.station_poi_layout)

        val lastUpdateText = rootView.findViewById<TextView>(R.id.station_info_last_update)
        this.poiText = rootView.findViewById<TextView>(R.id.station_poi_text)
        this.linesContainer = rootView.findViewById<LinearLayout>(R.id.station_lines_container)
        this.linesHeaderLayout = rootView.findViewById<RelativeLayout>(R.id.station_lines_header)
        this.sheetContainer = rootView.findViewById<RelativeLayout>(R.id.station_drawer_layout)

        // trigger fragment on changes on updating of data
        mainViewModel.navigationLiveData
            .observe(viewLifecycleOwner, StationBoardsObserver(this, 1))

        // The card starts as a shimmer placeholder, with the list and divider hidden until there
        // is content.
        this.alertText.visibility = View.VISIBLE

        // start displaying the shimmer animation
        this.shimmerLayout.startShimmer()
        this.shimmerLayout.visibility = View.VISIBLE

        this.linesList.visibility = View.GONE
        this.dividerView.visibility = View.GONE

        // The error views and the action views must be bound before showErrorState and
        // clearAnimations below, since both read them.
        this.errorLayout = rootView.findViewById(R.id.station_info_error)
        this.errorImage = rootView.findViewById<ImageView>(R.id.station_info_error_image)
        this.errorTitle = rootView.findViewById<TextView>(R.id.station_info_error_text)
        this.subtitleText = rootView.findViewById<TextView>(R.id.station_info_error_subtitle_text)
        this.actionLayout = rootView.findViewById<RelativeLayout>(R.id.station_info_action)
        this.actionText = rootView.findViewById<TextView>(R.id.station_info_action_text)
        this.actionIcon = rootView.findViewById<ImageView>(R.id.station_info_action_icon)

        actionLayout.setOnClickListener(ButtonClickListener(this, 2))

        // Observing the shortcut map lets a change to the shortcuts reach this fragment through
        // its observer.
        shortcutsViewModel.getShortcuts(requireContext()).observe(
            viewLifecycleOwner,
            StationBoardsObserver(this, 2)
        )

        // The button uses the filled heart icon and starts hidden; updateShortcutButton decides
        // later whether to show it.
        shortcutButton = rootView.findViewById<Button>(R.id.shortcut_button)
        shortcutButton.setCompoundDrawablesWithIntrinsicBounds(
            requireContext().getDrawable(R.drawable.ic_heart_white_filled),
            null, null, null
        )
        shortcutButton.visibility = View.GONE
        shortcutButton.setOnClickListener(ButtonClickListener(this, 3))

        // If there is internet this only clears the list and stops the spinners. Without internet
        // it shows the no-internet error.
        showErrorState(false)

        // Every view that updateStationInfo touches is bound by now, so the station can be filled
        // in.
        updateStationInfo()

        // Registered after the first fill, so sheet-state changes act on a card that is already
        // populated.
        mainViewModel.bottomSheetState.observe(viewLifecycleOwner, StationBoardsObserver(this, 3))

        // Views are not measured yet, so their heights are 0 and the guards in updateSheetPeek
        // skip the updates here. The global layout listener below gets a call once heights exist.
        updateSheetPeek()

        // Called on each global layout of the root view.
        val callback = LayoutChangeListener(this, rootView, 2)

        val layoutViewTreeObserver = rootView.viewTreeObserver
        layoutViewTreeObserver.addOnGlobalLayoutListener(callback)

        return rootView
    }

    // The timer is cancelled with the fragment itself, not with its view.
    override fun onDestroy() {
        super.onDestroy()

        // cancel the timer
        refreshTimer.cancel()
    }

    override fun onResume() {
        super.onResume()

        // onResume can run without onCreateView having set the view models, so the isInitialized
        // checks keep the lateinit reads from throwing.
        if (::mainViewModel.isInitialized && mainViewModel.activeSheet.value != null) {
            AppLog.debug("i", "onResume active[" + mainViewModel.activeSheet.value + "]")

            if (Q0_2.t(mainViewModel, "station")) {
                updateSheetPeek() // ensure the size works

                if (::shortcutsViewModel.isInitialized && ::stationInfoViewModel.isInitialized) {
                    // Analytics parameters: the identifier only when the station code is non-null,
                    // and is_shortcut and meta "POI" only when a POI is selected and the fragment
                    // is attached.
                    val params = Bundle()

                    if ((stationInfoViewModel.selectedStation != null) && (stationInfoViewModel.selectedStation!!.code != null)) {
                        params.putString("identifier", stationInfoViewModel.selectedStation!!.code)
                    }

                    if (stationInfoViewModel.selectedPoi != null && context != null) {
                        // A POI counts as a shortcut by its id, not by the station code.
                        params.putBoolean(
                            "is_shortcut", shortcutsViewModel.getShortcuts(requireContext()).value!!
                                .containsKey(stationInfoViewModel.selectedPoi!!.id())
                        )
                        params.putString("meta", "POI")
                    }

                    AnalyticsManager.getInstance().logEvent("CardView_StationInfo", params)
                }
            }
        }
    }

    /**
     * Setup station view errors
     */
    fun showErrorState(isNetworkError: Boolean) {
        routeViewModel.mapLiveData
            .value

        // The departure rows are emptied before any error shows, and the adapter is told to
        // redraw.
        linesAdapter.items.clear() // no result

        linesAdapter.notifyDataSetChanged()

        stopWatchView.visibility = View.GONE

        // Lets any running spinner wind down instead of leaving it turning behind the error.
        clearAnimations()

        // Check apps internet access state and display the error
        if (context != null) {
            // The no-internet check comes first and returns, so isNetworkError is not looked at
            // when the device is offline.
            if ((!DeviceUtils.hasInternetAccess(requireContext()))) {
                shimmerLayout.hideShimmer()
                shimmerLayout.visibility = View.GONE
                linesList.visibility = View.GONE
                dividerView.visibility = View.GONE

                errorImage.setImageDrawable(requireContext().getDrawable(R.drawable.error_states_icon_no_internet))
                errorTitle.setText(R.string.error_network_title)
                subtitleText.setText(R.string.error_network_text)

                errorLayout.visibility = View.VISIBLE

                return
            }
        }

        // With internet and isNetworkError true, it shows the offline image and the retry text.
        // With isNetworkError false, errorLayout keeps whatever visibility it had.
        if (isNetworkError) {
            stopWatchView.visibility = View.GONE

            shimmerLayout.hideShimmer()
            shimmerLayout.visibility = View.GONE
            linesList.visibility = View.GONE
            dividerView.visibility = View.GONE

            errorImage.setImageDrawable(requireContext().getDrawable(R.drawable.draw_offline))
            errorTitle.setText(R.string.error_states_main_text)

            // With no station selected, the subtitle keeps its previous text.
            if (stationInfoViewModel.selectedStation != null) {
                subtitleText.text = getString(
                    R.string.error_states_subheader, stationInfoViewModel.selectedStation!!.name
                )
            }

            actionText.setText(R.string.error_states_retry_button)
            errorLayout.visibility = View.VISIBLE

            return
        }
    }

    // Lowering repeatCount lets an infinite spin from spinView finish on its own, after at most
    // one more full turn, instead of stopping in mid-turn.
    fun clearAnimations() {
        if (loadingImage.animation != null) {
            loadingImage.animation.repeatCount = 1
        }

        if (actionIcon.animation != null) {
            actionIcon.animation.repeatCount = 1
        }
    }

    /**
     * Update the station info view that is visible depending on the current bottom sheet state.
     */
    fun updateStationInfo() {
        // Detached fragments have no resources or views to fill.
        if (context == null) {
            // no longer attached to activity
            return
        }

        // Remove observer to prevent recursion
        routeViewModel.mapLiveData
            .removeObserver(this.stationObserver)

        // With no map loaded, stationObserver is registered once, because it was removed just
        // above, and the method returns until the map arrives.
        if ((routeViewModel.mapLiveData
                .value) == null) {
            // no map available yet, so wait for it
            routeViewModel.mapLiveData
                .observe(
                    viewLifecycleOwner,
                    this.stationObserver
                )
            return
        }

        if ((routeViewModel.originName != null) && (routeViewModel.destinationName != null)
            && Q0_2.t(mainViewModel, "station")
        ) {
            // Already showing route info so ignore any other request.
            AppLog.debug("i", "we're showing a route so no need to update")
            return
        }

        // With neither origin nor destination there is nothing to show. The station sheet is
        // hidden and the selection cleared only when this card is active or no sheet is active.
        if (routeViewModel.originName == null && routeViewModel.destinationName == null) {
            AppLog.error("i", "NO STATION INFO")

            if (Q0_2.t(mainViewModel, "station") || mainViewModel.activeSheet.value == null) {
                AppContext.instance.sheetManager.hideStation()
                AppContext.instance.sheetManager.clearSelection()
            }

            return
        }

        // Determine which station to use
        val selected: StationEntry?

        if (routeViewModel.originName == null) {
            // No origin means only a destination was picked, so toStation is used; in every other
            // case fromStation is used. The state live data must hold a value, or the !! throws.
            AppLog.debug("i", "is a to station")

            selected = routeViewModel.getStateLiveData()
                .value!!.toStation
        } else {
            AppLog.debug("i", "is a from station")

            selected = routeViewModel.getStateLiveData()
                .value!!.fromStation
        }

        AppLog.debug("i", "selected $selected")
        AppLog.info("i", "selected $selected")

        // A state with no station on the chosen side hides the sheet.
        if (selected == null) {
            AppContext.instance.sheetManager.hideStation()
            return
        }

        // The entry is looked up in the loaded map by uid; the result can be null when the map has
        // no station with that uid.
        stationInfoViewModel.selectedStation =
            routeViewModel.mapLiveData
                .value!!.getStation(selected.uid)

        // Clear any old station info.
        if (stationInfoViewModel.info.value != null) {
            // Clears the boards of the previous station so they do not show under the new name.
            stationInfoViewModel.info.value = null
        }

        if (selected.poi != null) {
            stationInfoViewModel.selectedPoi = selected.poi
        } else {
            stationInfoViewModel.selectedPoi = null
        }

        // The POI is already stored above even when this returns.
        if (stationInfoViewModel.selectedStation == null) //there is still no station (eg. could not be found)
        {
            return
        }

        // The sheet is shown only once a station has been found.
        AppContext.instance.sheetManager.showStation()

        nameText.text = stationInfoViewModel.selectedStation!!.name
        // A single-word name stays on one line, and a name with spaces may wrap to three. For
        // example, a name with no space gets 1 line, and one with a space gets 3.
        if (!stationInfoViewModel.selectedStation!!.name.contains(" ")) {
            nameText.maxLines = 1
        } else {
            nameText.maxLines = 3
        }

        updateShortcutIcon()

        if (stationInfoViewModel.selectedPoi != null) {
            AppLog.debug("i", "selected station has a poi - " + stationInfoViewModel.selectedPoi!!.name())

            val poiName = stationInfoViewModel.selectedPoi!!.name()
            val poiString = getString(R.string.station_poi, poiName)
            // The bold span covers where the POI name appears in the formatted string. If the
            // string were "Near Park" with POI "Park", start is 5 and end is 9.
            val start = poiString.indexOf(poiName)
            val end = poiName.length + start

            // Show the POI name in bold
            val localizedPOIDisplay = SpannableStringBuilder(poiString)
            localizedPOIDisplay.setSpan(
                StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            poiText.setText(localizedPOIDisplay)

            poiContainer.visibility = View.VISIBLE
        } else {
            // Without a POI the text is emptied and the row takes no space.
            poiText.text = ""
            poiContainer.visibility = View.GONE
        }

        // Build the line views of the selected station
        val station = stationInfoViewModel.selectedStation!!
        // The trace covers building the line views and is stopped on both paths.
        val trace = PerfTracer.startTrace("generateStationLines")
        val ctx = context
        if (ctx == null) {
            trace.stop()
        } else {
            // Old line views are removed first, so rebuilding for a new station does not stack
            // rows.
            linesContainer.removeAllViews()
            val stopIndexes = station.stopIndexes
            val map = routeViewModel.mapLiveData.value
            if (map != null) {
                // The cache is created on first use, so the lookup below never runs on a null
                // instance.
                if (ClusterCache.instance == null) {
                    ClusterCache.instance = ClusterCache()
                }
                val stationCode = station.code
                // Cluster groups from the cache are used only when the cache has an entry for this
                // station code; otherwise the lines are built from the map's stops.
                if (ClusterCache.instance.groupsByStation?.get(stationCode) != null) {
                    // Group the lines using the cluster groups of the cache
                    AppLog.debug("k", "showLines Create groupings using cluster grouping from OTA")
                    if (ClusterCache.instance == null) {
                        ClusterCache.instance = ClusterCache()
                    }
                    val groups = ClusterCache.instance.groupsByStation?.get(stationCode) as ArrayList<ClusterGroup>?
                    AppLog.debug("w", "getClusterGroupsToDisplay for [$stationCode]")
                    AppLog.debug("w", "getClusterGroupsToDisplay networkClusterGroups size [" + groups!!.size + "]")
                    // Sorting in place also reorders the list held in the cache, because get
                    // returns the stored list.
                    groups.sortWith(ComparatorByIndex(7))

                    // Keep only the groups whose services are not already shown by another group
                    val filteredList = ArrayList<ClusterGroup>()
                    // Groups with no services are skipped, and the first non-empty group is always
                    // kept. For any later group, each of its services is looked up among the kept
                    // groups. A service counts as present if a kept group of the same mode lists
                    // its code, or has a service with the same mode, shortCode and baseService.
                    // For example, if A{s1,s2} is kept and B{s2} has the same mode, B is dropped.
                    for (groupIndex in 0 until groups.size) {
                        val clusterGroup = groups[groupIndex]
                        AppLog.debug("w", "getFilteredListToDisplay clusterGroup [$clusterGroup]")
                        val serviceCodes = clusterGroup.services
                        val groupCode = clusterGroup.code
                        AppLog.debug("w", "getFilteredListToDisplay group [$groupCode] service array [$serviceCodes]")
                        if (serviceCodes.size == 0) {
                            AppLog.debug("w", "getFilteredListToDisplay group has no services, skipping")
                        } else if (filteredList.isEmpty()) {
                            filteredList.add(clusterGroup)
                            AppLog.debug("w",
                                "getFilteredListToDisplay add first service array to filtered list [$groupCode]")
                        } else {
                            AppLog.debug("w",
                                "getFilteredListToDisplay check if service array in filtered list [$groupCode]")
                            val groupServices = clusterGroup.services
                            for (serviceIndex in 0 until groupServices.size) {
                                val serviceCode = groupServices[serviceIndex]
                                AppLog.debug("w",
                                    "checkIfGroupAlreadyPresent check if  [$groupCode] service [$serviceCode] is in filtered list")
                                val service = map.getService(serviceCode)
                                var alreadyPresent = false
                                for (filteredGroup in filteredList) {
                                    AppLog.debug("w",
                                        DebugLogger.builder("checkIfGroupAlreadyPresent [", groupCode, "] filtered group code[")
                                            .append(filteredGroup.code).append("] mode [").append(filteredGroup.mode).append("]").toString())
                                    AppLog.debug("w",
                                        "checkIfGroupAlreadyPresent [" + groupCode + "] service array item mode [" + service.mode
                                                + "]")
                                    val filteredServiceCodes = filteredGroup.services
                                    val filteredServices = ClusterCache.resolveServices(map, filteredServiceCodes)
                                    if (!alreadyPresent && filteredServiceCodes.contains(serviceCode) && filteredGroup.mode == service.mode) {
                                        AppLog.debug("w",
                                            DebugLogger.builder("checkIfGroupAlreadyPresent found service [", serviceCode, "] in [")
                                                .append(filteredGroup.code).append("], so already present").toString())
                                        alreadyPresent = true
                                    }
                                    if (!alreadyPresent) {
                                        for (filteredService in filteredServices) {
                                            AppLog.debug("w",
                                                "checkIfGroupAlreadyPresent check service [" + filteredService.shortCode + "] ["
                                                        + filteredService.baseService + "]")
                                            if (!alreadyPresent && filteredService.mode == service.mode) {
                                                if (filteredService.shortCode == service.shortCode && filteredService.baseService == service.baseService) {
                                                    AppLog.debug("w",
                                                        "checkIfGroupAlreadyPresent matched shortcode and base service found ["
                                                                + filteredService.shortCode + "] [" + filteredService.baseService + "], so already present")
                                                    alreadyPresent = true
                                                } else {
                                                    alreadyPresent = false
                                                }
                                            }
                                        }
                                    }
                                }
                                // The group is added once for each of its services that was not
                                // found, so the same group can enter filteredList more than once;
                                // the shownGroups check further down shows each group only once.
                                if (alreadyPresent) {
                                    AppLog.debug("w", "[" + groupCode + "] skip service array filter [" + groupServices + "]")
                                } else {
                                    AppLog.debug("w", "[" + groupCode + "] add service array to filter [" + clusterGroup + "]")
                                    filteredList.add(clusterGroup)
                                }
                            }
                        }
                    }
                    AppLog.debug("w", "getFilteredListToDisplay list size [" + filteredList.size + "]")
                    AppLog.debug("w", "getClusterGroupsToDisplay filteredList size [" + filteredList.size + "]")
                    // This order decides which of two groups with the same services survives the
                    // duplicate pass below.
                    filteredList.sortWith(ClusterGroupComparator(map))
                    AppLog.debug("w", "getClusterGroupsToDisplay filteredList sorted")

                    // Mark the groups whose services are all covered by another group
                    val duplicateCodes = ArrayList<String>()
                    for (group in filteredList) {
                        AppLog.debug("w",
                            "getDuplicateDisplayGroups filteredList  [" + group.code + "] size[" + group.services.size + "]")
                        for (otherGroup in filteredList) {
                            val otherCode = otherGroup.code
                            val groupCode = group.code
                            if (otherCode == groupCode) {
                                DebugLogger.log("getDuplicateDisplayGroups skip compare to[", groupCode, "]", "w")
                            } else {
                                val groupServices = ClusterCache.resolveServices(map, group.services)
                                val otherServices = ClusterCache.resolveServices(map, otherGroup.services)
                                AppLog.debug("w", "getDuplicateDisplayGroups compare [$groupServices]")
                                AppLog.debug("w", "getDuplicateDisplayGroups to [$otherServices]")
                                // Groups already marked are not used as covers. So of two groups
                                // with identical services, the earlier one in sorted order is
                                // marked and the later one is kept.
                                if (duplicateCodes.contains(otherGroup.code)) {
                                    AppLog.debug("w",
                                        "getDuplicateDisplayGroupsForDuplicates group we're comparing to is already marked for deletion, so skip this comparison")
                                    continue
                                }
                                var coveredByOther = true
                                for (service in groupServices) {
                                    var matched = false
                                    for (otherService in otherServices) {
                                        if (service.shortCode == otherService.shortCode && service.baseService == otherService.baseService) {
                                            AppLog.debug("w", "getDuplicateDisplayGroups service match [" + service.baseService + "]")
                                            matched = true
                                        }
                                    }
                                    if (!matched) {
                                        AppLog.debug("w",
                                            "getDuplicateDisplayGroups service [" + service.baseService
                                                    + "] not matched, so is unique to this group")
                                        coveredByOther = false
                                    }
                                }
                                if (coveredByOther) {
                                    DebugLogger.log("getDuplicateDisplayGroups group [", groupCode,
                                        "] being marked for deletion, it's covered by another group", "w")
                                    duplicateCodes.add(groupCode)
                                }
                            }
                        }
                    }
                    AppLog.debug("w", "getClusterGroupsToDisplay duplicates to delete [" + duplicateCodes.size + "]")
                    // Keeps the filtered groups that were not marked, in sorted order.
                    val result = ArrayList<ClusterGroup>()
                    for (group in filteredList) {
                        val contains = duplicateCodes.contains(group.code)
                        val groupCode = group.code
                        if (contains) {
                            DebugLogger.log("buildResult skip group [", groupCode, "]", "w")
                            continue
                        }
                        DebugLogger.log("buildResult add group [", groupCode, "] to result", "w")
                        result.add(group)
                    }
                    AppLog.debug("w", "buildResult final result size [" + result.size + "]")
                    AppLog.debug("k", "showLines filtered list [$result]")

                    val displayGroups = ArrayList<DisplayGroup>()
                    for (group in result) {
                        val mode = group.mode
                        val serviceCodes = group.serviceCodes
                        // A group without a mode takes the mode of its first service
                        if ((mode == null || mode.length == 0) && serviceCodes != null && serviceCodes.length() > 0) {
                            val firstCode = serviceCodes.optString(0)
                            if (firstCode != null && firstCode.length > 0) {
                                val service = map.getService(firstCode)
                                if (service.mode != null) {
                                    group.mode = service.mode
                                }
                            }
                        }
                        val groupMode = group.mode
                        val distinctCodes = ArrayList<String>()
                        val distinctServices = ArrayList<ServiceInfo>()
                        val shortCodes = ArrayList<String?>()
                        // Only the first service for each shortCode is kept. For example, services
                        // with shortCodes A, A and B give two services.
                        for (code in group.services) {
                            val service = map.getService(code)
                            if (!shortCodes.contains(service.shortCode)) {
                                shortCodes.add(service.shortCode)
                                distinctCodes.add(code)
                                distinctServices.add(service)
                            }
                        }
                        val displayGroup = DisplayGroup(groupMode, distinctServices)
                        displayGroup.group = group
                        displayGroups.add(displayGroup)
                    }
                    // The display groups are ordered before any line view is added, so this sort
                    // sets the on-screen order.
                    displayGroups.sortWith(ComparatorByIndex(11))
                    val shownGroups = ArrayList<String>()
                    for (displayGroup in displayGroups) {
                        val group = displayGroup.group
                        AppLog.debug("k", "showLines filtered cluster group [$group]")
                        // A group with no service names adds no row, and a group whose toString
                        // was already shown is not added again.
                        if (group.getServiceNames(map).size > 0 && !shownGroups.contains(group.toString())) {
                            shownGroups.add(group.toString())
                            AppLog.debug("k", "showLines filter [$group]")
                            val dupFree = group.getServiceNames(map)
                            AppLog.debug("k", "showLines dupFree [$dupFree]")
                            linesContainer.addView(LineViewFactory.createLineView(ctx, routeViewModel, group.mode, dupFree))
                        }
                    }
                } else {
                    // Group the lines by the mode of the station's services
                    AppLog.debug("k", "showLines Create groupings the offline way")
                    // Offline grouping: each stop index gives a stop, its service index, and then
                    // the service. Walking services are ignored, and within a mode a service whose
                    // baseService is already listed is dropped. For example, two stops served by
                    // services with the same baseService in one mode give one entry.
                    val servicesByMode = HashMap<String, ArrayList<ServiceInfo>>()
                    if (stopIndexes != null) {
                        for (stopIndex in stopIndexes) {
                            val serviceIndex = map.stops[stopIndex].serviceIndex
                            AppLog.debug("k", "showLines service index = $serviceIndex")
                            val service = map.services[serviceIndex]
                            val mode = service.mode
                            AppLog.debug("k", "showLines service mode = $mode")
                            if (!service.isWalking) {
                                if (!servicesByMode.containsKey(mode)) {
                                    val modeServices = ArrayList<ServiceInfo>()
                                    modeServices.add(service)
                                    servicesByMode[mode] = modeServices
                                    AppLog.debug("k", "showLines added new mode to service list")
                                } else {
                                    val modeServices = servicesByMode[mode]!!
                                    var duplicate = false
                                    for (existing in modeServices) {
                                        if (existing.baseService == service.baseService) {
                                            AppLog.debug("k", "showLines service duplicate found in mode")
                                            duplicate = true
                                        }
                                    }
                                    if (!duplicate) {
                                        modeServices.add(service)
                                        AppLog.debug("k", "showLines added service to existing mode")
                                    }
                                }
                            } else {
                                AppLog.debug("k", "showLines walking service, ignore")
                            }
                        }
                    }
                    AppLog.debug("k", "showLines number of modes [" + servicesByMode.size + "]")
                    // Services inside each mode are ordered by ServiceSortKey.
                    for (modeServices in servicesByMode.values) {
                        modeServices.sortWith(Comparator.comparing(ServiceSortKey()))
                    }
                    val modeGroups = ArrayList<DisplayGroup>()
                    for (mode in servicesByMode.keys) {
                        val modeServices = servicesByMode[mode]
                        modeGroups.add(DisplayGroup(mode, modeServices))
                    }
                    // HashMap key order is not defined, so the groups are sorted here to fix the
                    // row order.
                    modeGroups.sortWith(ComparatorByIndex(11))
                    for (displayGroup in modeGroups) {
                        val names = ArrayList<String>()
                        for (service in displayGroup.services) {
                            // Rows in this path are labelled by baseService.
                            names.add(service.baseService)
                        }
                        if (names.size > 0) {
                            linesContainer.addView(LineViewFactory.createLineView(ctx, routeViewModel, displayGroup.mode, names))
                        }
                    }
                }
            }
            trace.stop()
        }

        // The name, alert and POI rows may have changed size, so the peek size is computed again.
        updateSheetPeek()
    }

    /**
     * Updates the station info bottom sheet peek height. Determined by the station name, alert and
     * whether a point of interest is displayed.
     */
    fun updateSheetPeek() {
        // The resources and views below need an attached fragment.
        if (context == null) {
            return
        }

        if (context != null) {
            // Top of lines header container
            val headerHeight = resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_margin) +
                    (loadingView.height + (alertText.height + nameText.height))
            val peekSize = (DeviceUtils.convertDpToPx(8f) + (DeviceUtils.convertDpToPx(4f) + headerHeight.toFloat())).toInt()

            var peekHeight = peekSize
            if (stationInfoViewModel.selectedPoi != null) {
                peekHeight += poiContainer.height
            }
            // The container height must be set, because the cast throws on null.
            val containerHeight = mainViewModel.containerHeight.value as Int

            // Before layout the heights are 0, and the ratio would be meaningless then.
            if (containerHeight > 0 && peekHeight > 0 && nameText.height > 0) {
                val params = sheetContainer.layoutParams as RelativeLayout.LayoutParams

                // Set the peek height based on title, station/poi and local map height; only a
                // change is set, as setting the layout params asks for another layout pass.
                if (params.height != peekHeight) {
                    params.height = peekHeight
                    sheetContainer.layoutParams = params
                }

                // The peek as a share of the container; for example, 140 / 1400 gives 0.1. It is
                // published only when positive and when the sheet state is not 6.
                val peekRatio = peekHeight.toFloat() / containerHeight

                if (peekRatio > 0 && (mainViewModel.bottomSheetState.value!!
                            != 6)
                ) {
                    mainViewModel.peekRatio.value = peekRatio
                }
            }
        }

        // align the station lines with the sheet peek height
        val linesTop = resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_margin) +
                (linesContainer.height / 2 + nameText.height)
        val peekSize = (DeviceUtils.convertDpToPx(4f) + linesTop.toFloat() +
                resources.getDimensionPixelSize(R.dimen.bottom_sheet_content_margin)).toInt()

        var peekHeight = peekSize
        if (stationInfoViewModel.selectedPoi != null) {
            peekHeight = peekSize + poiContainer.height // poi text directly under station name
        }

        // check for 0-height elements
        if (nameText.height > 0 && peekHeight > 0 && nameText.height > 0) {
            // Published only once the name has been measured, so a layout pass with zero heights
            // does not overwrite a good value.
            mainViewModel.linesPeekHeight.value = peekHeight
        }
    }

    /**
     * Sets whether the shortcut button is visible or not if it is not already a shortcut.
     *
     * @param shouldBeVisible True an icon should be visible.
     */
    fun updateShortcutButton(shouldBeVisible: Boolean) {
        if (stationInfoViewModel.selectedStation != null && context != null) {
            refreshStationState()

            // Showing the button also hides the lines. The button stays hidden if the POI id, or
            // the station code when there is no POI, is already a shortcut.
            if (shouldBeVisible) {
                refreshStationState()
                linesContainer.visibility = View.GONE // hide the lines

                // Check if the station is already a shortcut.
                if (stationInfoViewModel.selectedPoi != null) {
                    if (shortcutsViewModel.getShortcuts(requireContext()).value!!
                            .containsKey(stationInfoViewModel.selectedPoi!!.id())
                    ) {
                        // is a shortcut, so hide the button
                        shortcutButton.visibility = View.GONE
                    } else {
                        shortcutButton.visibility = View.VISIBLE
                    }
                } else {
                    if (shortcutsViewModel.getShortcuts(requireContext()).value!!
                            .containsKey(stationInfoViewModel.selectedStation!!.code)
                    ) {
                        // is a shortcut, so hide the button
                        shortcutButton.visibility = View.GONE
                    } else {
                        shortcutButton.visibility = View.VISIBLE
                    }
                }
            } else {
                // hide the station button (so it doesn't show when peek height is small)
                linesContainer.visibility = View.VISIBLE
                // With the button hidden, the lines show again.
                shortcutButton.visibility = View.GONE
            }

            refreshStationState()
        }
    }

    fun refreshStationState() {
    }

    companion object
    {
        // Starting value of lastCardState.
        const val MODE_NONE: Int = 0

        // Allows spinning of any passed ImageView
        fun spinView(view: ImageView) {
            // The pivot is the view's centre at the time of the call. A view not yet laid out has
            // width and height 0, so it would spin around its top-left corner.
            val rotate = RotateAnimation(
                0f, 360f, (view.width / 2).toFloat(), (view.height / 2).toFloat()
            )

            rotate.interpolator = LinearInterpolator()
            // One full turn per 1000 ms, repeated without end until clearAnimations lowers
            // repeatCount.
            rotate.duration = 1000L
            rotate.repeatCount = Animation.INFINITE

            view.startAnimation(rotate)
        }
    }
}
