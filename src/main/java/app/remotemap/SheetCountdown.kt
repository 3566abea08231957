package app.remotemap

import kotlinx.coroutines.Job

/**
 * The bottom sheet's running countdown; a slide recheck cancels it.
 */
object SheetCountdown {
    @JvmStatic
    var countdownJob: Job? = null
}
