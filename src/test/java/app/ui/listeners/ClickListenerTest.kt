/*
 * Checks what ClickListener and the tap handlers of the ad log, welcome, journey and migration
 * screens do, running real fragments and a journey adapter under Robolectric. attach adds a
 * fragment to the content view and commits at once so its views can be clicked straight away.
 * Effects are read back as started activities, requested permissions, analytics events, view model
 * prompt counters and the adapter's item list.
 */
package app.ui.listeners

import adlog.AdLogFragment
import adlog.FileNameHandler
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.mapway.analytics.AnalyticsManager
import com.mapway.isubway.onboarding.OnboardingManager
import journey.JourneyAdapter
import journey.JourneyItem
import journey.StopItem
import migration.MigrationFragment
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import routing.Route
import welcome.WelcomeLocationFragment
import welcome.WelcomeNotificationFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClickListenerTest {
    private val activity = Robolectric.setupActivity(FragmentActivity::class.java)

    /**
     * commitNow rather than commit, so requireView works on the next line without idling the
     * looper.
     */
    private fun <F : Fragment> attach(f: F, to: FragmentActivity = activity): F {
        to.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return f
    }

    /**
     * The whole event, so tests can read its params as well as its name.
     */
    private fun lastEvent() = AnalyticsManager.getInstance().events.last()

    @Test
    fun adLogRowSharesItsFileAndNameClickHandsNameOn() {
        // The log sits in cacheDir/adlog so the fragment lists it as its first row.
        File(activity.cacheDir, "adlog").mkdirs()
        File(activity.cacheDir, "adlog/ads.log").writeText("shown")
        val fragment = attach(AdLogFragment())
        (fragment.requireView() as ViewGroup).getChildAt(0).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The file is shared through a content URI under the adlog path, not as a plain file path.
        assertEquals(Uri.parse("content://com.mapway.isubway.provider/adlog/ads.log"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // A null name or a file that does not exist starts no activity.
        ClickListener(1, null, fragment).onClick(View(activity))
        ClickListener(1, "gone.log", fragment).onClick(View(activity))
        assertNull(shadowOf(activity).nextStartedActivity)

        var picked: String? = null
        // This listener hands the name to the FileNameHandler rather than sharing anything.
        ClickListener(2, FileNameHandler { picked = it }, "ads.log").onClick(View(activity))
        assertEquals("ads.log", picked)
    }

    @Test
    fun welcomePromptsAskOnceThenMoveOnboardingOn() {
        // The onboarding step is a shared singleton, so it is compared against its value before
        // the test.
        val step = OnboardingManager.getInstance().step
        val before = step.value!!
        val location = attach(WelcomeLocationFragment())
        location.requireView().performClick()
        assertEquals(1, location.viewModel.locationPromptCount().value)
        assertEquals("Welcome_Location_Allowed", lastEvent().name)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // A second tap asks for nothing more, keeps the prompt count at 1 and moves onboarding one
        // step on.
        location.requireView().performClick()
        assertEquals(1, location.viewModel.locationPromptCount().value)
        assertEquals(before + 1, step.value)

        // The location request is still open there, so the notification page gets its own activity.
        val other = Robolectric.setupActivity(FragmentActivity::class.java)
        val notification = attach(WelcomeNotificationFragment(), other)
        notification.requireView().performClick()
        assertEquals("Welcome_Notifications_Allowed", lastEvent().name)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(other).lastRequestedPermission.requestedPermissions)
        // Same pattern for notifications: one prompt, then the step moves on again.
        notification.requireView().performClick()
        assertEquals(1, notification.viewModel.notificationPromptCount().value)
        assertEquals(before + 2, step.value)
    }

    @Test
    fun journeyRowTapShowsThenHidesItsStops() {
        // Two legs: A to C with stops B1 and B2, then C to D with stop E.
        val route = Route(JSONObject("""{"legs":[
            {"service":"L1","start":{"code":"A"},"end":{"code":"C"},"intermediate_stops_plus":[{"name":"B1"},{"name":"B2"}]},
            {"service":"L2","start":{"code":"C"},"end":{"code":"D"},"intermediate_stops_plus":[{"name":"E"}]}]}"""))
        val first = JourneyItem(0, "A")
        val last = JourneyItem(0, "C")
        val adapter = JourneyAdapter(mutableListOf(first, last), route)
        // The row is bound to item 0, so its taps act on the leg that starts at A.
        val row = adapter.createViewHolder(FrameLayout(activity), 0).also { adapter.bindViewHolder(it, 0) }.itemView
        row.performClick()
        // The tap inserts one type-6 stop item per intermediate stop of that leg right after the
        // row, with stopIndex 0 and 1, and logs a show interaction.
        assertEquals(listOf(0, 6, 6, 0), adapter.items.map { it.type })
        assertEquals(listOf(0, 1), adapter.items.subList(1, 3).map { (it as StopItem).stopIndex })
        assertEquals("show", lastEvent().params.getString("interaction"))
        row.performClick()
        // The second tap removes them, leaving exactly the original two items, and logs hide.
        assertEquals(listOf(first, last), adapter.items)
        assertEquals("hide", lastEvent().params.getString("interaction"))

        // The last row's stops go at the end, and a second tap takes them away again.
        ClickListener(5, adapter, last).onClick(row)
        // Stop E lands after the last row, giving types 0, 0, 6.
        assertEquals(listOf(0, 0, 6), adapter.items.map { it.type })
        ClickListener(5, adapter, last).onClick(row)
        assertEquals(listOf(first, last), adapter.items)
    }

    @Test
    fun migrationManagesSubscriptionAndOpensBlogLink() {
        // The source argument is what later appears in the blog event's params.
        val fragment = attach(MigrationFragment().apply { arguments = Bundle().apply { putString("source", "drawer") } })
        ClickListener(7, null, fragment).onClick(View(activity))
        assertEquals("Migration_Manage_Sub", lastEvent().name)
        assertNotNull(shadowOf(activity).nextStartedActivity)

        val url = "https://blog.example/move"
        ClickListener(8, fragment, url).onClick(View(activity))
        val event = lastEvent()
        assertEquals("Migration_Blog_Post_Open", event.name)
        assertEquals("drawer", event.params.getString("source"))
        assertEquals(0, event.params.getInt("phase"))
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse(url), open.data)
        // The link is started with FLAG_ACTIVITY_NEW_TASK set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        // With no app for the link the error is only printed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        ClickListener(8, fragment, url).onClick(View(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
