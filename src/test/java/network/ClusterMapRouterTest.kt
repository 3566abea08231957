/*
 * Reads the sample network from stubs/map/network.json into a ClusterMap. It checks the map's
 * lookups and the routes ClusterMapRouter finds, which MapCallbacks.buildRoute turns into legs.
 * The map is built anew for each test instance, and no Android runtime is involved.
 */
package network

import app.map.bridge.MapCallbacks
import model.StationEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ClusterMapRouterTest {
    private val map = ClusterMap(File("stubs/map/network.json").readText())

    @Test
    fun readsTheNetworkMap() {
        assertEquals("Central", map.getStation("CEN").name)
        assertEquals(2, map.getStation("CEN").stopIndexes.size)
        // A station's stop index leads to a stop, and the stop's serviceIndex leads to its
        // service; DCK's first stop is on BLUE.
        assertEquals("BLUE", map.services[map.stops[map.getStation("DCK").stopIndexes[0]].serviceIndex].code)
        // The point at latitude 51.51, longitude -0.09 is expected to be nearest to BNK.
        assertEquals("BNK", map.findNearest(51.51, -0.09).code)
        assertTrue(map.getService("WALK").isWalking)
        assertTrue(map.findCluster("EGT").isInNetwork("FPR", map))
        assertFalse(map.findCluster("DCK").isInNetwork("EGT", map))
        assertEquals(20, map.config.json.optInt("pan_path_scale"))
    }

    @Test
    fun routeChangesLegWhenTheServiceChanges() {
        val route = MapCallbacks.buildRoute(map, StationEntry("ABR"), StationEntry("FPR"), ClusterMapRouter(map).routeBetween("ABR", "FPR"))!!
        assertEquals(3, route.legCount)
        // A new leg starts at each change of service: RED through BNK to CEN, BLUE to EGT, then
        // WALK to FPR with no intermediate stops.
        assertEquals("RED ABR > CEN", route.getLeg(0).describe())
        assertEquals("BNK", route.getLeg(0).intermediateStops()[0].getString("code"))
        assertEquals("Bank", route.getLeg(0).intermediateStops()[0].getString("name"))
        assertEquals("BLUE CEN > EGT", route.getLeg(1).describe())
        assertEquals("WALK EGT > FPR", route.getLeg(2).describe())
        assertEquals(0, route.getLeg(2).intermediateStops().size)
    }

    @Test
    fun noPathGivesNoRoute() {
        // Service S joins only A and B, so C cannot be reached from A and no route is built. The
        // unknown code Z makes the router itself return null.
        val isolated = ClusterMap("""{"stations":[{"code":"A"},{"code":"B"},{"code":"C"}],"services":[{"code":"S","stops":["A","B"]}]}""")
        assertNull(MapCallbacks.buildRoute(isolated, StationEntry("A"), StationEntry("C"), ClusterMapRouter(isolated).routeBetween("A", "C")))
        assertNull(ClusterMapRouter(isolated).routeBetween("A", "Z"))
        // A route from a station to itself exists but has zero legs.
        assertEquals(0, MapCallbacks.buildRoute(isolated, StationEntry("A"), StationEntry("A"), ClusterMapRouter(isolated).routeBetween("A", "A"))!!.legCount)
    }
}
