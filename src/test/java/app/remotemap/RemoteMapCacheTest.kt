/*
 * Robolectric tests for the remote map cache and the image source built on RemoteMapCache. The
 * first test taps two map rows in a RemoteMapFragment against a MockWebServer that serves only the
 * tube PDF, pumps the main looper until both downloads end, and then checks the cache directory,
 * the cache records and the pair published on RemoteMapFragment.openedMap. The second calls the
 * cache helpers directly to show that a map counts as cached only when both its record and its
 * file exist. The third reads a PNG through a ParcelFileDescriptor with a parser list the test
 * keeps changing, under a shadow of Os.lseek that really moves the file position.
 */
package app.remotemap

import android.graphics.BitmapFactory
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.Os
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.ImageHeaderParser.ImageType
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser
import com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import remotemaps.RemoteMapFragment
import remotemaps.RemoteMapItem
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class RemoteMapCacheTest {
    private val activity = Robolectric.setupActivity(FragmentActivity::class.java)

    @Test
    fun tapOpensCachedMapOrDownloadsIt() {
        val server = MockWebServer()
        // The dispatcher answers by path, so tube.pdf gets a body while bus.pdf, like any other
        // path, gets a 404, which makes bus the failing download.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/maps/tube.pdf") MockResponse().setBody("%PDF tube") else MockResponse().setResponseCode(404)
        }
        val fragment = RemoteMapFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        val tube = RemoteMapItem("Tube", server.url("/maps/tube.pdf").toString(), null)
        val bus = RemoteMapItem("Bus", server.url("/maps/bus.pdf").toString(), null)
        // A stale bus.pdf is written first, so the test can show that the failed download deletes
        // it instead of leaving an old copy.
        File(activity.cacheDir, "bus.pdf").writeText("stale")
        fragment.items.addAll(listOf(tube, bus))
        // Each row is created and bound by hand through the adapter, with a plain FrameLayout as
        // parent, index 0 for tube and 1 for bus, giving clickable item views without a
        // RecyclerView.
        val rows = (0..1).map { i -> fragment.adapter.createViewHolder(FrameLayout(activity), 0).also { fragment.adapter.bindViewHolder(it, i) }.itemView }

        rows[0].performClick()
        rows[1].performClick()
        // A tap during the download only makes tube the pending map again.
        rows[0].performClick()
        assertSame(tube, fragment.pendingItem)
        // The loop idles the main looper and sleeps 20 ms in turn until neither item is
        // downloading, with a five second limit so a stuck download fails the assertions instead
        // of hanging the test.
        val end = System.currentTimeMillis() + 5000
        while ((tube.isDownloading || bus.isDownloading) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(2, server.requestCount)
        assertEquals("%PDF tube", File(activity.cacheDir, "tube.pdf").readText())
        // The second element of openedMap is expected true when the map had to be downloaded
        // before opening, and false when it opens straight from the cache.
        assertEquals(tube.mapFile, RemoteMapFragment.openedMap.value!!.first.mapFile)
        assertTrue(RemoteMapFragment.openedMap.value!!.second)
        assertTrue(RemoteMapCache.isCached(activity, tube.mapFile))
        // The failed download removed the old file and was not recorded.
        assertFalse(File(activity.cacheDir, "bus.pdf").exists())
        assertFalse(RemoteMapCache.isCached(activity, bus.mapFile))

        // Tube is now cached, so this tap opens it without a request and the flag turns false.
        rows[0].performClick()
        assertFalse(RemoteMapFragment.openedMap.value!!.second)
        assertEquals(2, server.requestCount)
        server.shutdown()
    }

    @Test
    fun cacheHelpersNeedBothTheRecordAndTheFile() {
        val url = "https://maps.test/a/night.pdf"
        assertFalse(RemoteMapCache.cachedFileExists(activity, "https://maps.test/"))
        RemoteMapCache.addToPrefsCache(activity, url)
        // Recording the same URL twice is allowed, and the single removal below still makes
        // isCached false.
        RemoteMapCache.addToPrefsCache(activity, url)
        assertFalse(RemoteMapCache.isCached(activity, url))
        File(activity.cacheDir, "night.pdf").writeText("x")
        // The file is matched by its name alone, so a URL on another host and path that ends in
        // night.pdf finds it.
        assertTrue(RemoteMapCache.cachedFileExists(activity, "https://other.test/b/night.pdf"))
        assertTrue(RemoteMapCache.isCached(activity, url))
        RemoteMapCache.removeFromPrefsCache(activity, url)
        assertFalse(RemoteMapCache.isCached(activity, url))
        RemoteMapCache.addToPrefsCache(activity, url)
        RemoteMapCache.removeFromCache(activity, url)
        assertFalse(File(activity.cacheDir, "night.pdf").exists())
        assertFalse(RemoteMapCache.isCached(activity, url))
    }

    /** Robolectric's lseek only records an offset; this one moves the file's position, as on a device. */
    @Implements(Os::class)
    class SeekingOs {
        companion object {
            /**
             * Wrapping the descriptor in a FileInputStream and setting its channel position moves
             * the file's offset, so the next read through the same descriptor starts there; the
             * new position is returned as lseek does.
             */
            @JvmStatic
            @Implementation
            fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long = FileInputStream(fd).channel.position(offset).position()
        }
    }

    @Test
    @Config(shadows = [SeekingOs::class])
    fun imageSourceReadsHeaderThroughParsersInOrder() {
        val file = File(activity.cacheDir, "i.png")
        file.writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAGmVYSWZNTQAqAAAACAABARIAAwAAAAEABgAAAAAAANZnS2kAAAARSURBVHicY/jPwABBMPo/AwA+1QX7qC4vTQAAAABJRU5ErkJggg=="))
        // The list is passed as is and changed later, so reversing or clearing it changes what the
        // same source consults.
        val parsers = arrayListOf<ImageHeaderParser>(DefaultImageHeaderParser(), ExifInterfaceImageHeaderParser())
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val source = RemoteMapCache(descriptor, parsers, LruArrayPool())
        // The default parser reads orientation from JPEGs only; the EXIF parser then finds the PNG's.
        assertEquals(6, source.getImageOrientation())
        assertEquals(ImageType.PNG, source.getImageType())
        parsers.reverse()
        assertEquals(ImageType.PNG, source.getImageType())
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        source.getImageSize(options)
        assertEquals(3 to 2, options.outWidth to options.outHeight)

        parsers.clear()
        assertEquals(-1, source.getImageOrientation())
        assertEquals(ImageType.UNKNOWN, source.getImageType())
    }
}
