package welcome

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * How many times the welcome screens have shown the location and notification prompts.
 */
class WelcomeViewModel : ViewModel() {
    private val locationPrompts = MutableStateFlow(0)
    private val notificationPrompts = MutableStateFlow(0)

    fun locationPromptCount(): MutableStateFlow<Int> = locationPrompts

    fun notificationPromptCount(): MutableStateFlow<Int> = notificationPrompts
}
