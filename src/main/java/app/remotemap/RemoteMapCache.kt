/*
 * Downloads remote map images into the app cache directory and records each downloaded URL in a
 * SharedPreferences string set. It also serves as an image source that reads a file descriptor
 * through a list of header parsers. The class has three untyped slots (layout, payload, handler),
 * and their meaning depends on which constructor built the object. A download runs download, then
 * the OkHttp callback, then copyFileToCache. It ends in notifySuccess (records the URL and posts
 * status 1) or notifyFailed (deletes the file and posts status 0). A URL counts as cached only if
 * it is in the preference set and its file also exists.
 */
package app.remotemap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import app.logging.DebugLogger
import app.viewmodel.MainViewModel
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.TimeUnit
import util.DeviceUtils
import app.download.DownloadNotifyRunnable
import app.layout.LayoutGroup
import app.layout.LayoutNode
import app.map.ImageSource
import app.options.LayoutOptions
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream
import com.bumptech.glide.util.Preconditions

/**
 * Each method casts the slots to the types that its matching constructor stored, so a method only
 * works on an object built by that constructor.
 */
class RemoteMapCache: ImageSource {

    /**
     * The slot meanings by constructor: the no-arg constructor puts the OkHttp client in layout, a
     * list in payload and a Handler in handler. The descriptor constructor puts an ArrayPool, the
     * parsers and a descriptor rewinder in them. The view-model constructor puts the scope and a
     * log-tag string in layout and payload. countdownInterruptCoroutine reads handler as a Job.
     */
    val layout: Any?
    val payload: Any?
    var handler: Any? = null

    companion object {
        @JvmField
        var instance: RemoteMapCache? = null

        /**
         * Lazily builds the shared instance with the no-arg constructor, so the first call must
         * come from a thread that has a Looper.
         */
        fun getInstance(): RemoteMapCache? {
            if(this.instance == null) {
                this.instance = RemoteMapCache()
            }
            return this.instance
        }

        /**
         * Cache files are named by the URL's last path segment. A URL ending in /maps/floor2.png
         * maps to cacheDir/floor2.png, so two URLs with the same last segment share one file. A
         * URL with no path segment returns false.
         */
        fun cachedFileExists(context:Context, urlString: String): Boolean {
            val uri: Uri =  Uri.parse(urlString)
            val lastSegment = uri.lastPathSegment
            var exists = false

            lastSegment?.let {
                val filename: String = it
                val mapFileForCache = File(context.cacheDir, filename)
                exists = mapFileForCache.exists()
                DebugLogger.debug("c", "cachedFileExists [" + filename + "] exists? [" + exists + "]")
            }

            return exists
        }

        /**
         * Does nothing if the URL has no last path segment or the file is absent. The preference
         * entry is not touched here.
         */
        fun removeFromCache(context:Context, urlString: String) {
            val uri: Uri =  Uri.parse(urlString)
            val lastSegment = uri.lastPathSegment

            DebugLogger.debug("c", "remove File from cache: " + lastSegment)

            lastSegment?.let {
                val mapFileForCache = File(context.cacheDir, lastSegment)

                if (mapFileForCache.exists()) {
                    mapFileForCache.delete()
                }
            }
        }

        /**
         * Both checks are needed because the preference set can still list a URL whose file has
         * since been deleted, for example by notifyFailed.
         */
        fun isCached(activity: FragmentActivity, urlString: String): Boolean {
            val prefs = activity.getSharedPreferences("remote_maps", Context.MODE_PRIVATE)
            val mapSet: MutableSet<String?> = prefs.getStringSet("map_array", HashSet())!!
            val isCached = mapSet.contains(urlString)
            return isCached && this.cachedFileExists(activity, urlString)
        }

        /**
         * The stored set is copied into a new HashSet before it is changed, because Android
         * forbids modifying the instance returned by getStringSet. Writing a new instance is what
         * makes the change persist. A URL that is already present causes no write.
         */
        fun addToPrefsCache(activity: FragmentActivity, url: String) {
            DebugLogger.debug("c", "addToPrefsCache $url")

            val prefs = activity.getSharedPreferences("remote_maps", Context.MODE_PRIVATE)
            val mapSet: MutableSet<String?> = HashSet(prefs.getStringSet("map_array", HashSet())!!)
            val added = mapSet.contains(url)

            if (!added) {
                mapSet.add(url)
                val editor = prefs.edit()
                editor.putStringSet("map_array", mapSet)
                editor.apply()
            }
        }

        /**
         * Copies the set for the same reason as addToPrefsCache. Nothing is written when the URL
         * is absent.
         */
        fun removeFromPrefsCache(context: Context, url: String) {
            DebugLogger.debug("c", "removeFromPrefsCache $url")

            val prefs = context.getSharedPreferences("remote_maps", Context.MODE_PRIVATE)
            val mapSet: MutableSet<String?> = HashSet(prefs.getStringSet("map_array", HashSet())!!)
            val inSet = mapSet.contains(url)

            if(inSet) {
                mapSet.remove(url)
                val editor = prefs.edit()
                editor.putStringSet("map_array", mapSet)
                editor.apply()
            }
        }

        /** A remote map request that ended without a response: its URL is no longer recorded. */
        @JvmStatic
        fun onRequestEnded(activity: FragmentActivity, url: String) = removeFromPrefsCache(activity, url)

        /**
         * With an activity, this runs the full notifyFailed, which also deletes the cached file.
         * Without one, it only posts status 0 and leaves any file in place. Both branches need
         * handler to be a Handler.
         */
        @JvmStatic
        fun notifyFailure(cache: RemoteMapCache, activity: FragmentActivity?, url: String, message: String?) {
            if (activity != null) cache.notifyFailed(activity, url, message.toString())
            else (cache.handler as Handler).post(DownloadNotifyRunnable(cache, url, 0))
        }

        /**
         * A null stream or a null name makes this a no-op.
         */
        @JvmStatic
        fun saveStream(cache: RemoteMapCache, activity: FragmentActivity?, stream: InputStream?, name: String?) {
            if (stream != null && name != null) cache.copyFileToCache(activity, stream, name)
        }

        @JvmStatic
        fun notifySuccess(cache: RemoteMapCache, activity: FragmentActivity, url: String) = cache.notifySuccess(activity, url)
    }

    constructor (layout: Any?, payload: Any?, handler: Any?) {
        this.layout = layout
        this.payload = payload
        this.handler = handler
    }

    /**
     * The class simple name placed in payload serves as the log tag in
     * countdownInterruptCoroutine. handler stays null here.
     */
    constructor (viewModel: MainViewModel) {
        this.payload =  RemoteMapCache::class.java.simpleName

        this.layout =  viewModel.viewModelScope
    }

    /**
     * The timeouts are 15 s to connect, 15 s per write and 30 s per read, with 60 s for the whole
     * call. The Handler is bound to the calling thread's Looper, so the notifications posted by
     * notifySuccess and notifyFailed run on that thread.
     */
    constructor () {
        this.layout =  OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .callTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build()
        this.payload =  ArrayList<Any?>()
        this.handler =  Handler(Looper.myLooper()!!)
    }

    /**
     * Preconditions throws if the pool or the parsers are null. The rewinder lets each read start
     * from the beginning of the descriptor.
     */
    constructor (descriptor: ParcelFileDescriptor, parsers: ArrayList<ImageHeaderParser>?, byteArrayPool: ArrayPool?) {
        Preconditions.checkNotNull(byteArrayPool, "Argument must not be null")
        this.layout = byteArrayPool
        Preconditions.checkNotNull(parsers, "Argument must not be null")
        this.payload = parsers
        this.handler = ParcelFileDescriptorRewinder(descriptor)
    }

    constructor (node: LayoutNode?, options: LayoutOptions?, group: LayoutGroup?) {
        this.handler = node
        this.payload = options
        this.layout = group
    }

    /**
     * Needs the no-arg constructor's OkHttpClient in layout. The call is enqueued asynchronously
     * through the Firebase Performance wrapper, and the callbacks run on OkHttp threads. That is
     * why results reach the UI through the Handler post.
     */
    fun download(context: FragmentActivity, urlString: String) {
        DebugLogger.debug("c", "download $urlString")

        val url = urlString
        val request: Request = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                DeviceUtils.getUserAgent(
                    context
                )
            )
            .build()

        FirebasePerfOkHttpClient.enqueue((this.layout as OkHttpClient).newCall(request), object
            : Callback {
            // Covers connection errors, timeouts and cancellation. notifyFailed deletes any
            // existing cache file with this URL's name.
            override fun onFailure(call: Call, e: IOException) {
                // Handle the failure
                notifyFailed(context,
                    urlString,
                    e.message.toString()
                )
            }

            // Any exception while copying goes to notifyFailed, which deletes the cache file so a
            // partial copy is not kept. This includes a URL without a last path segment. For a
            // non-2xx response, the HTTP reason phrase becomes the failure message.
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) try {
                    // Handle the successful response, assume valid image
                    DebugLogger.debug("c", "downloadMapFile got image")
                    response.body?.let {
                        copyFileToCache(
                            context,
                            response.body!!.byteStream(),
                            Uri.parse(urlString).lastPathSegment!!
                        )
                    }
                    response.body!!.close()
                    notifySuccess(context, urlString)
                } catch (e: Exception) {
                    notifyFailed(context, urlString, e.message.toString())
                } else {
                    DebugLogger.debug("c", "downloadMapFile not successful")
                    response.body!!.close()
                    val message: String = response.message
                    notifyFailed(
                        context,
                        urlString,
                        message
                    )
                }
            }
        })
    }

    /**
     * The copy is skipped when the file already exists, so an existing cache file is never
     * replaced by a newer download.
     */
    fun copyFileToCache(context: FragmentActivity?, inputStream: InputStream, fileName: String) {
        DebugLogger.debug("c", "copyFileToCache from stream")

        // Closed whether or not anything was written, including with a null context or a failed write.
        inputStream.use {
            if (context != null) {
                val outputFile = File(context.cacheDir, fileName)
                if (!outputFile.exists()) { // Only copy if the file doesn't already exist
                    val outputStream: OutputStream = FileOutputStream(outputFile)
                    outputStream.use {
                        val buffer = ByteArray(1024)
                        var length: Int
                        // read returns the number of bytes it filled, which can be fewer than
                        // 1024, and returns -1 at end of stream. Only that many bytes are written,
                        // so a 2500-byte body is written as 1024, 1024 and 452.
                        while (inputStream.read(buffer).also { length = it } != -1) {
                            outputStream.write(buffer, 0, length)
                        }
                    }
                    DebugLogger.debug("c", "copyFileToCache written to cache")
                } else {
                    DebugLogger.debug("c", "copyFileToCache not written to cache, already exists")
                }
            } else {
                DebugLogger.error("c", "copyFileToCache null context")
            }
        }
    }

    /**
     * The URL is recorded before the post. Exceptions are printed and swallowed, so a failed post
     * can leave the URL recorded with no notification sent.
     */
    fun notifySuccess(context: FragmentActivity, urlString: String) {
        DebugLogger.debug("c", "notifySuccess [$urlString]")

       try {
           addToPrefsCache(context, urlString)

           (this.handler as Handler).post(DownloadNotifyRunnable(this, urlString, 1))
        } catch (e: Exception) {
           e.printStackTrace()
       }
    }

    /**
     * The preference entry is left in place, but isCached still returns false afterwards because
     * the file is gone.
     */
    fun notifyFailed(context: FragmentActivity, urlString: String, message: String) {
        DebugLogger.debug("c", "notifyFailed $message")
        removeFromCache(context, urlString)

        (this.handler as Handler).post(DownloadNotifyRunnable(this, urlString, 0))
    }

    /**
     * Tries the parsers in order, each on a fresh stream over the rewound descriptor, and the
     * first result other than -1 wins. If the first parser gives -1 and the second gives 3, the
     * result is 3. An empty list or no match gives -1. The finally block releases the stream and
     * rewinds again, so the next reader starts at offset 0.
     */
    override fun getImageOrientation(): Int {
        val rotator = handler as ParcelFileDescriptorRewinder
        val byteArrayPool = layout as ArrayPool
        val parsers = payload as ArrayList<ImageHeaderParser>
        var result = -1
        for (i in parsers.indices) {
            val parser = parsers[i]
            var `is`: RecyclableBufferedInputStream? = null
            try {
                `is` = RecyclableBufferedInputStream(
                    FileInputStream(
                        rotator.rewindAndGet().fileDescriptor
                    ), byteArrayPool
                )
                result = parser.getOrientation(`is`!!, byteArrayPool)
            } finally {
                `is`?.release()
                rotator.rewindAndGet()
            }
            if (result != -1) {
                break
            }
        }
        return result
    }

    /**
     * Works like getImageOrientation. The first parser to report a type other than UNKNOWN wins,
     * and UNKNOWN is returned if none does.
     */
    override fun getImageType(): ImageHeaderParser.ImageType {
        val rotator = handler as ParcelFileDescriptorRewinder
        val byteArrayPool = layout as ArrayPool
        val parsers = payload as ArrayList<ImageHeaderParser>
        var resultType: ImageHeaderParser.ImageType = ImageHeaderParser.ImageType.UNKNOWN
        for (i in parsers.indices) {
            val parser = parsers[i]
            var `is`: RecyclableBufferedInputStream? = null
            try {
                `is` = RecyclableBufferedInputStream(
                    FileInputStream(
                        rotator.rewindAndGet().fileDescriptor
                    ), byteArrayPool
                )
                resultType = parser.getType(`is`)
            } finally {
                `is`?.release()
                rotator.rewindAndGet()
            }
            if (resultType !== ImageHeaderParser.ImageType.UNKNOWN) {
                break
            }
        }
        return resultType
    }

    override fun stopGrowingBuffers() {
        // Do nothing.
    }

    /**
     * Decodes from the start of the descriptor. When options has inJustDecodeBounds set,
     * BitmapFactory returns null and only fills the size fields of options.
     */
    override fun getImageSize(options: BitmapFactory.Options): Bitmap? {
        return BitmapFactory.decodeFileDescriptor(
            (this.handler as ParcelFileDescriptorRewinder).rewindAndGet().fileDescriptor,  /*outPadding=*/null, options
        )
    }
}
