package com.mapway.isubway.onboarding

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import welcome.NotificationPermissionEvent
import welcome.WelcomeLocationFragment
import welcome.WelcomeNotificationFragment

/**
 * Steps through the onboarding pages (location, then notifications). The host observes step
 * to show the current page (showPages); past the last page onboarding ends: the host records it,
 * the pages go and the map shows, and a later start shows no page.
 */
class OnboardingManager private constructor() {
    val step = MutableLiveData(0)

    fun advance(activity: FragmentActivity?) {
        val next = (step.value ?: 0) + 1
        step.value = next
    }

    fun handleEvent(event: NotificationPermissionEvent) {
        advance(null)
    }

    /** Shows the page of each step in the container until onboarding ends; nothing once it has ended. */
    fun showPages(activity: FragmentActivity, containerId: Int) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(ENDED, false)) return
        step.observe(activity) { value ->
            val manager = activity.supportFragmentManager
            val shown = manager.findFragmentById(containerId)
            if (value >= PAGES) {
                prefs.edit().putBoolean(ENDED, true).apply()
                if (shown != null) manager.beginTransaction().remove(shown).commit()
            } else {
                val page = if (value == 0) WelcomeLocationFragment() else WelcomeNotificationFragment()
                if (shown?.javaClass != page.javaClass) manager.beginTransaction().replace(containerId, page).commit()
            }
        }
    }

    companion object {
        const val PAGES = 2
        const val PREFS = "onboarding"
        const val ENDED = "onboarding_ended"
        private val instance = OnboardingManager()

        @JvmStatic
        fun getInstance(): OnboardingManager = instance
    }
}
