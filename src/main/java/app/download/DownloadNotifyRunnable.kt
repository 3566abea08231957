package app.download

import app.remotemap.RemoteMapCache

/**
 * Tells the download listeners held in the cache's payload list how a download ended
 * (status 1 success, 0 failure). Posted to the cache's Looper thread.
 */
class DownloadNotifyRunnable(val cache: RemoteMapCache, val url: String, val status: Int) : Runnable {

    fun interface Listener {
        fun onDownloadFinished(url: String, success: Boolean)
    }

    override fun run() {
        for (listener in ArrayList(cache.payload as ArrayList<*>)) {
            (listener as? Listener)?.onDownloadFinished(url, status == 1)
        }
    }
}
