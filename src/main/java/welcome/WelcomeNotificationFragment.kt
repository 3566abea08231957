/*
 * Onboarding page made of one button for the notification permission. A click is handed to
 * ClickListener with kind 4, this fragment and the launcher. Unlike the location page, the result
 * does not advance onboarding directly; it sends a NotificationPermissionEvent to
 * OnboardingManager. The view model is shared through the activity.
 */
package welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.ui.listeners.ClickListener
import com.mapway.isubway.R
import com.mapway.isubway.onboarding.OnboardingManager

/**
 * Onboarding page asking for the notification permission; its button is the page.
 */
class WelcomeNotificationFragment : Fragment() {
    val viewModel: WelcomeViewModel by lazy { ViewModelProvider(requireActivity()).get(WelcomeViewModel::class.java) }

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The grant results are ignored, so the event is sent whether or not permission was given.
        OnboardingManager.getInstance().handleEvent(NotificationPermissionEvent())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val button = Button(inflater.context)
        button.setText(R.string.welcome_notifications)
        button.setOnClickListener(ClickListener(4, this, permissionLauncher))
        return button
    }
}
