/*
 * Robolectric tests for two coroutine helpers: countdownInterruptCoroutine, expected to wait at
 * least 300 ms and then cancel the job held in RemoteMapCache.handler, and sheetRecheckCoroutine,
 * expected to cancel SheetCountdown.countdownJob and publish a slide offset measured from the
 * sheet and the container height.
 */
package app.remotemap

import android.os.Looper
import android.widget.RelativeLayout
import app.viewmodel.MainViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SheetCoroutinesTest {
    @Test
    fun countdownInterruptCancelsTheHeldJobAfter300ms() = runBlocking {
        val cache = RemoteMapCache(MainViewModel())
        // This first call runs before any job is stored in handler.
        countdownInterruptCoroutine(cache)
        val job = Job()
        cache.handler = job
        val start = System.nanoTime()
        countdownInterruptCoroutine(cache)
        // 300_000_000 ns is 300 ms, the least delay expected before the cancel.
        assertTrue(System.nanoTime() - start >= 300_000_000)
        assertTrue(job.isCancelled)
    }

    @Test
    fun sheetRecheckCancelsCountdownThenRechecksOnMain() {
        val viewModel = MainViewModel()
        viewModel.containerHeight.value = 1000
        val sheet = RelativeLayout(RuntimeEnvironment.getApplication())
        // The sheet spans 800 to 1200 in a 1000-tall container, so 200 of its 400 pixels give an
        // offset of 200 / 400 = 0.5.
        sheet.layout(0, 800, 100, 1200)
        val countdown = Job()
        SheetCountdown.countdownJob = countdown
        val run = GlobalScope.launch { sheetRecheckCoroutine(sheet, viewModel) }
        // The launched coroutine waits on main looper work, so the test idles that looper until
        // the job ends.
        while (run.isActive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(countdown.isCancelled)
        // Half of the sheet stands above the container's bottom.
        assertEquals(0.5f, viewModel.slideOffset().value)
    }
}
