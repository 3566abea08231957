package com.mapway.isubway.onboarding

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import welcome.NotificationPermissionEvent

/**
 * Steps through the onboarding pages (location, then notifications). The host observes step
 * to show the current page; past the last page onboarding ends and the activity finishes.
 */
class OnboardingManager private constructor() {
    val step = MutableLiveData(0)

    fun advance(activity: FragmentActivity?) {
        val next = (step.value ?: 0) + 1
        step.value = next
        if (next >= PAGES) {
            activity?.finish()
        }
    }

    fun handleEvent(event: NotificationPermissionEvent) {
        advance(null)
    }

    companion object {
        const val PAGES = 2
        private val instance = OnboardingManager()

        @JvmStatic
        fun getInstance(): OnboardingManager = instance
    }
}
