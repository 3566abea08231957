/*
 * Tests RouteScroller posted to the main looper against a 200 by 100 map view. The scroller moves
 * the view so the given point sits at its centre, and it does nothing if the view's
 * scrollGeneration has moved on since the scroller was made.
 */
package app.map.bridge

import org.robolectric.RuntimeEnvironment
import com.mapway.svg.library.MapwayMapView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RouteScrollerTest {
    private fun mapView(): MapwayMapView {
        val view = MapwayMapView(RuntimeEnvironment.getApplication())
        // Setting right and bottom directly gives a 200 by 100 view without a layout pass, so its
        // centre is at 100, 50.
        view.right = 200
        view.bottom = 100
        return view
    }

    @Test
    fun postedScrollCentresThePoint() {
        val view = mapView()
        android.os.Handler(android.os.Looper.getMainLooper()).post(RouteScroller(view, 300, 400, 250, view.scrollGeneration))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The point 300, 400 minus the half-size 100, 50 gives a scroll of 200, 350.
        assertEquals(300 - 100, view.scrollX)
        assertEquals(400 - 50, view.scrollY)
    }

    @Test
    fun staleGenerationChangesNothing() {
        val view = mapView()
        val scroller = RouteScroller(view, 300, 400, 250, view.scrollGeneration)
        // Incrementing the generation makes the one captured by the scroller stale.
        view.scrollGeneration++
        android.os.Handler(android.os.Looper.getMainLooper()).post(scroller)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(0, view.scrollX)
        assertEquals(0, view.scrollY)
    }
}
