package adlog

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Keeps the ad log's context; the log files live in cacheDir/adlog.
 */
class AdLogManager private constructor() {
    var contextRef: WeakReference<Context?> = WeakReference(null)

    fun setContext(context: Context) {
        contextRef = WeakReference(context)
    }

    companion object {
        private val instance = AdLogManager()

        @JvmStatic
        fun getInstance(): AdLogManager = instance
    }
}
