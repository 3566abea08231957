/*
 * Implements many unrelated callback interfaces in one class and picks its behaviour from the
 * object held in target and, in some places, from type_: a Glide stream encoder and bitmap
 * transcoder, window-inset listeners for a bottom sheet dialog and a navigation view, consent and
 * analytics callbacks, map-update callbacks, and an OkHttp response callback. Each entry point
 * casts target to the type it expects, so an instance must be built with the matching target, or
 * the cast throws ClassCastException. Among the methods, only onApplyWindowInsets reads type_. The
 * companion hands out one lazily created type 15 instance.
 */
package app.callback

import B2.SessionEvent
import D.ThrottleLimiter
import app.map.bridge.MapEventListener
import app.map.bridge.MapResponseHandler
import F0.BottomSheetDialog
import F0.EdgeToEdgeCallback
import F4.Logging
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource
import H3.FactoryGraph
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder
import N1.DoubleCheck
import N2.ConsentInfoListener
import P1.CombinedProvider
import R0.NavigationMenuPresenter
import R1.GraphFactory
import R1.GraphSource
import U1.AnalyticsEventsManager
import U2.ConsentFlow
import V2.MapLoadHandler
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.navigation.NavigationView
import com.google.android.ump.ConsentInformation
import com.mapway.analytics.AnalyticsManager
import logging.AppLog
import h4.FlowableOnSubscribe
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.StringWriter
import java.util.HashSet
import l0.Encoding
import l0.Priority
import l0.TransportFactory
import o0.TransportFactoryImpl
import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import w1.AnalyticsConnectorListener
import com.bumptech.glide.load.Encoder
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.bumptech.glide.load.engine.Resource

@Suppress("DEPRECATION", "UNCHECKED_CAST", "RedundantNullableReturnType", "Unused", "NAME_SHADOWING")
class MultiCallbackHandler : Encoder<InputStream>, OnApplyWindowInsetsListener, D1.a_2, G0.a_2, ResourceTranscoder<Bitmap, BitmapDrawable>,
    FlowableOnSubscribe, AnalyticsConnectorListener, ConsentInfoListener, MapEventListener, Callback {

    /**
     * Picks the inset path in onApplyWindowInsets: 9 means target is a BottomSheetDialog, and
     * every other value means a NavigationView.
     */
    @JvmField
    val type_: Int

    // object the callback works on; what it is depends on type_
    @JvmField
    var target: Any? = null

    /**
     * Leaves target null, so the caller must assign it before any callback fires, as subscribe
     * does for its type 22 listener.
     */
    constructor(type: Int, flag: Boolean) {
        type_ = type
    }

    constructor(value: Any?, type: Int) {
        type_ = type
        target = value
    }

    constructor(context: Context) {
        type_ = 2
        target = B.e_2(context)
    }

    /**
     * Type 5 gets a ThrottleLimiter built with 500L and every other type gets an empty HashSet, so
     * the type 15 instance from getInstance holds a HashSet.
     */
    constructor(type: Int) {
        type_ = type
        when (type) {
            5 -> target = ThrottleLimiter(500L)
            else -> target = HashSet<Any?>()
        }
    }

    /**
     * Copies the whole stream into file through a 65536-byte buffer borrowed from the ArrayPool in
     * target. Returns true only when every read, write and the first close succeed. On IOException
     * it logs at debug level, if the StreamEncoder tag allows that, and returns false.
     */
    override fun encode(data: InputStream, file: File, options: Options): Boolean {
        val inputStream = data as InputStream
        val pool = target as ArrayPool
        val buffer: ByteArray = pool.get(65536, ByteArray::class.java)
        var fileOutputStream: OutputStream? = null

        var success = false
        try {
            fileOutputStream = FileOutputStream(file)
            while (true) {
                val read: Int = inputStream.read(buffer)
                // read returns -1 only at end of stream; a 0-byte read writes nothing and the loop
                // goes on.
                if (read == -1) {
                    break
                } else {
                    fileOutputStream.write(buffer, 0, read)
                }
            }
            // Closing inside try makes a failed flush or close count as a failed encode; the later
            // close in finally then does nothing or has its error swallowed.
            fileOutputStream.close()
            success = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close()
                } catch (ie: IOException) {
                }
            }
            // Giving the buffer back in finally keeps the pool from losing it when the copy fails.
            pool.put(buffer)
        }
        return success
    }

    /**
     * Only message id 2 is handled: the bundle's events string, which may be null, goes to b() on
     * the r4.i_2 held in target. Other ids are ignored.
     */
    override fun onMessageTriggered(id: Int, bundle: Bundle) {
        if (id == 2) {
            val events = bundle.getString("events")
            (target as r4.i_2).b(events)
        }
    }

    /**
     * Registers a new type 22 handler under the fiam origin and keeps the returned handle in the
     * manager. That handler's onMessageTriggered then forwards event strings to the emitter passed
     * in here.
     */
    override fun subscribe(emitter: r4.i_2) {
        Logging.logi("Subscribing to analytics events.")
        val manager: AnalyticsEventsManager = target as AnalyticsEventsManager
        val connector = manager.analyticsConnector
        val listener = MultiCallbackHandler(22, false)
        listener.target = emitter
        manager.handle = connector.registerAnalyticsConnectorListener("fiam", listener)
    }

    /**
     * Both a handled consent and a consent error finish the ConsentFlow in target, so the flow
     * ends whichever way the form resolves.
     */
    override fun onConsentHandled(consentForm: ConsentInformation) {
        AppLog.log("o", "onConsentHandled [${consentForm}]")
        (target as ConsentFlow).finish()
    }

    override fun onConsentError(e: Exception) {
        AppLog.log("o", "onConsentError [" + e.message + "]")
        (target as ConsentFlow).finish()
    }

    /**
     * Success path for a map update: sets loading true, while onDataReceived sets it false.
     * Assigning value rather than posting means this must run on the main thread.
     */
    override fun onFinished() {
        val model = (target as MapLoadHandler).model
        model.loadingLiveData().value = true
        val bundle = Bundle()
        bundle.putBoolean("has_new_version", true)
        AnalyticsManager.getInstance().logEvent("OTA_Check", bundle)
    }

    /**
     * Loads the form only when one is available and passes this handler, so onConsentHandled or
     * onConsentError later finish the flow. When no form is available, nothing here finishes it.
     */
    override fun onConsentFormReady(consentForm: ConsentInformation) {
        AppLog.log("o", "onConsentFormReady [${consentForm}]")
        if (consentForm.isConsentFormAvailable()) {
            val flow = (target as ConsentFlow)
            flow.loader.load(flow.getActivity(), this)
        }
    }

    /**
     * target must be the Resources used to build each BitmapDrawable.
     */
    override fun transcode(resource: Resource<Bitmap>, options: Options): Resource<BitmapDrawable>? {
        // The drawable is created only when the wrapped resource is first read.
        return resource?.let { LazyBitmapDrawableResource.obtain(target as Resources, it) }
    }

    /**
     * Failure path for a map update: logs the reason s under the handler's tag and sets loading
     * false.
     */
    override fun onDataReceived(s: String?) {
        val handler = (target as MapLoadHandler)
        AppLog.logError(handler.tag, "map Update Failed reason $s")
        val model = handler.model
        model.loadingLiveData().value = false
    }

    /**
     * Builds a FactoryGraph from the GraphSource in target and throws IllegalStateException when
     * target is null. The source and config providers are set first because every CombinedProvider
     * receives them along with factory. Every provider except factory is wrapped by
     * DoubleCheck.provider.
     */
    fun buildGraph(): FactoryGraph {
        val owner: GraphSource = target as GraphSource? ?: throw IllegalStateException(GraphSource::class.java.canonicalName + " must be set")
        return FactoryGraph().apply {
            sourceProvider = DoubleCheck.provider(GraphFactory(owner, 0))
            configProvider = DoubleCheck.provider(GraphFactory(owner, 2))
            factory = GraphFactory(owner, 1)
            handlerProvider = DoubleCheck.provider(CombinedProvider(sourceProvider, configProvider, factory, 2))
            routeProvider = DoubleCheck.provider(CombinedProvider(sourceProvider, configProvider, factory, 3))
            mapProvider = DoubleCheck.provider(CombinedProvider(sourceProvider, configProvider, factory, 0))
            stateProvider = DoubleCheck.provider(CombinedProvider(sourceProvider, configProvider, factory, 1))
        }
    }

    /**
     * Takes the TransportFactory from the provider in target and opens a JSON-encoded transport
     * named FIREBASE_APPQUALITY_SESSION. It then sends the event at default priority. The cast to
     * TransportFactoryImpl throws if another implementation is supplied.
     */
    fun subscribeToSessionEvents(event: SessionEvent) {
        val factory = (target as Z1.Provider<*>).get() as TransportFactory
        (factory as TransportFactoryImpl).a(
            "FIREBASE_APPQUALITY_SESSION",
            Encoding("json"),
            B2.k_2(this, 0)
        ).a(
            l0.a_2(event, Priority.DEFAULT, null),
            com.applovin.impl.sdk.ad.h_2(18)
        )
    }

    /**
     * Serializes obj with the four settings read from the F1.d in target. An IOException is
     * swallowed, so the caller gets whatever reached the StringWriter before the failure.
     */
    fun toJsonString(obj: Any?): String {
        val writer = StringWriter()
        try {
            val config = target as F1.d
            val encoder = F1.e_2(writer, config.a, config.b, config.c, config.d)
            encoder.h(obj)
            encoder.j()
            encoder.b.flush()
        } catch (e: IOException) {
        }
        return writer.toString()
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        return when (type_) {
            9 -> {
                val dialog = target as BottomSheetDialog
                val callback = dialog.edgeToEdgeCallback
                // The old callback is removed before a new one is built, so the behaviour's Y list
                // never keeps a callback for stale insets.
                if (callback != null) dialog.behavior.Y.remove(callback)
                if (windowInsets != null) {
                    val newCallback = EdgeToEdgeCallback(dialog.bottomSheet, windowInsets).also { dialog.edgeToEdgeCallback = it }
                    newCallback.setWindow(dialog.window)
                    val added = dialog.edgeToEdgeCallback
                    val callbacks = dialog.behavior.Y
                    // The contains check keeps the same callback from being added twice.
                    if (!callbacks.contains(added)) {
                        callbacks.add(added)
                    }
                }
                // Returned unconsumed, so the insets still reach child views.
                windowInsets
            }
            else -> {
                val navigationView = target as NavigationView
                // c_3 is created once and then reused, and it is overwritten with the four system
                // insets on every call.
                if (navigationView.c_3 == null) navigationView.c_3 = Rect()
                navigationView.c_3.set(
                    windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                    windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom()
                )
                val presenter: NavigationMenuPresenter = navigationView.k
                val topInset = windowInsets.getSystemWindowInsetTop()
                // presenter.b's top padding changes only when the top inset differs from the
                // cached presenter.C. It becomes 0 when presenter.c has children or presenter.A is
                // false, and the inset otherwise. For example, a top inset of 48 with no children
                // and A true gives a top padding of 48.
                if (presenter.C != topInset) {
                    presenter.C = topInset
                    val paddingTopToSet = if (presenter.c.childCount > 0 || !presenter.A) 0 else presenter.C
                    val paddedView = presenter.b
                    paddedView.setPadding(0, paddingTopToSet, 0, paddedView.paddingBottom)
                }
                // The bottom padding follows the bottom inset on every call and keeps the current
                // top padding.
                val paddedView = presenter.b
                paddedView.setPadding(0, paddedView.paddingTop, 0, windowInsets.getSystemWindowInsetBottom())
                ViewCompat.dispatchApplyWindowInsets(presenter.c, windowInsets)
                // Drawing is skipped when there are no system insets or navigationView.b is null.
                navigationView.setWillNotDraw(!windowInsets.hasSystemWindowInsets() || navigationView.b == null)
                ViewCompat.postInvalidateOnAnimation(navigationView)
                // Returns insets with the system window part consumed, so they are not applied
                // again further down.
                windowInsets.consumeSystemWindowInsets()
            }
        }
    }

    /**
     * Reads msptl_response.server_response.fboard_result from a successful body and passes it to
     * handleResult. If any level is missing, neither handleResult nor handleFailure is called. Any
     * exception while reading or parsing, including a null from optJSONObject, goes to
     * handleFailure with the exception message.
     */
    override fun onResponse(call: Call, response: Response) {
        val handler: MapResponseHandler = target as MapResponseHandler
        val body = response.body
        // A failed status and a missing body both go to handleFailure with the response code, and
        // the body is closed unread.
        if (!response.isSuccessful || body == null) {
            AppLog.log("D", "onResponse id = " + call.request().url.toString() + ", not successful: " + response.message)
            body?.close()
            MapResponseHandler.handleFailure(handler, response.code)
        } else {
            try {
                val text = body.string()
                AppLog.log("D", "response is $text")
                val json = JSONObject(text)
                if (json.has("msptl_response")) {
                    val responseObject = json.optJSONObject("msptl_response")
                    if (responseObject.has("server_response")) {
                        val serverResponse = responseObject.optJSONObject("server_response")
                        if (serverResponse.has("fboard_result")) {
                            MapResponseHandler.handleResult(handler, serverResponse.optJSONObject("fboard_result"))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                MapResponseHandler.handleFailure(handler, e.message)
            }
        }
    }

    /**
     * Failures with no response at all report the exception message through the same handleFailure
     * used for bad responses.
     */
    override fun onFailure(call: Call, e: IOException) {
        MapResponseHandler.handleFailure(target as MapResponseHandler, e.message)
    }

    companion object {
        @Volatile
        @JvmField
        var sVolatileInstance: MultiCallbackHandler? = null

        @JvmField
        var sFallbackInstance: MultiCallbackHandler? = null

        @JvmField
        var sInstance: MultiCallbackHandler? = null

        /**
         * Creates the type 15 instance on the first call and returns that same object afterwards.
         */
        @JvmStatic
        fun getInstance(): MultiCallbackHandler {
            if (sInstance == null) {
                sInstance = MultiCallbackHandler(15, false)
            }
            return sInstance!!
        }
    }
}
