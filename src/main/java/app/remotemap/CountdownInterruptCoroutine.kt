/*
 * Waits 300 ms, then cancels the coroutine Job stored in the cache's handler field if that job is
 * still active. The payload is used as the log tag.
 */
package app.remotemap

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import app.logging.DebugLogger

suspend fun countdownInterruptCoroutine( mapSource: RemoteMapCache) {
    delay(300)

    DebugLogger.debug(mapSource.payload as String?, "startInteractionBlock")

    DebugLogger.info(mapSource.payload as String?, "interruptCurrentCountdown")

    val job = mapSource.handler as Job?

    if(job != null && job.isActive) {

        DebugLogger.info(mapSource.payload as String?, "interruptCurrentCountdown cancel")

        (mapSource.handler as Job?)?.cancel()
    }
}
