package app.remotemap

import android.widget.RelativeLayout
import app.logging.DebugLogger
import app.viewmodel.MainViewModel

/**
 * Rechecks the sheet after a slide: the share of the sheet standing above the container's
 * bottom becomes the view model's slide offset. Runs on the main thread.
 */
class SheetRecheckBlock(val sheet: RelativeLayout, val viewModel: MainViewModel) : Runnable {
    override fun run() {
        val height = sheet.height
        val container = viewModel.containerHeight.value ?: 0
        if (height == 0 || container == 0) {
            return
        }
        val offset = ((container - sheet.top).toFloat() / height).coerceIn(0f, 1f)
        DebugLogger.debug("f", "recheck slide offset [$offset]")
        viewModel.slideOffset().value = offset
    }
}
