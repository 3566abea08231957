/*
 * Waits 300 ms and cancels SheetCountdown's countdown job if it is still active. It then runs
 * SheetRecheckBlock for the sheet and view model on the Main dispatcher, so that work happens on
 * the main thread.
 */
package app.remotemap

import android.widget.RelativeLayout
import app.logging.DebugLogger
import app.viewmodel.MainViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

suspend fun sheetRecheckCoroutine( sheet: RelativeLayout, fragment: MainViewModel) {
    delay(300)

    DebugLogger.debug("f", "Sheet slide recheck")
    DebugLogger.debug("f", "check slide now")

    DebugLogger.info("f", "interruptCurrentCountdown")
    val job = SheetCountdown.countdownJob
    if(job != null && job.isActive) {
        DebugLogger.info("f", "interruptCurrentCountdown cancel")
        SheetCountdown.countdownJob?.cancel()
    }

    withContext(Dispatchers.Main) {
       SheetRecheckBlock(sheet, fragment).run()
    }
}
