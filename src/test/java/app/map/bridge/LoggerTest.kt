/*
 * Checks that Logger keeps error and JS entries in its in-memory lists while writing to logcat
 * under "SVGLib[T]" only once AdConsentManager.initialized is true. The flag is shared static
 * state, so it is reset after the test.
 */
package app.map.bridge

import app.consent.AdConsentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @After
    fun reset() {
        AdConsentManager.initialized = false
    }

    @Test
    fun keepsEntriesAndWritesLogcatOnlyOnceInitialised() {
        AdConsentManager.initialized = false
        Logger.logError("T", "first")
        Logger.logJs("js one")
        Logger.logDebug("T", "quiet")
        assertEquals("[T] first", Logger.errorLog.last())
        // JS entries are prefixed with a time of hours, minutes, seconds and milliseconds, for
        // example [09:05:01.250] js one.
        assertTrue((Logger.jsLog.last() as String).matches(Regex("\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}] js one")))
        // While not initialised, nothing reaches logcat, not even the error entry.
        assertTrue(ShadowLog.getLogsForTag("SVGLib[T]").isEmpty())

        AdConsentManager.initialized = true
        Logger.logError("T", "second")
        Logger.logDebug("T", "loud")
        assertEquals(listOf("second", "loud"), ShadowLog.getLogsForTag("SVGLib[T]").map { it.msg })
    }
}
