/*
 * Runs MainActivity with the sample map and drives its drawer: each entry opens its screen over
 * the map, the remote map list downloads a PDF from a mock server and reopens it from the cache,
 * the ad log shares its file and the migration screen's buttons start activities. Setup points
 * RemoteMapFragment at the server, starts the activity and waits for its loaded data; teardown
 * undoes the URL, closes the activity and stops the server. tap and pick bundle the view lookup,
 * click and looper idling each step needs.
 */
package com.mapway.isubway

import adlog.AdLogFragment
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.route.map.RouteMapFragment
import com.mapway.analytics.AnalyticsManager
import migration.MigrationFragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import remotemaps.RemoteMapFragment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /** FileProvider keeps its roots in a static cache that outlives each test's own data folder. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @Before
    fun start() {
        forgetFileProviderRoots()
        // Only night.pdf is served; every other path, such as the step-free map, gets a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/maps/night.pdf") MockResponse().setBody("%PDF night") else MockResponse().setResponseCode(404)
        }
        // mapsUrl is static, so stop sets it back to null for later tests.
        RemoteMapFragment.mapsUrl = server.url("/maps/").toString()
        controller = startWithSampleMap()
        activity = controller.get()
        // lastData is set once the initial loads have run, so the drawer screens see the full map
        // data.
        idleUntil { activity.mapViewModel.lastData != null }
    }

    @After
    fun stop() {
        RemoteMapFragment.mapsUrl = null
        controller.pause().stop().destroy()
        server.shutdown()
        forgetFileProviderRoots()
    }

    /** Taps the view under root that shows this text. */
    private fun tap(root: View, text: String) {
        val found = ArrayList<View>()
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // single fails the test if no view, or more than one, shows the text.
        found.single().performClick()
        // One second of looper time lets delayed work, such as the drawer closing, run before the
        // next check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /** Opens the drawer, picks the entry and returns the screen shown. */
    private fun pick(word: String): Fragment {
        // false opens the drawer without animation, so it is open at once.
        activity.drawerLayout.openDrawer(activity.drawerView, false)
        assertTrue(activity.drawerLayout.isDrawerOpen(activity.drawerView))
        tap(activity.drawerView, word)
        assertFalse(activity.drawerLayout.isDrawerOpen(activity.drawerView))
        return activity.supportFragmentManager.findFragmentById(R.id.screen_container)!!
    }

    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun eachEntryShowsItsScreenOverTheMapAndBackReturns() {
        val screen = activity.findViewById<View>(R.id.screen_container)
        for ((word, type) in listOf("Maps" to RemoteMapFragment::class.java, "Log" to AdLogFragment::class.java, "Migration" to MigrationFragment::class.java)) {
            val shown = pick(word)
            assertTrue(type.isInstance(shown))
            assertEquals(View.VISIBLE, screen.visibility)
            if (shown is MigrationFragment) assertEquals("drawer", shown.requireArguments().getString("source"))
            // Back removes the screen and hides its container again.
            activity.onBackPressed()
            ShadowLooper.idleMainLooper()
            assertNull(activity.supportFragmentManager.findFragmentById(R.id.screen_container))
            assertEquals(View.GONE, screen.visibility)
        }
        // The route map stays in its own container throughout.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map_container) is RouteMapFragment)
    }

    @Test
    fun remoteMapDownloadsOnceThenOpensFromTheCacheAndA404OpensNothing() {
        val list = pick("Maps") as RemoteMapFragment
        assertEquals(listOf("Night map", "Step-free map"), list.items.map { it.mapName })
        tap(list.requireView(), "Night map")
        // The download runs off the main thread, so wait until an activity has been started.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("content://com.mapway.isubway.provider/maps/night.pdf"), view.data)
        assertEquals("application/pdf", view.type)
        // The viewer gets read permission on the content URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("%PDF night", File(activity.cacheDir, "night.pdf").readText())

        tap(list.requireView(), "Night map")
        assertEquals(view.data, started().data)
        // The second tap opens the cached file without another request.
        assertEquals(1, server.requestCount)

        tap(list.requireView(), "Step-free map")
        idleUntil { !list.items[1].isDownloading }
        assertEquals(2, server.requestCount)
        // The 404 ends the download and starts no viewer, though a request was made.
        assertNull(started())
    }

    @Test
    fun adLogTapSharesTheFile() {
        File(activity.cacheDir, "adlog").mkdirs()
        File(activity.cacheDir, "adlog/ads.log").writeText("shown")
        tap(pick("Log").requireView(), "ads.log")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("content://com.mapway.isubway.provider/adlog/ads.log"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun migrationButtonsManageTheSubscriptionAndOpenThePost() {
        val migration = pick("Migration").requireView()
        tap(migration, "Manage subscription")
        assertEquals("Migration_Manage_Sub", AnalyticsManager.getInstance().events.last().name)
        assertTrue(started().data.toString().startsWith("https://play.google.com/store/account/subscriptions"))
        tap(migration, "Read about the move")
        val event = AnalyticsManager.getInstance().events.last()
        assertEquals("Migration_Blog_Post_Open", event.name)
        assertEquals("drawer", event.params.getString("source"))
        assertEquals(Uri.parse(activity.getString(R.string.migration_post_url)), started().data)
    }
}
