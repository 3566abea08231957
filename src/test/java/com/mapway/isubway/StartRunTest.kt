/*
 * Runs the start of the app end to end and prints what the screen shows. It asserts only the key
 * points: the map load trace lasts until the page reports initialised, BNK opens in MAP_OPEN mode,
 * and two taps plus the find-route click draw a three-leg route. The page lambda sends one event
 * through the bridge and then idles the main looper.
 */
package com.mapway.isubway

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.route.map.MarkerType
import app.route.map.RouteMapFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The start: MainActivity under Robolectric with the sample map of stubs/map, the page's events
 * played as the page sends them, and what the screen shows printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunTest {
    @Test
    fun startShowsTheMapScreen() {
        val activity = startWithSampleMap().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.map_container) as RouteMapFragment
        val map = fragment.mapView
        val page = { event: String, data: String -> map.bridge.jsonHandler("""{"event":"$event","data":$data}"""); ShadowLooper.idleMainLooper() }
        val map0 = activity.mapViewModel.mapLiveData.value!!
        println("Stations loaded: " + map0.clusters.values.joinToString { it.name })
        println("Lines: " + map0.services.joinToString { it.code })

        // The load trace exists before initialised and is gone straight after it.
        assertNotNull(fragment.mapLoadTrace)
        page("initialised", """{"width":800,"height":500,"bounds":{"left":0,"top":0,"right":800,"bottom":500}}""")
        assertEquals(800, map.o)
        assertNull(fragment.mapLoadTrace)
        assertEquals(MarkerType.MAP_OPEN, fragment.stationModes["BNK"])
        println("Map initialised ${map.o}x${map.p}, opening on: " + map.lastScript)

        // FPR fills TO and ABR then fills FROM, so the printed route runs from ABR to FPR.
        page("station:tap", """{"code":"FPR","coords":{"x":760,"y":420}}""")
        page("station:tap", """{"code":"ABR","coords":{"x":120,"y":80}}""")
        println("From: ${activity.mapViewModel.originName}  To: ${activity.mapViewModel.destinationName}")
        activity.findViewById<View>(R.id.find_route_button).performClick()
        ShadowLooper.idleMainLooper()
        val legs = JSONObject(map.routeJson!!).getJSONArray("legs")
        assertEquals(3, legs.length())
        for (i in 0 until legs.length()) println("Route leg ${i + 1}: " + legs.getJSONObject(i))
        println("Active sheet: " + activity.mainViewModel.getActiveSheet().value)
        val journey = activity.findViewById<RecyclerView>(R.id.journey_list)
        // Idles again so the journey list has bound its rows before they are printed.
        ShadowLooper.idleMainLooper()
        println("Route sheet rows: " + (0 until journey.childCount).joinToString { (journey.getChildAt(it) as TextView).text })
    }
}
