/*
 * Exercises TooltipHandler under Robolectric in each way the tests build it: stored tooltip
 * counters, the popups shown over a map, the shared name translator, map revert callbacks, push
 * token handling and PDF map downloads. Results are read back from SharedPreferences, the
 * analytics singleton's event list and the application shadow's latest popup. Handler singletons
 * outlive a test, and main-looper work such as popups and listener calls runs only once the looper
 * is idled.
 */
package app.tooltip

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import app.viewmodel.ClusterSlot
import com.mapway.analytics.AnalyticsManager
import com.mapway.isubway.R
import journey.InfoPanel
import journey.JourneyState
import app.download.DownloadNotifyRunnable
import app.remotemap.RemoteMapCache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import push.PushRegistration
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Journey whose selectionMode hands out the test's own LiveData, so the slot can be changed after
 * the handler holds it, and whose reloadMap only records the context it got.
 */
private class Journey(val mode: MutableLiveData<ClusterSlot>) : JourneyState {
    var reloaded: Context? = null
    override fun selectionMode() = mode
    override fun reloadMap(context: Context) { reloaded = context }
}

@RunWith(RobolectricTestRunner::class)
class TooltipHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Events accumulate in the analytics singleton, so only the newest name tells what the last
     * call logged.
     */
    private fun lastEvent() = AnalyticsManager.getInstance().events.last().name
    /**
     * Posted main-thread work, such as showing a popup or following one up, runs only when the
     * looper is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tooltipRulesAndCounters() {
        TooltipHandler.cachedSecond = null // a map screen started before may have left other preferences in it
        val h = TooltipHandler.getSecondInstance()
        h.initPreferences(app)
        // The handler's own preference file, edited directly to set view counts and flags; commit
        // writes them before the next read.
        val prefs = app.getSharedPreferences("tooltipPrefs", 0)
        assertTrue(h.canShowMapTapTooltip() && h.canShowDestinationTooltip() && h.canShowOriginTooltip())
        h.recordTooltipShown(1)
        assertEquals("Tooltips_1_Shown", lastEvent())
        assertTrue(h.hasUserSeenTooltip(1) && !h.hasUserSeenTooltip(3))
        assertFalse(h.canShowMapTapTooltip()) // the second showing waits for 5 map views
        prefs.edit().putInt("map_viewed_count", 5).commit()
        assertEquals(5, h.getUserMapViewCount())
        assertTrue(h.canShowMapTapTooltip())
        h.recordTooltipShown(1)
        assertEquals(2, h.getTooltipCount(1))
        assertFalse(h.canShowMapTapTooltip()) // at most twice
        h.recordTooltipShown(3)
        assertTrue(h.canShowDestinationTooltip()) // shown once: again at exactly 5 views
        prefs.edit().putInt("map_viewed_count", 6).commit()
        assertFalse(h.canShowDestinationTooltip())
        assertTrue(h.canShowOriginTooltip())
        prefs.edit().putBoolean("two_stations_selected", true).commit()
        assertTrue(h.hasUserTappedTwoStations())
        // Once two stations are chosen, neither station tooltip may show.
        assertFalse(h.canShowOriginTooltip() || h.canShowDestinationTooltip())
        assertThrows(IllegalArgumentException::class.java) { h.recordTooltipShown(7) }
        // clear drops every count and flag first, so only the map tap count is left to decide.
        prefs.edit().clear().putInt("map_tapped_count", 1).commit()
        assertFalse(h.canShowMapTapTooltip()) // never after a map tap
    }

    @Test
    fun showsOneMapTooltipThenTheSearchTooltip() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val map = View(activity)
        val search = View(activity)
        // Fixed sizes give both views a laid-out area for a popup to anchor to once idle has run
        // the layout pass.
        activity.setContentView(LinearLayout(activity).apply { addView(search, 200, 50); addView(map, 300, 300) })
        idle()
        val sheet = MutableLiveData<String>()
        val mode = MutableLiveData<ClusterSlot>()
        val panel = object : InfoPanel { override fun getActiveSheet() = sheet }
        val h = TooltipHandler(18)
        // No sheet is open and no slot is chosen yet, so the map tap tooltip comes first.
        h.checkToShowMapBasedTooltip(activity, map, search, panel, Journey(mode))
        idle()
        val shadowApp = shadowOf(app)
        val first = shadowApp.latestPopupWindow
        val text = first.contentView as TextView
        assertTrue(first.isShowing)
        assertEquals(activity.getString(R.string.tooltip_map_tap), text.text.toString())
        assertEquals(0xFFFFFFFF.toInt(), text.currentTextColor) // the theme's mapTooltipText
        assertEquals(1, h.getTooltipCount(1))
        first.dismiss()
        idle()
        val second = shadowApp.latestPopupWindow
        assertTrue(second !== first && second.isShowing)
        assertEquals(activity.getString(R.string.tooltip_search), (second.contentView as TextView).text.toString())
        second.dismiss()
        // A station sheet with the TO slot chosen makes the next check pick the destination
        // tooltip.
        sheet.value = "station"
        mode.value = ClusterSlot.TO
        h.checkToShowMapBasedTooltip(activity, map, search, panel, Journey(mode))
        idle()
        assertEquals(activity.getString(R.string.tooltip_destination), (shadowApp.latestPopupWindow.contentView as TextView).text.toString())
        assertEquals(1, h.getTooltipCount(3))
    }

    @Test
    fun translatesNamesForTheMapLanguage() {
        val t = TooltipHandler.getFirstInstance()
        assertSame(t, TooltipHandler.getFirstInstance())
        // With no table, and for names missing from one, resolveName returns the name unchanged.
        assertEquals("Bank", t.resolveName("Bank"))
        t.primary = Locale.getDefault().isO3Language
        t.secondary = hashMapOf("Bank" to "Banque")
        assertEquals("Banque", t.resolveName("Bank"))
        assertEquals("Oval", t.resolveName("Oval"))
        // The default language matches whether primary holds its three-letter or its two-letter
        // code; any other code fails.
        assertTrue(t.matchesDefaultLanguage())
        t.primary = Locale.getDefault().language
        assertTrue(t.matchesDefaultLanguage())
        t.primary = "xx"
        assertFalse(t.matchesDefaultLanguage())
    }

    @Test
    fun revertReloadsTheMapOrLogsItsFailure() {
        val journey = Journey(MutableLiveData())
        // The handler keeps this context and journey; a finished revert reloads the map with that
        // same context.
        val h = TooltipHandler(2, app, journey)
        h.onRevertComplete()
        assertSame(app, journey.reloaded)
        h.onRevertFailed("no map")
        assertEquals("WARN_map_open_failed_no_fallback", lastEvent())
    }

    @Test
    fun tokenEndsTheRequestAndStoresItsHash() {
        // Only the request tag differs between the calls below: the application in two of them, a
        // plain string in one.
        fun call(tag: Any) = OkHttpClient().newCall(Request.Builder().url("http://localhost/").tag(tag).build())
        val prefs = app.getSharedPreferences("firebasecounters", 0)
        val registration = PushRegistration().apply { requestPending = true }
        TooltipHandler(3, call(app), registration).onTokenReceived(null)
        assertFalse(registration.requestPending || prefs.contains("hash"))
        TooltipHandler(3, call("not a context"), registration).onTokenReceived("token")
        assertFalse(prefs.contains("hash"))
        registration.requestPending = true
        TooltipHandler(3, call(app), registration).onTokenReceived("token")
        assertFalse(registration.requestPending)
        // The stored hash is String.hashCode of the token, saved together with a positive
        // last_check time.
        assertEquals("token".hashCode(), prefs.getInt("hash", 0))
        assertTrue(prefs.getLong("last_check", 0) > 0)
    }

    @Test
    fun savesPdfMapsAndReportsFailures() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val ended = ArrayList<Boolean>()
        val cache = RemoteMapCache()
        @Suppress("UNCHECKED_CAST")
        (cache.payload as ArrayList<Any?>).add(DownloadNotifyRunnable.Listener { _, ok -> ended.add(ok) })
        val h = TooltipHandler(5, activity, cache)
        val file = File(activity.cacheDir, "tube.pdf")
        val maps = activity.getSharedPreferences("remote_maps", 0)
        MockWebServer().use { server ->
            val url = server.url("/maps/tube.pdf")
            // Each fetch clones this call, as an OkHttp call can be executed only once, and passes
            // the synchronous response to onResponse.
            val call = OkHttpClient().newCall(Request.Builder().url(url).build())
            fun fetch(type: String, body: String, code: Int = 200) {
                server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body))
                val c = call.clone()
                h.onResponse(c, c.execute())
            }
            // A PDF body is saved as cacheDir/tube.pdf, the URL's last segment, and the URL joins
            // the map_array set.
            fetch("application/pdf", "%PDF-1.4 map")
            assertEquals("%PDF-1.4 map", file.readText())
            assertTrue(maps.getStringSet("map_array", null)!!.contains(url.toString()))
            fetch("text/html", "<html>")
            assertFalse(file.exists())
            // An empty PDF body, a 404 and the IOException below all count as failures; by the end
            // the URL is no longer in map_array.
            fetch("application/pdf", "")
            fetch("application/pdf", "%PDF", 404)
            h.onFailure(call, IOException("offline"))
            assertFalse(maps.getStringSet("map_array", null)!!.contains(url.toString()))
        }
        // Listener results are posted to the main looper and reach the list only once it is idled;
        // only the first fetch succeeded.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, false, false, false, false), ended)
        assertFalse(file.exists())
    }
}
