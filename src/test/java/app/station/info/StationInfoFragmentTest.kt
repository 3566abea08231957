/*
 * Robolectric tests of the station information sheet in MainActivity, loaded with a sample map and
 * pointed at a MockWebServer for departure boards. Each test selects a station by feeding a
 * station:tap JSON event through the route map's bridge and reopening the sheet from the station
 * card, then reads the fragment's views and adapter and the shared view models. The tests cover
 * the name, shortcut icon and point of interest text, line rows built from cluster groups or from
 * modes, boards that are parsed, merged on refresh and stopped once the station is cleared, the
 * offline and failure states with retry, and how the peek and slide offset reshape the sheet.
 */
package app.station.info

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import app.route.map.RouteMapFragment
import app.viewmodel.ClusterState
import cache.ClusterCache
import com.mapway.analytics.AnalyticsManager
import com.mapway.isubway.MainActivity
import com.mapway.isubway.R
import com.mapway.isubway.idleUntil
import com.mapway.isubway.startWithSampleMap
import model.PointOfInterest
import model.StationEntry
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StationInfoFragmentTest {
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var fragment: StationInfoFragment

    @Before
    fun start() {
        // The cluster cache is a shared singleton; clearing it makes each test wait for a fresh
        // load of the sample map instead of reusing one left by an earlier test.
        ClusterCache.instance = null
        // The URL is set before the activity starts, so every board request in this class reaches
        // the mock server.
        StationInfoViewModel.boardsUrl = server.url("/boards").toString()
        controller = startWithSampleMap()
        activity = controller.get()
        // Station lookups need the clusters, so setup waits until the CEN cluster is loaded.
        idleUntil { ClusterCache.instance?.clusters?.containsKey("CEN") == true }
        fragment = activity.supportFragmentManager.findFragmentById(R.id.station_sheet) as StationInfoFragment
        // Setup gives the active network internet capability so boards are requested; the offline
        // test switches the default network off itself.
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    }

    private val connectivity get() = activity.getSystemService(ConnectivityManager::class.java)

    @After
    fun stop() {
        controller.pause().stop().destroy()
        server.shutdown()
    }

    /** A tap on the station in the map page, then the station card that opens the sheet. */
    private fun select(code: String) {
        // Clearing first makes every call a fresh selection, even for the code already shown.
        activity.clearSelection()
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_container) as RouteMapFragment
        // The JSON follows the map page's station tap event; only the code changes between calls,
        // the coordinates and alignment stay fixed.
        map.mapView.bridge.jsonHandler("""{"event":"station:tap","data":{"code":"$code","coords":{"x":1,"y":2},"alignment":"left"}}""")
        reopen()
    }

    private fun reopen() {
        ShadowLooper.idleMainLooper()
        // Hiding and then clicking the station card reopens the sheet, so it shows whatever the
        // view models hold now; idling before and after lets posted main looper work run.
        activity.hideStation()
        activity.findViewById<View>(R.id.stationCard).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Rows are read as the text of linesContainer's children, each expected to be a TextView.
     */
    private fun rows() = (0 until fragment.linesContainer.childCount).map { (fragment.linesContainer.getChildAt(it) as TextView).text.toString() }

    /**
     * Wraps the given board JSON in the response envelope the board parser reads and queues it for
     * the next request.
     */
    private fun board(json: String) = server.enqueue(MockResponse().setBody("""{"msptl_response":{"server_response":{"fboard_result":$json}}}"""))

    /**
     * Builds one departure event; group is raw JSON appended after the mode, used to embed a
     * service_direction_group in the older merged format.
     */
    private fun event(time: String, sdg: String, to: String, group: String = "") =
        """{"std":"$time","sdg_code":"$sdg","service":"RED","departing_to":"$to","mode":"metro"$group}"""

    /**
     * Board rows are read through the adapter's own rowText, not from views.
     */
    private fun boardRows() = fragment.linesAdapter.items.map { fragment.linesAdapter.rowText(it) }

    @Test
    fun selectedStationShowsNameShortcutIconAndPoi() {
        select("BNK")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.station_sheet).visibility)
        assertEquals("Bank", fragment.nameText.text.toString())
        // Without a point of interest the name is held to one line; with one, below, it may take
        // three.
        assertEquals(1, fragment.nameText.maxLines)
        assertNull(fragment.nameText.compoundDrawables[0])
        assertEquals(View.GONE, fragment.poiContainer.visibility)

        // saved as a shortcut through the sheet's button, the name gets the shortcut icon
        fragment.shortcutButton.performClick()
        assertNotNull(fragment.nameText.compoundDrawables[0])

        // A ClusterState whose destination carries a point of interest is pushed straight into the
        // map view model, without a map tap.
        activity.mapViewModel.getStateLiveData().value = ClusterState().apply {
            to = StationEntry("EGT").apply { poi = PointOfInterest("museum", "City Museum") }
        }
        reopen()
        assertEquals("East Gate", fragment.nameText.text.toString())
        assertEquals(3, fragment.nameText.maxLines)
        assertEquals(View.VISIBLE, fragment.poiContainer.visibility)
        val poi = fragment.poiText.text as Spanned
        assertEquals("Nearest station to City Museum", poi.toString())
        val bold = poi.getSpans(0, poi.length, StyleSpan::class.java).single()
        // The bold span covers only the name: "Nearest station to " is 19 characters, and "City
        // Museum" runs from 19 to 30.
        assertEquals(19, poi.getSpanStart(bold))
        assertEquals(30, poi.getSpanEnd(bold))

        activity.clearSelection()
        reopen()
        assertEquals(5, activity.stationSheet.N)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.station_sheet).visibility)
    }

    @Test
    fun lineRowsFollowTheClusterGroupsOrTheModes() {
        select("CEN")
        assertEquals(listOf("metro: B", "metro: R"), rows())

        // A (rail) is kept first, E for its WALK; the services of B, D and F are each present in a
        // kept group (F's RED in A, though A's BLUE follows it); C has no services
        activity.mapViewModel.loadClusterGroups("""{"clusters":{"CEN":[{"code":"A","mode":"rail","services":["RED","BLUE"]},
            {"code":"B","mode":"metro","services":["RED"]},{"code":"C","mode":"metro","services":[]},
            {"code":"D","mode":"metro","services":["BLUE"]},{"code":"E","mode":"walk","services":["WALK","BLUE"]},
            {"code":"F","mode":"metro","services":["RED","WALK"]}]}}""")
        reopen()
        // Group rows list services as initials, R for RED and B for BLUE, while WALK keeps its
        // full name.
        assertEquals(listOf("rail: R  B", "walk: WALK  B"), rows())

        // without groups: by mode, the walk left out
        select("EGT")
        // EGT's single row is checked by its view tag, which is expected to hold the mode.
        assertEquals(listOf("metro"), (0 until fragment.linesContainer.childCount).map { fragment.linesContainer.getChildAt(it).tag })
        select("BNK")
        // Here the service is shown by its full name, RED, not by its initial.
        assertEquals(listOf("metro: RED"), rows())
    }

    @Test
    fun departureBoardsBecomeSortedRowsThatRefresh() {
        select("BNK")
        board("""{"fboard_request_time":"10:00","services":["RED"],
            "sdg_array":[{"sdg_code":"W","mode":"metro","destination":"Abbey Road","services":["RED"]},
                         {"sdg_code":"E","mode":"metro","destination":"Central","services":["RED"]}],
            "fboard_events":[${event("10:09", "E", "Central")},{"std":"10:04","etd":"10:05","sdg_code":"E","service":"RED","departing_to":"Central","mode":"metro"},
                             ${event("10:03", "W", "Abbey Road")},{"sdg_code":"W","mode":"metro"}]}""")
        // the alert opens the boards
        fragment.alertText.performClick()
        idleUntil { fragment.linesAdapter.items.size > 0 }
        assertEquals("station=BNK", server.takeRequest().requestUrl!!.query)
        // Minutes count from the 10:00 request time, with etd used in place of std when present,
        // so 10:05 gives 5 and 10:09 gives 9; the W event with no time adds nothing to its row.
        assertEquals(listOf("R Central: 5, 9 min", "R Abbey Road: 3 min"), boardRows())
        assertEquals("Live departures", fragment.statusText.text.toString())
        assertEquals(View.VISIBLE, fragment.stopWatchView.visibility)
        // The first row and refresh task are kept to check identity after the next refresh.
        val central = fragment.linesAdapter.items[0]
        val firstTask = fragment.refreshTask!!

        // the older merged format: Central is reused, Abbey Road (stale) removed, Dock added
        board("""{"fboard_request_time":"10:00","services":["RED"],"fboard_events":[
            ${event("10:20", "N", "Dock", ""","service_direction_group":{"sdg_code":"N","mode":"metro","destination":"Dock"}""")},
            ${event("10:02", "E", "Central", ""","service_direction_group":{"sdg_code":"E","mode":"metro","destination":"Central","services":["RED"]}""")}]}""")
        // Running the held task by hand makes the refresh happen now instead of on its schedule.
        firstTask.run()
        idleUntil { fragment.linesAdapter.items.size == 2 && fragment.linesAdapter.items[1].group.sdgCode() == "N" }
        assertSame(central, fragment.linesAdapter.items[0])
        // Dock's group lists no services, so its row has no service initial; 10:02 and 10:20 give
        // 2 and 20 minutes.
        assertEquals(listOf("R Central: 2 min", " Dock: 20 min"), boardRows())
        // one refresh task at a time: the first was cancelled when the second was scheduled
        assertNotSame(firstTask, fragment.refreshTask)
        assertFalse(firstTask.cancel())
        // Each refresh logs an analytics event whose since value is not negative.
        assertTrue(AnalyticsManager.getInstance().events.any { it.name == "CardView_StationInfo_Boards_Refresh" && it.params.getLong("since") >= 0 })

        // events without services: the error state, the rows cleared
        board("""{"fboard_request_time":"10:00","fboard_events":[${event("10:02", "E", "Central")}]}""")
        fragment.refreshTask!!.run()
        idleUntil { fragment.errorLayout.visibility == View.VISIBLE }
        assertEquals(0, fragment.linesAdapter.items.size)
        assertEquals("Departures are not available", fragment.errorTitle.text.toString())
        // Three requests so far: the first load and the two refreshes.
        assertEquals(3, server.requestCount)

        // cleared and hidden, the sheet asks for no more boards
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_container) as RouteMapFragment
        // A station:cleared event for the to station removes the selection.
        map.mapView.bridge.jsonHandler("""{"event":"station:cleared","data":{"type":"to"}}""")
        ShadowLooper.idleMainLooper()
        fragment.refreshTask!!.run()
        ShadowLooper.idleMainLooper()
        // The count stays at three, so running the task after the clear makes no request.
        assertEquals(3, server.requestCount)
        assertFalse(fragment.refreshTask!!.cancel())
    }

    @Test
    fun errorStatesOfflineFailedAndRetry() {
        // With the default network inactive, selecting shows the offline error and no request is
        // made, which keeps the final count at two.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        select("BNK")
        assertEquals(View.VISIBLE, fragment.errorLayout.visibility)
        assertEquals("No internet connection", fragment.errorTitle.text.toString())

        shadowOf(connectivity).setDefaultNetworkActive(true)
        // The 500 response drives the failure state, whose subtitle names the station and whose
        // action offers a retry.
        server.enqueue(MockResponse().setResponseCode(500))
        fragment.alertText.performClick()
        idleUntil { fragment.errorTitle.text.toString() == "Departures are not available" }
        assertEquals("We could not load the departures of Bank", fragment.subtitleText.text.toString())
        assertEquals("Try again", fragment.actionText.text.toString())
        assertEquals("BNK", AnalyticsManager.getInstance().events.last { it.name == "CardView_StationInfo_Boards_Failed" }.params.getString("identifier"))

        board("""{"fboard_request_time":"10:00","services":["RED"],"fboard_events":[${event("10:01", "E", "Central", ""","service_direction_group":{"sdg_code":"E","mode":"metro","destination":"Central"}""")}]}""")
        // The retry action makes the second request, which succeeds with one row and hides the
        // error.
        fragment.actionLayout.performClick()
        idleUntil { fragment.linesAdapter.items.size == 1 }
        assertEquals(View.GONE, fragment.errorLayout.visibility)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun peekIsPublishedAndSlidingReshapesTheSheet() {
        select("BNK")
        // The peek ratio and lines peek height are published later on the main looper, so the test
        // waits for both.
        idleUntil { activity.mainViewModel.peekRatio.value != null && activity.mainViewModel.linesPeekHeight.value != null }
        val ratio = activity.mainViewModel.peekRatio.value!!
        assertTrue(ratio > 0f && ratio < 1f)
        // The ratio is the sheet container's layout height divided by the container height.
        assertEquals(fragment.sheetContainer.layoutParams.height.toFloat() / activity.mainViewModel.containerHeight.value!!, ratio, 0.0001f)

        activity.mainViewModel.slideOffset().value = 0.5f
        assertEquals(0.9f, fragment.nameText.scaleX, 0.001f)
        assertEquals(0.2f, fragment.alertText.alpha, 0.001f)
        assertEquals(View.VISIBLE, fragment.linesContainer.visibility)
        assertEquals(View.GONE, fragment.shortcutButton.visibility)

        // the alert expands the sheet, whose slide reaches the sheet's views
        server.enqueue(MockResponse().setResponseCode(500))
        fragment.alertText.performClick()
        assertEquals(1f, activity.mainViewModel.slideOffset().value)
        // At full expansion the alert and line rows are gone and the shortcut button shows, the
        // reverse of the half-slid state.
        assertEquals(View.GONE, fragment.alertText.visibility)
        assertEquals(View.GONE, fragment.linesContainer.visibility)
        assertEquals(View.VISIBLE, fragment.shortcutButton.visibility)
    }
}
