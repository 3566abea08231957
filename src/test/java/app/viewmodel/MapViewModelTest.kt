/*
 * Tests MapViewModel loading the installed sample map folder, its handling of missing or malformed
 * input, its route selection state and routing over a loaded map. Loads run on other threads, so
 * each check waits with idleUntil; results land in LiveData, the shared ClusterCache and the
 * translator from TooltipHandler.getFirstInstance.
 */
package app.viewmodel

import app.tooltip.TooltipHandler
import cache.ClusterCache
import com.mapway.isubway.idleUntil
import com.mapway.isubway.installSampleMap
import model.StationEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val vm = MapViewModel()

    @Test
    fun loadsTheMapFolder() {
        installSampleMap(context)
        vm.loadInitialData(context)
        vm.loadNetworkData(context)
        vm.loadAppSettings(context)
        vm.loadConfig(context)
        // Each load fills a different output, so the wait covers all four before asserting.
        idleUntil { vm.mapLiveData.value != null && vm.poiLoadedLiveData?.value == true && vm.lastData != null && vm.routeRepository?.iconData != null }
        assertEquals(listOf("RED"), ClusterCache.instance.groupsByStation["CEN"]!![0].services)
        assertEquals("Central", vm.mapLiveData.value!!.getStation("CEN").name)
        assertTrue(vm.lastData!!.contains("sample-v4.1.zip"))
        assertEquals("City Museum", vm.poiStore_.poiData!!.getJSONArray("pois").getJSONObject(0).getString("name"))
        // Translations arrive separately, hence a second wait until primary reads fr.
        idleUntil { TooltipHandler.getFirstInstance().primary == "fr" }
        assertEquals("Centrale", TooltipHandler.getFirstInstance().resolveName("Central"))
    }

    @Test
    fun missingOrBadFilesKeepTheEarlierValues() {
        installSampleMap(context)
        vm.loadConfig(context)
        idleUntil { vm.poiStore_.poiData != null }
        val pois = vm.poiStore_.poiData
        File(context.getDir("map", 0), "pois.json").writeText("{not json")
        // Reset so the wait below sees the second load finish rather than the first.
        vm.poiLoadedLiveData!!.value = false
        vm.loadConfig(context)
        idleUntil { vm.poiLoadedLiveData!!.value == true }
        // The malformed pois.json leaves the earlier parsed object in place.
        assertSame(pois, vm.poiStore_.poiData)

        vm.loadClusterGroups(null)
        // A null string is ignored, and a cluster whose value is not an array, like B, is skipped.
        vm.loadClusterGroups("""{"clusters":{"A":[{"code":"A1","services":["S"],"mode":"bus"}],"B":"skip"}}""")
        assertEquals(setOf("A"), ClusterCache.instance.clusters.keys)
        val translator = TooltipHandler.getFirstInstance()
        vm.loadTranslations("""{"secondary":"de","translations":{"Bank":"Bankplatz"}}""")
        // Input without a secondary key changes nothing; one without translations sets primary but
        // keeps the table, so Bank still gives Bankplatz.
        vm.loadTranslations("""{"translations":{"Bank":"Banque"}}""")
        vm.loadTranslations("""{"secondary":"it"}""")
        assertEquals("it", translator.primary)
        assertEquals("Bankplatz", translator.resolveName("Bank"))
    }

    @Test
    fun selectionStateAndDirection() {
        val main = MainViewModel()
        // stateCopy is the very object held by the state LiveData, so field writes show through
        // it.
        val state = vm.stateCopy
        state.from = StationEntry("A")
        state.to = StationEntry("B")
        assertSame(state, vm.getStateLiveData().value)
        assertEquals("A", vm.originName)
        vm.swapDirection()
        assertEquals("B", vm.getStateLiveData().value!!.fromCode)
        // Clearing the TO slot empties the destination, keeps the origin and posts ACTION_CLEAR to
        // the main view model.
        vm.clearPoint(main, ClusterSlot.TO)
        assertNull(vm.destinationName)
        assertEquals(MapAction.ACTION_CLEAR, main.getLastAction().value)
        assertEquals("B", vm.originName)
        vm.swapDirection()
        assertEquals(ClusterSlot.FROM, vm.getDirectionLiveData().value)
        vm.swapDirection()
        assertEquals(ClusterSlot.TO, vm.selectionMode().value)
        vm.resetState()
        assertNull(vm.originName)
    }

    @Test
    fun routesOverTheLoadedMap() {
        assertNull(vm.getRoute(StationEntry("ABR"), StationEntry("EGT")))
        vm.mapLiveData.value = network.ClusterMap(File("stubs/map/network.json").readText())
        // Route lookup uses whatever map is in mapLiveData; with none set, or for an unknown code,
        // it gives null.
        assertEquals(2, vm.getRoute(StationEntry("ABR"), StationEntry("EGT"))!!.legCount)
        assertNull(vm.getRoute(StationEntry("ABR"), StationEntry("NOPE")))
    }
}
