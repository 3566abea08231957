package mapdownload

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import logging.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Remote map (PDF) downloads: saves each map into the cache folder under its URL's last segment, keeps
 * the downloaded URLs in the "remote_maps" preferences and tells its listener how each download ended.
 */
class RemoteMapLoader(private val listener: Listener) {
    fun interface Listener {
        fun onDownloadEnded(url: String, success: Boolean, message: String?)
    }

    companion object {
        // A request that ended without a response leaves no map: its URL is no longer recorded.
        @JvmStatic
        fun onRequestEnded(activity: FragmentActivity, url: String) {
            AppLog.debug("c", "onRequestEnded $url")
            record(activity, url, false)
        }

        // Deletes whatever was saved for the URL and reports the failure.
        @JvmStatic
        fun notifyFailure(loader: RemoteMapLoader, activity: FragmentActivity?, url: String, message: String?) {
            AppLog.debug("c", "notifyFailure $message")
            val name = Uri.parse(url).lastPathSegment
            if (activity != null && name != null) {
                File(activity.cacheDir, name).delete()
            }
            loader.listener.onDownloadEnded(url, false, message)
        }

        // Writes the stream into the cache folder under the name, replacing an older copy; the stream is closed.
        @JvmStatic
        fun saveStream(loader: RemoteMapLoader, activity: FragmentActivity?, stream: InputStream?, name: String?) {
            stream?.use { input ->
                if (activity != null && name != null) {
                    FileOutputStream(File(activity.cacheDir, name)).use { input.copyTo(it) }
                }
            }
        }

        @JvmStatic
        fun notifySuccess(loader: RemoteMapLoader, activity: FragmentActivity, url: String) {
            AppLog.debug("c", "notifySuccess [$url]")
            record(activity, url, true)
            loader.listener.onDownloadEnded(url, true, null)
        }

        private fun record(context: Context, url: String, downloaded: Boolean) {
            val prefs = context.getSharedPreferences("remote_maps", Context.MODE_PRIVATE)
            val urls = HashSet(prefs.getStringSet("map_array", emptySet())!!)
            if (if (downloaded) urls.add(url) else urls.remove(url)) {
                prefs.edit().putStringSet("map_array", urls).apply()
            }
        }
    }
}
