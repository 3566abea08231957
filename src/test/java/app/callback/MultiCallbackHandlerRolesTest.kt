/*
 * Robolectric tests of MultiCallbackHandler in the roles picked by its constructor argument and
 * kind number. These roles are: a stream encoder using a pooled buffer, a bitmap transcoder, an
 * analytics listener feeding a Flowable, a dependency graph builder, a session event sender, a
 * JSON encoder, insets listeners for a bottom sheet dialog and a navigation view, and the shared
 * instance. Each test builds a handler around one collaborator and checks what reached that
 * collaborator.
 */
package app.callback

import B2.SessionEvent
import F0.BottomSheetDialog
import F1.d
import R1.GraphSource
import U1.AnalyticsEventsManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.google.android.material.navigation.NavigationView
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import o0.TransportFactoryImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import w1.AnalyticsConnector

@RunWith(RobolectricTestRunner::class)
class MultiCallbackHandlerRolesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only the top and bottom system-window insets are set, so each test chooses the two edges the
     * handler reads.
     */
    private fun insets(top: Int, bottom: Int) =
        WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(0, top, 0, bottom)).build()

    @Test
    fun encodeCopiesThroughThePooledBufferAndAlwaysReturnsIt() {
        val pool = LruArrayPool()
        val buffer = pool.get(65536, ByteArray::class.java)
        // The buffer goes back into the pool before encoding so the handler's 65536-byte request
        // can get this same array. The final assertion shows the array was returned even after the
        // failed write.
        pool.put(buffer)
        val handler = MultiCallbackHandler(pool, 0)
        val file = File(Files.createTempDirectory("enc").toFile(), "out")
        assertTrue(handler.encode(ByteArrayInputStream("map".toByteArray()), file, Options()))
        assertEquals("map", file.readText())
        // A file cannot be created under a regular file, so encode reports false instead of
        // throwing.
        assertFalse(handler.encode(ByteArrayInputStream(ByteArray(1)), File(file, "no-dir"), Options()))
        assertSame(buffer, pool.get(65536, ByteArray::class.java))
    }

    @Test
    fun transcodeWrapsTheBitmap() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val drawable = MultiCallbackHandler(context.resources, 0)
            .transcode(BitmapResource(bitmap, BitmapPoolAdapter()), Options())!!.get()
        // The drawable holds the very bitmap that was passed in, not a copy.
        assertSame(bitmap, (drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun fiamListenerEmitsTriggeredEvents() {
        val connector = AnalyticsConnector()
        val manager = AnalyticsEventsManager(connector)
        // The Flowable's emitter is handed to the handler through r4.i_2. BUFFER keeps events
        // until the test observer takes them.
        val events = Flowable.create<String>({ MultiCallbackHandler(manager, 0).subscribe(r4.i_2(it)) }, BackpressureStrategy.BUFFER).test()
        // Of the two "fiam" notifications, only the one with code 2 is emitted; the one with code
        // 1 is dropped.
        connector.notifyListeners("fiam", 1, Bundle().apply { putString("events", "skipped") })
        connector.notifyListeners("fiam", 2, Bundle().apply { putString("events", "e1") })
        events.assertValues("e1")
        // After the handle is unregistered, later notifications no longer reach the Flowable.
        manager.handle.unregister()
        connector.notifyListeners("fiam", 2, Bundle().apply { putString("events", "e2") })
        events.assertValues("e1")
    }

    @Test
    fun buildGraphCachesAllButTheFactory() {
        val made = mutableListOf<Int>()
        // The source records each index it is asked to build, so the made list shows how often
        // each provider reached it.
        val graph = MultiCallbackHandler(GraphSource { which -> made.add(which); Any() }, 0).buildGraph()
        assertSame(graph.sourceProvider.get(), graph.sourceProvider.get())
        assertNotSame(graph.factory.get(), graph.factory.get())
        assertSame(graph.handlerProvider.get(), graph.handlerProvider.get())
        assertSame(graph.sourceProvider.get(), (graph.handlerProvider.get() as List<*>)[1])
        // The indices 0 and 2 appear once each, matching the cached providers. Index 1 appears
        // three times, and the two calls to the uncached factory gave different objects.
        assertEquals(listOf(0, 1, 1, 2, 1), made)
        val error = runCatching { MultiCallbackHandler(null, 0).buildGraph() }.exceptionOrNull()
        // A null source fails when the graph is built, with a message naming the required type.
        assertEquals("R1.GraphSource must be set", error!!.message)
    }

    @Test
    fun sessionEventIsSentAsJson() {
        val factory = TransportFactoryImpl()
        // Z1.Provider hands out the test transport factory. The handler encodes the event and
        // sends it through that factory.
        MultiCallbackHandler(Z1.Provider { factory }, 0).subscribeToSessionEvents(SessionEvent("SESSION_START", "s1"))
        val sent = factory.sent.single()
        assertEquals("FIREBASE_APPQUALITY_SESSION" to "json", sent.name to sent.encoding)
        // The event fields come out under snake_case keys, type first and then session id.
        assertEquals("""{"event_type":"SESSION_START","session_id":"s1"}""", String(sent.bytes))
    }

    @Test
    fun toJsonStringKeepsWhatWasWrittenBeforeAnIOException() {
        // This encoder writes one field and then throws.
        val failing = d.ObjectEncoder { _, ctx -> ctx.add("x", 1); throw IOException("disk") }
        val handler = MultiCallbackHandler(d(mapOf(Thread::class.java to failing), emptyMap(), failing, true), 0)
        // The null entry "b" is left out of the output.
        assertEquals("""{"a":[1,true]}""", handler.toJsonString(mapOf("a" to listOf(1, true), "b" to null)))
        // The IOException stops encoding, but the text written so far is returned even though the
        // object is never closed.
        assertEquals("""{"x":1""", handler.toJsonString(Thread()))
    }

    @Test
    fun bottomSheetInsetsReplaceTheEdgeToEdgeCallback() {
        val dialog = BottomSheetDialog(context)
        val handler = MultiCallbackHandler(dialog, 9)
        handler.onApplyWindowInsets(dialog.bottomSheet, insets(10, 0))
        // The second call replaces the callback rather than adding another, so exactly one remains
        // and it carries the later top inset of 20.
        handler.onApplyWindowInsets(dialog.bottomSheet, insets(20, 0))
        val callback = dialog.behavior.Y.single()
        assertSame(dialog.edgeToEdgeCallback, callback)
        assertEquals(20, callback.insets.systemWindowInsetTop)
        assertSame(dialog.window, callback.window)
    }

    @Test
    fun navigationViewInsetsPadTheMenuAndAreConsumed() {
        val view = NavigationView(context)
        val handler = MultiCallbackHandler(view, 0)
        val result = handler.onApplyWindowInsets(view, insets(24, 48))
        // The top inset is stored at view.c_3, and while view.k.c has no children it also becomes
        // the top padding of view.k.b.
        assertEquals(24, view.c_3.top)
        assertEquals(24 to 48, view.k.b.paddingTop to view.k.b.paddingBottom)
        // The bottom inset is consumed: the returned insets report 0 for it.
        assertEquals(0, result.systemWindowInsetBottom)
        view.k.c.addView(android.view.View(context))
        handler.onApplyWindowInsets(view, insets(30, 8))
        // Once a child is in view.k.c, the top padding drops to 0 while the bottom padding still
        // follows the inset.
        assertEquals(0 to 8, view.k.b.paddingTop to view.k.b.paddingBottom)
    }

    @Test
    fun getInstanceIsOneType15Handler() {
        // getInstance returns the same object each time, built with kind 15.
        assertSame(MultiCallbackHandler.getInstance(), MultiCallbackHandler.getInstance())
        assertEquals(15, MultiCallbackHandler.getInstance().type_)
    }
}
