/*
 * Checks what MainActivity starts besides the map: the ad consent flow, the welcome pages on a
 * first start and the map-tap tooltip. Each test starts its own activity with the sample map. The
 * static state on UserMessagingPlatform, AdConsentManager and OnboardingManager is shared between
 * tests, so reset puts it back after each one.
 */
package com.mapway.isubway

import android.Manifest
import android.widget.TextView
import app.consent.AdConsentManager
import app.map.bridge.Logger
import app.route.map.RouteMapFragment
import app.tooltip.TooltipHandler
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.mapway.isubway.onboarding.OnboardingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import welcome.WelcomeLocationFragment
import welcome.WelcomeNotificationFragment

/** What MainActivity starts: the consent flow, the welcome pages of a first start, the map tooltips. */
@RunWith(RobolectricTestRunner::class)
class StartJoinsTest {
    /**
     * The Robolectric application, used here to grant permissions, read the latest popup window
     * and open shared preferences.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        UserMessagingPlatform.loadError = null
        AdConsentManager.initialized = false
        OnboardingManager.getInstance().step.value = 0
    }

    @Test
    fun consentFlowEndsThenLoggerWritesToLogcat() {
        AdConsentManager.initialized = false
        // This is logged before the consent flow has finished, so only the later "after" line is
        // expected under the SVGLib[C] tag.
        Logger.logDebug("C", "before")
        startWithSampleMap()
        Logger.logDebug("C", "after")
        assertEquals(listOf("after"), ShadowLog.getLogsForTag("SVGLib[C]").map { it.msg })

        // a form that fails to load ends the flow as well
        AdConsentManager.initialized = false
        // A load error makes the form fail. The flow must still mark consent as initialised and
        // log the error under the tag o.
        UserMessagingPlatform.loadError = FormError(1, "no form")
        startWithSampleMap()
        assertTrue(AdConsentManager.initialized)
        assertTrue(ShadowLog.getLogsForTag("o").any { it.msg == "onConsentError [no form]" })
    }

    @Test
    fun firstStartShowsTheWelcomePagesInOrderALaterStartNone() {
        OnboardingManager.getInstance().step.value = 0
        // Both welcome pages are clicked through in order. After the second click the welcome
        // container is empty and the map fragment is in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val activity = startWithSampleMap().get()
        val pages = activity.supportFragmentManager
        fun page() = pages.findFragmentById(R.id.welcome_container)
        assertTrue(page() is WelcomeLocationFragment)
        page()!!.requireView().performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(page() is WelcomeNotificationFragment)
        page()!!.requireView().performClick()
        ShadowLooper.idleMainLooper()
        assertNull(page())
        assertTrue(pages.findFragmentById(R.id.map_container) is RouteMapFragment)

        // a later start (a new process: the step starts again at 0) shows no welcome page
        OnboardingManager.getInstance().step.value = 0
        val later = startWithSampleMap().get()
        assertNull(later.supportFragmentManager.findFragmentById(R.id.welcome_container))
    }

    @Test
    fun mapTapTooltipShowsOnceTheMapIsInitialisedNotAfterAStationTap() {
        // cachedSecond is cleared so that the getSecondInstance call below does not reuse counts
        // left by an earlier test.
        TooltipHandler.cachedSecond = null
        val activity = startWithSampleMap().get()
        val map = (activity.supportFragmentManager.findFragmentById(R.id.map_container) as RouteMapFragment).mapView
        fun page(event: String, data: String) {
            map.bridge.jsonHandler("""{"event":"$event","data":$data}""")
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        val initialised = """{"width":800,"height":500}"""
        // The first initialised event is expected to show the map-tap tooltip as the latest popup
        // window.
        page("initialised", initialised)
        val tooltip = shadowOf(app).latestPopupWindow
        assertTrue(tooltip.isShowing)
        assertEquals(activity.getString(R.string.tooltip_map_tap), (tooltip.contentView as TextView).text.toString())

        // After a tap and a second initialised event, the preferences count 2 views and 1 tap, and
        // the second handler's count for 1 is 1.
        page("station:tap", """{"code":"ABR","coords":{"x":120,"y":80}}""")
        page("initialised", initialised)
        val prefs = app.getSharedPreferences("tooltipPrefs", 0)
        assertEquals(2, prefs.getInt("map_viewed_count", 0))
        assertEquals(1, prefs.getInt("map_tapped_count", 0))
        assertEquals(1, TooltipHandler.getSecondInstance().getTooltipCount(1))
        // A second station fills both ends, which sets two_stations_selected.
        page("station:tap", """{"code":"CEN","coords":{"x":10,"y":20}}""")
        assertTrue(prefs.getBoolean("two_stations_selected", false))
    }
}
