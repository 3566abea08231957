package com.mapway.isubway

import android.view.MotionEvent
import app.map.bridge.Logger
import app.map.bridge.MapCallbacks
import app.route.map.MarkerType
import app.route.map.RouteMapFragment
import app.settings.CollectionSettings
import app.viewmodel.ClusterSlot
import app.viewmodel.MapAction
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapway.analytics.AnalyticsManager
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
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RouteMapScreenTest {
    private lateinit var activity: MainActivity
    private lateinit var fragment: RouteMapFragment

    @Before
    fun start() {
        activity = startWithSampleMap().get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.map_container) as RouteMapFragment
    }

    /** The page's event, as the page sends it, then the main thread's share of the work. */
    private fun page(event: String, data: String = "{}") {
        fragment.mapView.bridge.jsonHandler("""{"event":"$event","data":$data}""")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    private fun tap(code: String, x: Int = 10, y: Int = 20) = page("station:tap", """{"code":"$code","coords":{"x":$x,"y":$y},"alignment":"left"}""")

    private fun state() = activity.mapViewModel.getStateLiveData().value!!

    @Test
    fun stationTapsSelectDestinationThenOrigin() {
        // the map starts with TO as the slot the next tap fills
        tap("ABR", 120, 80)
        assertEquals("ABR", state().toId)
        assertEquals(120, state().to.marker.x)
        assertEquals("Abbey Road", activity.mapViewModel.destinationName)
        assertEquals(ClusterSlot.FROM, activity.mapViewModel.getDirectionLiveData().value)
        assertEquals("ABR", AnalyticsManager.getInstance().events.last { it.name == "MapView_Map_TapStation" }.params.getString("identifier"))
        tap("CEN")
        assertEquals("CEN", state().fromId)
        assertEquals(2, activity.mainViewModel.getMapMode().value)
        // with FROM the next slot, a tap on the origin unselects the destination, as the code says
        tap("CEN")
        assertNull(state().to)
        assertEquals("CEN", state().fromId)

        activity.mainViewModel.getActiveSheet().value = "search"
        tap("ABR")
        assertNull(state().to)
        activity.mainViewModel.getActiveSheet().value = null
        tap("NOPE")
        assertNull(state().to)
    }

    @Test
    fun findRouteDrawsTheLegsOnTheMap() {
        tap("FPR")
        tap("ABR")
        activity.findViewById<android.view.View>(R.id.find_route_button).performClick()
        ShadowLooper.idleMainLooper()
        val legs = JSONObject(fragment.mapView.routeJson!!).getJSONArray("legs")
        assertEquals(3, legs.length())
        assertEquals("RED", legs.getJSONObject(0).getString("service"))
        assertEquals("[\"ABR\",\"BNK\",\"CEN\"]", legs.getJSONObject(0).getJSONArray("clusters").toString())
        assertEquals("BLUE", legs.getJSONObject(1).getString("service"))
        assertEquals("WALK", legs.getJSONObject(2).getString("service"))
        assertEquals("route", activity.mainViewModel.getActiveSheet().value)

        // a walk the network does not hold is dropped; a route back to its start clears the map
        val walk = MapCallbacks.buildRoute(state().from, state().to, arrayListOf(arrayOf("ABR", null), arrayOf("CEN", "WALK")))
        fragment.showRoute(walk)
        assertNull(fragment.mapView.routeJson)
        fragment.showRoute(MapCallbacks.buildRoute(state().from, state().from, arrayListOf(arrayOf("ABR", null), arrayOf("BNK", "RED"), arrayOf("ABR", "RED"))))
        assertNull(fragment.mapView.routeJson)
    }

    @Test
    fun stepsThroughLegsAndShowsRouteAndLeg() {
        tap("EGT")
        tap("ABR")
        activity.findViewById<android.view.View>(R.id.find_route_button).performClick()
        ShadowLooper.idleMainLooper()
        val vm = activity.mainViewModel
        vm.getLegIndex().value = 1
        fragment.highlightRouteLeg(JSONObject())
        assertEquals(listOf("ABR", "CEN"), fragment.mapView.panPath!!.map { it.getString("code") })
        assertEquals(20f, fragment.mapView.mapZoomLevel)
        vm.getPreviousLegIndex().value = 1
        vm.getLegIndex().value = 0
        fragment.highlightRouteLeg(JSONObject())
        assertEquals(listOf("CEN", "ABR"), fragment.mapView.panPath!!.map { it.getString("code") })
        assertEquals(20f * activity.resources.displayMetrics.density, fragment.mapView.mapZoomLevel)
        fragment.highlightRouteLeg(JSONObject("""{"action":"back"}"""))
        assertEquals(0, vm.getPreviousLegIndex().value)
        assertNull(fragment.mapView.panPath)

        page("map:showLeg", """{"leg":1,"bounds":{"top":1}}""")
        fragment.mapView.bridge.jsonHandler("""{"event":"map:showRoute","data":{"bounds":{"left":5},"clusters":["ABR"]}}""")
        assertEquals("[\"ABR\"]", fragment.mapView.routeInfo.toString())
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertNull(fragment.mapView.routeBounds)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(5, fragment.mapView.routeBounds.getInt("left"))
    }

    @Test
    fun pageEventsLocateClearAndTrace() {
        val view = fragment.mapView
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

        page("station:cleared", """{"type":"to"}""")
        assertNull(state().to)
        assertEquals("Mapview_Map_TapMarker_Clear", AnalyticsManager.getInstance().events.last().name)
        tap("ABR")
        page("map:clear")
        assertNull(state().to)
        page("station:nearest", """{"code":"DCK"}""")
        assertEquals("map.locateStation(\"DCK\")", view.lastScript)
        page("map:apimetadata", """{"calls":[{"name":"a"},{"name":"b"},{"name":"c"}]}""")

        page("trace:start", """{"traceName":"draw","attributes":{"city":"sample"}}""")
        val trace = fragment.markerCache["draw"]!!
        page("trace:stop", """{"traceName":"draw"}""")
        assertFalse(fragment.markerCache.containsKey("draw"))
        assertEquals("sample", trace.attributes["city"])
        assertNotNull(trace.n)
        CollectionSettings.getInstance().collectionEnabled = false
        page("trace:start", """{"traceName":"off"}""")
        CollectionSettings.getInstance().collectionEnabled = true
        assertFalse(fragment.markerCache.containsKey("off"))

        page("mystery")
        assertEquals("[i] Unknown JS event [mystery] received", Logger.errorLog.last())
        view.bridge.showLog("hello")
        assertTrue((Logger.jsLog.last() as String).endsWith("logged[hello]"))
        view.bridge.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scrollingMinimisesTheOpenSheetOrKeepsThePanScale() {
        tap("ABR") // the station sheet hides again when no station is selected
        activity.showStation()
        activity.stationSheet.t(BottomSheetBehavior.STATE_HALF_EXPANDED)
        fragment.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.stationSheet.N)
        assertEquals(MapAction.ACTION_SCROLL, activity.mainViewModel.getLastAction().value)

        activity.mainViewModel.getActiveSheet().value = "stepthrough"
        fragment.onScrollToMinimise()
        assertEquals(activity.resources.displayMetrics.density + 0.5f, fragment.userPanScale)
    }
}
