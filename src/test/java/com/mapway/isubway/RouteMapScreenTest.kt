/*
 * Drives MainActivity's route map screen under Robolectric. Each test feeds the page bridge the
 * JSON events the map page sends, then lets the main looper run so the queued view work lands
 * before the assertions. A fresh activity with the sample map is started before every test, and
 * the map fragment is found through map_container. Taps, clicks and direct fragment calls change
 * the selection held in the view models, and the tests read it back through live data, the map
 * view's fields and the analytics event list. Order matters within a test, because the slot the
 * next tap fills moves from TO to FROM.
 */
package com.mapway.isubway

import V2.MapLoadHandler
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.map.bridge.Logger
import app.map.bridge.MapCallbacks
import app.route.map.MarkerType
import app.route.map.RouteMapFragment
import app.settings.CollectionSettings
import app.viewmodel.ClusterSlot
import app.viewmodel.MapAction
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapway.analytics.AnalyticsManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class RouteMapScreenTest {
    private lateinit var activity: MainActivity
    private lateinit var fragment: RouteMapFragment

    @Before
    fun start() {
        activity = startWithSampleMap().get()
        // The cast makes setup fail with ClassCastException if map_container holds any other
        // fragment.
        fragment = activity.supportFragmentManager.findFragmentById(R.id.map_container) as RouteMapFragment
    }

    /** The page's event, as the page sends it, then the main thread's share of the work. */
    private fun page(event: String, data: String = "{}") {
        // Builds the envelope the handler parses from event and data. Data is spliced in raw, so
        // it must already be a JSON value; the default {} gives an empty object.
        fragment.mapView.bridge.jsonHandler("""{"event":"$event","data":$data}""")
        // The handler's view work only lands once the main looper runs, as the 500 ms and 200 ms
        // steps in stepsThroughLegsAndShowsRouteAndLeg show. One second covers both steps, so
        // assertions after page never read the state from before the event.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /**
     * Sends the tap the page reports for a station, at screen coordinates that default to (10,
     * 20). The x is later read back from the selected marker.
     */
    private fun tap(code: String, x: Int = 10, y: Int = 20) = page("station:tap", """{"code":"$code","coords":{"x":$x,"y":$y},"alignment":"left"}""")

    /**
     * The !! makes a test fail with NullPointerException if the view model has not published a
     * state yet.
     */
    private fun state() = activity.mapViewModel.getStateLiveData().value!!

    @Test
    fun stationTapsSelectDestinationThenOrigin() {
        // the map starts with TO as the slot the next tap fills
        tap("ABR", 120, 80)
        // The first tap fills TO. The code, the reported x (120) and the station's name from the
        // sample network all land on the destination, and the next slot becomes FROM.
        assertEquals("ABR", state().toId)
        assertEquals(120, state().to.marker.x)
        assertEquals("Abbey Road", activity.mapViewModel.destinationName)
        assertEquals(ClusterSlot.FROM, activity.mapViewModel.getDirectionLiveData().value)
        // last picks the newest tap event, so older entries in the shared event list do not affect
        // this check.
        assertEquals("ABR", AnalyticsManager.getInstance().events.last { it.name == "MapView_Map_TapStation" }.params.getString("identifier"))
        tap("CEN")
        assertEquals("CEN", state().fromId)
        // With both ends set, the main view model's map mode is expected to be 2.
        assertEquals(2, activity.mainViewModel.getMapMode().value)
        // with FROM the next slot, a tap on the origin unselects the destination, as the code says
        tap("CEN")
        assertNull(state().to)
        assertEquals("CEN", state().fromId)

        // While the search sheet is open a tap is not applied, so TO stays empty.
        activity.mainViewModel.getActiveSheet().value = "search"
        tap("ABR")
        assertNull(state().to)
        activity.mainViewModel.getActiveSheet().value = null
        // A code that is not in the network selects nothing.
        tap("NOPE")
        assertNull(state().to)
    }

    @Test
    fun findRouteDrawsTheLegsOnTheMap() {
        // FPR fills TO and ABR fills FROM, so the route runs from ABR to FPR, as the leg order
        // below shows.
        tap("FPR")
        tap("ABR")
        activity.findViewById<View>(R.id.find_route_button).performClick()
        ShadowLooper.idleMainLooper()
        val legs = JSONObject(fragment.mapView.routeJson!!).getJSONArray("legs")
        // There are three legs because the service changes twice: RED through ABR, BNK and CEN,
        // then BLUE to EGT, then WALK to FPR. A leg's clusters list its stops in order,
        // intermediate ones included.
        assertEquals(3, legs.length())
        assertEquals("RED", legs.getJSONObject(0).getString("service"))
        assertEquals("[\"ABR\",\"BNK\",\"CEN\"]", legs.getJSONObject(0).getJSONArray("clusters").toString())
        assertEquals("BLUE", legs.getJSONObject(1).getString("service"))
        assertEquals("WALK", legs.getJSONObject(2).getString("service"))
        assertEquals("route", activity.mainViewModel.getActiveSheet().value)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.routeCard).visibility)

        // the route sheet: a row a leg; a row's tap shows its stops by name, a second tap hides them
        val list = activity.findViewById<RecyclerView>(R.id.journey_list)
        // Reads the rows the RecyclerView has laid out. Rows are bound on the main thread, so each
        // read follows an idle.
        fun rows() = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("RED ABR > CEN", "BLUE CEN > EGT", "WALK EGT > FPR"), rows())
        list.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        // Expanding leg 0 inserts its one intermediate stop, BNK, by name (Bank) right after the
        // leg's row. The second click removes it, which leaves three rows again.
        assertEquals(listOf("RED ABR > CEN", "Bank", "BLUE CEN > EGT", "WALK EGT > FPR"), rows())
        list.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(3, rows().size)

        // a walk the network does not hold is dropped; a route back to its start clears the map
        val walk = MapCallbacks.buildRoute(activity.mapViewModel.mapLiveData.value, state().from, state().to, arrayListOf(arrayOf("ABR", null), arrayOf("CEN", "WALK")))
        fragment.showRoute(walk)
        assertNull(fragment.mapView.routeJson)
        // ABR to BNK and back to ABR on RED, with from used as both ends, is expected to clear
        // routeJson.
        fragment.showRoute(MapCallbacks.buildRoute(activity.mapViewModel.mapLiveData.value, state().from, state().from, arrayListOf(arrayOf("ABR", null), arrayOf("BNK", "RED"), arrayOf("ABR", "RED"))))
        assertNull(fragment.mapView.routeJson)
    }

    @Test
    fun cardsFollowTheSelection() {
        // The card and the button are checked by visibility. With one end selected only the card
        // shows, with both ends only the button shows, and with none neither shows.
        val card = activity.findViewById<View>(R.id.stationCard)
        val button = activity.findViewById<View>(R.id.find_route_button)
        tap("ABR")
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(card.visibility, button.visibility))
        card.performClick() // the station sheet opens and stays open once both ends are set
        tap("CEN")
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(card.visibility, button.visibility))
        // Turns a view's on-screen location and size into a Rect, so the sheet and the button can
        // be compared in screen coordinates.
        fun onScreen(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }
        val sheet = onScreen(activity.findViewById(R.id.station_sheet))
        // The station sheet must have a real height and must not cover the find-route button.
        assertTrue(sheet.height() > 0 && !Rect.intersects(onScreen(button), sheet))
        // map:clear from the page drops both ends, which hides the card and the button.
        page("map:clear")
        assertEquals(listOf(View.GONE, View.GONE), listOf(card.visibility, button.visibility))
    }

    @Test
    fun stepsThroughLegsAndShowsRouteAndLeg() {
        // EGT fills TO and ABR fills FROM, so the first leg runs ABR, BNK, CEN.
        tap("EGT")
        tap("ABR")
        activity.findViewById<View>(R.id.find_route_button).performClick()
        ShadowLooper.idleMainLooper()
        val vm = activity.mainViewModel
        // at the first leg, previous does nothing; next pans along the leg just left, stop by stop
        activity.findViewById<View>(R.id.previous_leg).performClick()
        // At leg 0, previous has nowhere to go, so no pan path is set.
        assertNull(fragment.mapView.panPath)
        activity.findViewById<View>(R.id.next_leg).performClick()
        assertEquals(listOf("ABR", "BNK", "CEN"), fragment.mapView.panPath!!.map { it.getString("code") })
        // After next the zoom is 20; after previous it is 20 times the display density. The two
        // directions are expected to scale differently.
        assertEquals(20f, fragment.mapView.mapZoomLevel)
        activity.findViewById<View>(R.id.next_leg).performClick()
        // Two nexts move the leg index from 0 to 1, and previous then pans the first leg in
        // reverse, from CEN to ABR.
        assertEquals(1, vm.getLegIndex().value)
        activity.findViewById<View>(R.id.previous_leg).performClick()
        assertEquals(listOf("CEN", "BNK", "ABR"), fragment.mapView.panPath!!.map { it.getString("code") })
        assertEquals(20f * activity.resources.displayMetrics.density, fragment.mapView.mapZoomLevel)
        // A back action through highlightRouteLeg sets the previous leg index to 0 and clears the
        // pan path.
        fragment.highlightRouteLeg(JSONObject("""{"action":"back"}"""))
        assertEquals(0, vm.getPreviousLegIndex().value)
        assertNull(fragment.mapView.panPath)

        page("map:showLeg", """{"leg":1,"bounds":{"top":1}}""")
        // the page's events change the view on the main thread, not on the page's bridge thread
        fragment.mapView.bridge.jsonHandler("""{"event":"initialised","data":{"width":640}}""")
        fragment.mapView.bridge.jsonHandler("""{"event":"map:showRoute","data":{"bounds":{"left":5},"clusters":["ABR"]}}""")
        // Straight after the raw handler calls, the three fields still hold their starting values,
        // because nothing has run on the main thread yet.
        assertEquals(listOf(0, true, null), listOf(fragment.mapView.o, fragment.mapView.showBackground, fragment.mapView.routeInfo))
        // After 500 ms the width from initialised (640) and the clusters from showRoute are
        // applied and the background is hidden. The bounds are still unset at this point.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(listOf(640, false, "[\"ABR\"]"), listOf(fragment.mapView.o, fragment.mapView.showBackground, fragment.mapView.routeInfo.toString()))
        assertNull(fragment.mapView.routeBounds)
        // The bounds land after another 200 ms, 700 ms after the events, with left 5 taken from
        // the showRoute data.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(5, fragment.mapView.routeBounds.getInt("left"))
    }

    @Test
    fun mapUpdateReloadsTheOpenMapOverAnOlderInstalledOne() {
        // A local MockWebServer serves the update archive, and its request count shows what was
        // actually fetched.
        val server = MockWebServer()
        // the installed package.json names sample-v4.1: an older archive is not fetched
        MapLoadHandler.updateUrl = server.url("/sample-v4.0.zip").toString()
        // update returns false for an archive older than the installed one and does not fetch it,
        // so the single request counted below comes from the 4.2 fetch.
        assertFalse(MapLoadHandler(activity.mainViewModel, "OTA").update(activity))
        val zip = Buffer()
        // Builds a zip in memory that holds only network.json, copied from the sample map with
        // Abbey Road renamed, so the reload shows up in the station name.
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("network.json"))
            it.write(File("stubs/map/network.json").readText().replace("Abbey Road", "Abbey Road North").toByteArray())
        }
        server.enqueue(MockResponse().setBody(zip))
        MapLoadHandler.updateUrl = server.url("/sample-v4.2.zip").toString()
        assertTrue(MapLoadHandler(activity.mainViewModel, "OTA").update(activity))
        // The reload is waited for until the view model's map reports the new name; only then is
        // the tap's destination name checked.
        idleUntil { activity.mapViewModel.mapLiveData.value!!.getStation("ABR").name == "Abbey Road North" }
        tap("ABR")
        assertEquals("Abbey Road North", activity.mapViewModel.destinationName)
        assertEquals(1, server.requestCount)
        // updateUrl is static, so it is cleared here to keep later update calls off this server.
        MapLoadHandler.updateUrl = null
        server.shutdown()
    }

    @Test
    fun pageEventsLocateClearAndTrace() {
        val view = fragment.mapView
        // stationModes decides how a locate event is handled. As the assertions expect,
        // TO_MARKER_ONLY moves the to marker and sets its icon without selecting, TO moves the
        // selected destination's marker, and PAN zooms to 20 times the density.
        fragment.stationModes["CEN"] = MarkerType.TO_MARKER_ONLY
        page("station:locate", """{"code":"CEN","coords":{"x":420,"y":260}}""")
        assertEquals(420, view.toMarker.x)
        assertNotNull(view.toIcon)
        tap("ABR")
        fragment.stationModes["ABR"] = MarkerType.TO
        page("station:locate", """{"code":"ABR","coords":{"x":7,"y":8}}""")
        assertEquals(7, state().to.marker.x)
        fragment.stationModes["ABR"] = MarkerType.PAN
        page("station:locate", """{"code":"ABR","coords":{"x":7,"y":8}}""")
        assertEquals(20f * activity.resources.displayMetrics.density, view.mapZoomLevel)

        // A cleared event of type to empties the destination and logs Mapview_Map_TapMarker_Clear
        // as the newest analytics event.
        page("station:cleared", """{"type":"to"}""")
        assertNull(state().to)
        assertEquals("Mapview_Map_TapMarker_Clear", AnalyticsManager.getInstance().events.last().name)
        tap("ABR")
        page("map:clear")
        assertNull(state().to)
        // station:nearest makes the fragment run a locateStation script for the given code on the
        // page.
        page("station:nearest", """{"code":"DCK"}""")
        assertEquals("map.locateStation(\"DCK\")", view.lastScript)
        // No assertion follows; handling this event must simply not throw.
        page("map:apimetadata", """{"calls":[{"name":"a"},{"name":"b"},{"name":"c"}]}""")

        page("trace:start", """{"traceName":"draw","attributes":{"city":"sample"}}""")
        // trace:start stores a trace in markerCache under its name, with the page's attributes.
        // trace:stop removes it, and the reference kept here shows the attributes survived.
        val trace = fragment.markerCache["draw"]!!
        page("trace:stop", """{"traceName":"draw"}""")
        assertFalse(fragment.markerCache.containsKey("draw"))
        assertEquals("sample", trace.attributes["city"])
        assertNotNull(trace.n)
        // With collection turned off, trace:start stores nothing. The flag is switched back on
        // before the assertion, so a failed check does not leave it off.
        CollectionSettings.getInstance().collectionEnabled = false
        page("trace:start", """{"traceName":"off"}""")
        CollectionSettings.getInstance().collectionEnabled = true
        assertFalse(fragment.markerCache.containsKey("off"))

        page("mystery")
        // An unknown event name is written to the error log rather than thrown.
        assertEquals("[i] Unknown JS event [mystery] received", Logger.errorLog.last())
        // showLog and showToast are called on the bridge as the page would call them. The log
        // entry is expected to end with logged[hello], and the toast shows the text unchanged.
        view.bridge.showLog("hello")
        assertTrue((Logger.jsLog.last() as String).endsWith("logged[hello]"))
        view.bridge.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scrollingMinimisesTheOpenSheetOrKeepsThePanScale() {
        tap("ABR") // the station sheet hides again when no station is selected
        activity.showStation()
        // The sheet is half-expanded first so that the move event has something to collapse.
        activity.stationSheet.t(BottomSheetBehavior.STATE_HALF_EXPANDED)
        // A single ACTION_MOVE at (5, 5) on the map view counts as a scroll: the sheet collapses
        // and the last action becomes ACTION_SCROLL.
        fragment.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.stationSheet.N)
        assertEquals(MapAction.ACTION_SCROLL, activity.mainViewModel.getLastAction().value)

        // With the stepthrough sheet active, onScrollToMinimise is expected to set the user pan
        // scale to density plus 0.5, for example 1.5 at density 1.
        activity.mainViewModel.getActiveSheet().value = "stepthrough"
        fragment.onScrollToMinimise()
        assertEquals(activity.resources.displayMetrics.density + 0.5f, fragment.userPanScale)
    }
}
