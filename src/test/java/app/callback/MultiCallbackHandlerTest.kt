/*
 * Robolectric tests that drive MultiCallbackHandler and MapLoadHandler against a MockWebServer.
 * They cover boards responses and failures passed on to a MapResponseHandler, and map archives
 * that are fetched, unpacked and then skipped once current. They also cover a consent flow
 * reacting to form availability and to errors. OkHttp calls back on its own threads, so the
 * helpers wait for calls to finish and then drain the main looper before reading LiveData.
 */
package app.callback

import U2.ConsentFlow
import V2.MapLoadHandler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.map.bridge.MapResponseHandler
import com.google.android.ump.ConsentInformation
import com.mapway.analytics.AnalyticsManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiCallbackHandlerTest {
    private val server = MockWebServer()
    /**
     * Retries are off so that a dropped connection reaches the callback as a failure instead of
     * being tried again.
     */
    private val client = OkHttpClient.Builder().retryOnConnectionFailure(false).build()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.shutdown()

    // Sends a boards request answered by response, with the handler as callback; returns what reached the sheet.
    private fun board(response: MockResponse): JSONObject? {
        server.enqueue(response)
        val result = MutableLiveData<JSONObject>()
        client.newCall(Request.Builder().url(server.url("/boards")).build())
            .enqueue(MultiCallbackHandler(MapResponseHandler(result), 0))
        // Waits until OkHttp's dispatcher has no running call, then idles the main looper so
        // anything posted there runs before the LiveData is read.
        while (client.dispatcher.runningCallsCount() > 0) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
        return result.value
    }

    private fun <T> await(data: LiveData<T>): T? {
        // Polls up to 300 times, 10 ms apart (about three seconds), idling the main looper each
        // round. Returns null if no value arrived.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            data.value?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    private class Model : MapLoadHandler.Model {
        val loading = MutableLiveData<Boolean>()
        override fun loadingLiveData() = loading
    }

    @Test
    fun boardsResultReachesTheSheet() {
        val body = """{"msptl_response":{"server_response":{"fboard_result":{"fboard_events":[{"service":"A"}]}}}}"""
        // The handler strips the three outer objects and passes on the fboard_result object
        // itself.
        assertEquals("A", board(MockResponse().setBody(body))!!.getJSONArray("fboard_events").getJSONObject(0).getString("service"))
    }

    @Test
    fun boardsFailuresReachTheSheetAndMissingKeysNothing() {
        // A 503 status becomes an error object holding the status code as text.
        assertEquals("503", board(MockResponse().setResponseCode(503))!!.getString("error"))
        // A body that is not JSON also ends as an error object.
        assertTrue(board(MockResponse().setBody("<html>"))!!.has("error"))
        // A connection closed right after the request yields OkHttp's end-of-stream message as the
        // error.
        assertTrue(board(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))!!.getString("error").contains("end of stream"))
        // The 100 000-character body makes the disconnect land partway through reading, and that
        // too ends as an error object.
        assertTrue(board(MockResponse().setBody("{\"a\":\"" + "a".repeat(100_000) + "\"}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))!!.has("error"))
        // A response without fboard_result sets nothing, so the sheet sees null.
        assertNull(board(MockResponse().setBody("""{"msptl_response":{"server_response":{}}}""")))
    }

    @Test
    fun mapUpdateUnpacksANewerArchive() {
        val zip = Buffer()
        // A zip with a single entry, icons.json holding {}, is served as the newer archive.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("icons.json")); it.write("{}".toByteArray()) }
        server.enqueue(MockResponse().setBody(zip))
        // The version in this URL's file name is what update compares against the installed
        // archive.
        MapLoadHandler.updateUrl = server.url("/maps/metro-v4.13.zip").toString()
        val model = Model()
        val handler = MapLoadHandler(model, "MapUpdate")
        // update returns true when it starts a download. The download then sets loading true,
        // unpacks the entry into the app's "map" directory and records an OTA_Check analytics
        // event.
        assertTrue(handler.update(context))
        assertEquals(true, await(model.loading))
        assertEquals("{}", File(context.getDir("map", 0), "icons.json").readText())
        assertEquals("OTA_Check", AnalyticsManager.getInstance().events.last().name)
        // The installed archive is now as new as the remote one: nothing is fetched.
        assertFalse(handler.update(context))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun mapUpdateFailuresClearTheLoadingFlag() {
        MapLoadHandler.updateUrl = server.url("/maps/metro-v4.14.zip").toString()
        // A 404 and a body that is not a zip each start a download, but each ends with loading
        // false and nothing unpacked.
        for (response in listOf(MockResponse().setResponseCode(404), MockResponse().setBody("not a zip"))) {
            server.enqueue(response)
            val model = Model()
            assertTrue(MapLoadHandler(model, "MapUpdate").update(context))
            assertEquals(false, await(model.loading))
        }
        assertFalse(File(context.getDir("map", 0), "icons.json").exists())
    }

    @Test
    fun consentFormIsLoadedAndTheFlowEnds() {
        val info = ConsentInformation()
        val listeners = mutableListOf<Any>()
        // The form loader reports back to the listener it was given, as UMP does.
        val flow = ConsentFlow(null) { _, listener -> listeners.add(listener); listener.onConsentHandled(info) }
        val handler = MultiCallbackHandler(flow, 0)
        // While no form is available, the handler neither asks the loader for a form nor ends the
        // flow.
        handler.onConsentFormReady(info)
        assertTrue(listeners.isEmpty())
        assertFalse(flow.finished)
        info.consentFormAvailable = true
        // Once a form is available, the handler gives itself to the loader as the listener, and
        // that listener's callback ends the flow.
        handler.onConsentFormReady(info)
        assertSame(handler, listeners.single())
        assertTrue(flow.finished)
        val failed = ConsentFlow(null) { _, _ -> }
        // A consent error ends the flow even though no form was loaded.
        MultiCallbackHandler(failed, 0).onConsentError(IllegalStateException("offline"))
        assertTrue(failed.finished)
    }
}
