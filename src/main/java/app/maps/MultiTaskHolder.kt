/*
 * Bundles many unrelated callbacks and helpers behind one object: each constructor picks a kind
 * code and stores the object that role works on in value, and each interface method casts value to
 * the type its role expects. Rx observer callbacks forward to the downstream observer held in an
 * ObserverRelay. Play services task listeners either resume a suspended coroutine or count down a
 * latch. Companion functions switch a CameraState between zoom stages and push each polyline and
 * marker update onto the main dispatcher. Calling a method meant for another kind fails with a
 * ClassCastException, so each instance must be paired with its matching methods.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.maps

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.ContextCompat
import ads.NativeAdMapper
import app.route.map.CameraState
import app.route.map.FarMarkerUpdate
import app.route.map.FarMedExitMarkerUpdate
import app.route.map.FarMedMarkerUpdate
import app.route.map.FarPolylineUpdate
import app.route.map.LeaveFarMedMarkerUpdate
import app.route.map.LeaveFarMedPolylineUpdate
import app.route.map.MidMarkerUpdate
import app.route.map.MidPolylineUpdate
import callback.StringCallback
import callback.StringHandler
import com.applovin.impl.Q0_2
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.perf.metrics.Counter
import com.google.firebase.perf.metrics.Trace
import com.google.firebase.perf.session.PerfSession
import descriptors.SchemaDescriptor
import io.reactivex.MaybeObserver
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.internal.disposables.DisposableHelper
import encoding.Base64Encoding
import headers.HeaderListBuilder
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.withContext
import logging.AppLog
import mapping.MapSource
import metadata.RequestMetadata
import perfmetrics.TraceMetricMessage
import pool.IdleConnectionPool
import relays.ArrayFunctionHolder
import relays.ObserverRelay
import schema.CacheKeys
import scheduling.TaskScheduler
import subscriptions.SubscribeCallback
import support.Tracing
import transport.ClientStream
import transport.TransportState
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

// One holder for several unrelated roles; [kind] selects the role and [value] holds the object it works on.
class MultiTaskHolder(
    @JvmField var value: Any?,
    @JvmField val kind: Int,
) : Function<Any?, Any?>,
    MediaViewListener,
    Flow<Any?>,
    OnCompleteListener<Any?>,
    SubscribeCallback,
    MaybeObserver<Any?>,
    StringCallback,
    OnSuccessListener<Any?>,
    OnFailureListener,
    OnCanceledListener {
    constructor(kind: Int, flag: Boolean) : this(null, kind)

    /**
     * Kinds 25, 27 and 29 get a pool, a latch with count 1 and an insertion-ordered set. Every
     * other kind gets a ConcurrentHashMap with initial capacity 1, which is the shape that
     * getCachedValue and getOrComputeValue expect.
     */
    constructor(kind: Int) : this(createDefaultValue(kind), kind)
    /**
     * Copies the source entries into a fresh HashMap before wrapping it read-only, so later
     * changes to the source do not show through kind 7.
     */
    constructor(source: MapSource) : this(Collections.unmodifiableMap(HashMap(source.entries)), 7)
    /**
     * Kind 4 keeps the header data as one flat array; toString reads it as alternating name and
     * value entries.
     */
    constructor(builder: HeaderListBuilder) : this(builder.namesAndValues.toTypedArray(), 4)
    /**
     * Clears the stored preferences once when the app looks restored from a backup. The marker
     * file lives in the no-backup directory, so after a restore it is absent while the restored
     * preferences are present. createNewFile returns true only when this call made the file, so
     * the clearing runs at most once until the marker is removed again.
     */
    constructor(context: Context) : this(context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE), 15) {
        val sharedPreferences = value as SharedPreferences
        val file = File(
            ContextCompat.getNoBackupFilesDir(context), "com.google.android.gms.appid-no-backup"
        )
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    val empty = synchronized(this) {
                        sharedPreferences.all.isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            // commit writes synchronously, so the cleared state is on disk before
                            // the constructor returns.
                            sharedPreferences.edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
                // A failure to create the marker is logged only at DEBUG level. The
                // preferences are then kept as they are.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                }
            }
        }
    }

    /**
     * Kind 13 keeps the suspend block that collect later runs against a SafeCollector.
     */
    constructor(block: suspend FlowCollector<Any?>.() -> Unit) : this(block, 13)
    /**
     * Kind 28 wraps an executor with no core threads and no practical thread limit. The
     * SynchronousQueue holds no tasks, so each submit either reuses an idle thread or starts a new
     * one, and idle threads end after 60 seconds.
     */
    constructor(threadFactory: ThreadFactory) : this(
        ThreadPoolExecutor(
            0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS,
            SynchronousQueue(), threadFactory
        ), 28
    )

    companion object {
        @JvmField
        var instance: MultiTaskHolder? = null

        private fun createDefaultValue(kind: Int): Any {
            return when (kind) {
                25 -> IdleConnectionPool(TaskScheduler.INSTANCE, TimeUnit.MINUTES)
                // With a count of 1, the first call to onSuccess, onFailure or onCanceled releases
                // every waiting thread; later countDown calls have no further effect.
                27 -> CountDownLatch(1)
                29 -> LinkedHashSet<Any>()
                else -> ConcurrentHashMap<Any, Any>(1)
            }
        }

        @JvmStatic
        fun formatTopicKey(first: String, second: String): String {
            // For example, first "a" and second "b" give "a|T|b|*".
            return "$first|T|$second|*"
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        suspend fun enterFarCamera(handler: MultiTaskHolder, state: CameraState) {
            try {
                state.zoomLevel = 1
                AppLog.debug("CameraUpdateHandler", "camera entered FAR")
                for (polyline in state.polylines) runOnMain(FarPolylineUpdate(state, polyline, null))
                for (marker in state.markers) runOnMain(FarMarkerUpdate(state, marker, null))
                AppLog.debug("CameraUpdateHandler", "camera finished computing " + Q0_2.y(state.zoomLevel))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        suspend fun enterFarMedCamera(handler: MultiTaskHolder, state: CameraState) {
            try {
                state.zoomLevel = 2
                AppLog.debug("CameraUpdateHandler", "camera entered FAR_MED")
                for (marker in state.markers) runOnMain(FarMedMarkerUpdate(state, marker, null))
                AppLog.debug("CameraUpdateHandler", "camera finished computing " + Q0_2.y(state.zoomLevel))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        suspend fun leaveFarMedCamera(handler: MultiTaskHolder, state: CameraState, didRunFarMed: Boolean) {
            try {
                state.zoomLevel = 3
                if (didRunFarMed) {
                    AppLog.debug("CameraUpdateHandler", "camera left FAR_MED")
                    for (marker in state.markers) runOnMain(FarMedExitMarkerUpdate(state, marker, null))
                }
                AppLog.debug("CameraUpdateHandler", "camera entered " + Q0_2.y(state.zoomLevel))

                for (polyline in state.polylines) runOnMain(LeaveFarMedPolylineUpdate(state, polyline, null))
                for (marker in state.markers) runOnMain(LeaveFarMedMarkerUpdate(state, marker, null))

                AppLog.debug("CameraUpdateHandler", "camera finished computing " + Q0_2.y(state.zoomLevel))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        suspend fun enterMidCamera(handler: MultiTaskHolder, state: CameraState) {
            try {
                state.zoomLevel = 4
                AppLog.debug("CameraUpdateHandler", "camera entered " + Q0_2.y(4))
                for (polyline in state.polylines) runOnMain(MidPolylineUpdate(state, polyline, null))
                for (marker in state.markers) runOnMain(MidMarkerUpdate(state, marker, null))
                AppLog.debug("CameraUpdateHandler", "camera finished computing " + Q0_2.y(state.zoomLevel))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs one prepared map update task on the main dispatcher.
        private suspend fun runOnMain(task: Any) {
            // The task is cast to a suspend block with a CoroutineScope receiver. withContext
            // suspends the caller until the block ends, so two updates never run at the same time.
            withContext(Dispatchers.Main, task as suspend CoroutineScope.() -> Any?)
        }
    }

    override fun onComplete() {
        ((value as ObserverRelay).downstream as MaybeObserver<Any?>).onComplete()
    }

    /**
     * Bridges a Play services Task to a suspended coroutine. A failure resumes it with the
     * exception, a cancelled task cancels the continuation, and any other outcome resumes it with
     * the result. The exception is checked first, so a failed task never reaches the cancel
     * branch.
     */
    override fun onComplete(task: Task<Any?>) {
        val exception = task.exception
        val continuation = value as CancellableContinuation<Any?>
        if (exception == null) {
            if (task.isCanceled) {
                continuation.cancel(null)
            } else {
                continuation.resumeWith(Result.success(task.result))
            }
        } else {
            continuation.resumeWith(Result.failure(exception))
        }
    }

    /**
     * Reports the end of the video through the ad callback; nothing happens while the mapper has
     * no callback.
     */
    override fun onComplete(view: MediaView) {
        val mediationNativeAdCallback: MediationNativeAdCallback? =
            (value as NativeAdMapper).adCallback
        mediationNativeAdCallback?.onVideoComplete()
    }

    override fun onSubscribe(handle: Disposable) {
        // setOnce stores the handle only if the relay holds none yet; otherwise the new handle is
        // disposed.
        DisposableHelper.setOnce(value as ObserverRelay, handle)
    }

    /**
     * Kind 20 sorts the incoming list in place with the stored comparator and returns that same
     * list. Every other kind wraps the single argument in a one-element array and passes it to the
     * function held by the ArrayFunctionHolder.
     */
    override fun apply(obj: Any?): Any? {
        return if (20 == this.kind) {
            val list = obj as MutableList<Any?>
            Collections.sort(list, this.value as Comparator<Any?>)
            list
        } else {
            ((this.value as ArrayFunctionHolder).function as Function<Array<Any?>, Any?>).apply(arrayOf(obj))
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // SafeCollector checks that emissions stay in the collecting coroutine's context. Calling
        // releaseIntercepted in finally frees its state even when the block throws or is
        // cancelled.
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            (value as suspend FlowCollector<Any?>.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * Builds the metric message recursively. The trace fields and each counter are copied into the
     * builder, and each subtrace becomes a nested message through a kind-19 holder. For example, a
     * trace with two subtraces yields two nested messages, each filled the same way down its own
     * tree. Attributes and sessions are added last.
     */
    fun toTraceMetric(): TraceMetricMessage {
        val builder = TraceMetricMessage.newBuilder()
        val trace = value as Trace
        builder.setName(trace.f)
        builder.setStartTime(trace.m.b)
        builder.setDuration(trace.m.d(trace.n))
        for (counter in trace.g.values as Collection<Counter>) {
            val counterName = counter.b
            builder.putCounter(counter.c.get(), counterName)
        }
        val subtraces = trace.j
        if (!subtraces.isEmpty()) {
            for (subtrace in subtraces as ArrayList<Trace>) {
                builder.addSubtrace(MultiTaskHolder(subtrace, 19).toTraceMetric())
            }
        }
        builder.putAllAttributes(trace.attributes)
        // The session list is copied while holding its own lock, so a concurrent add cannot
        // disturb the loop; null entries are dropped.
        val sessions: List<PerfSession> = synchronized(trace.i) {
            val nonNullSessions = ArrayList<PerfSession>()
            for (perfSession in trace.i as List<PerfSession?>) {
                if (perfSession != null) {
                    nonNullSessions.add(perfSession)
                }
            }
            Collections.unmodifiableList(nonNullSessions)
        }
        val sessionMessages = PerfSession.d(sessions)
        // When the conversion gives null, no sessions are added.
        if (sessionMessages != null) {
            builder.addAllSessions(Arrays.asList(*sessionMessages))
        }
        return builder.build() as TraceMetricMessage
    }

    /**
     * Cancels the stored job only while it is still running. A null or completed job is left
     * alone, so a repeated call does nothing more.
     */
    fun cancelRunningJob() {
        val runningJob = value as Job?
        if (runningJob != null && !runningJob.isCompleted) {
            AppLog.debug("CameraUpdateHandler", "camera update cancel")
            (value as Job).cancel(null)
        }
    }

    override fun onString(text: String) {
        (value as StringHandler).handle(text)
    }

    /**
     * The cache has two levels: the descriptor maps to an inner map, and the value sits under
     * CacheKeys.NAMES_KEY in that inner map. Returns null when either level is missing.
     */
    fun getCachedValue(descriptor: SchemaDescriptor): Any? {
        val key = CacheKeys.NAMES_KEY
        val map = (value as ConcurrentHashMap<Any?, Any?>)[descriptor] as Map<Any?, Any?>?
        return map?.get(key)
    }

    /**
     * On a cache hit, returns the hit without calling computation. On a miss, runs computation,
     * creates the inner map with capacity 1 if the descriptor has none, then stores and returns
     * the result.
     */
    fun getOrComputeValue(descriptor: SchemaDescriptor, computation: () -> Any): Any? {
        val key = CacheKeys.NAMES_KEY
        val cachedValue = getCachedValue(descriptor)
        if (cachedValue != null) {
            return cachedValue
        }

        val result = computation.invoke()
        val container = value as ConcurrentHashMap<Any?, Any?>
        var innerMap = container[descriptor]
        if (innerMap == null) {
            innerMap = ConcurrentHashMap<Any?, Any?>(1)
            container[descriptor] = innerMap
        }

        (innerMap as MutableMap<Any?, Any?>)[key] = result
        return result
    }

    fun setEnabled(enabled: Boolean) {
        val panel = value as ControlPanel
        panel.controls.setItemEnabled(panel.controlId, enabled)
    }

    /**
     * Builds the path from the method's full name, so a full name of svc/Call gives /svc/Call.
     * With a payload, it switches the stream to GET and appends the Base64 form of the payload as
     * a query, giving /svc/Call? followed by the encoding. The stream starts while holding the
     * transport state's lock.
     */
    fun sendRequest(requestMetadata: RequestMetadata, payload: ByteArray?) {
        Tracing.startTask()
        try {
            var path = "/" + ((value as ClientStream).method.fullName as String)
            if (payload != null) {
                (value as ClientStream).useGet = true
                path = path + "?" + Base64Encoding.BASE64.encode(payload)
            }
            synchronized((value as ClientStream).transportState.lock) {
                TransportState.startStream((value as ClientStream).transportState, requestMetadata, path)
            }
        } catch (error: Throwable) {
            // If reading Tracing.impl throws here, that throwable is added as suppressed to the
            // original error, and the original error is rethrown either way.
            try {
                Tracing.impl!!
            } catch (suppressed: Throwable) {
                error.addSuppressed(suppressed)
            }
            throw error
        }
        Tracing.impl!!
    }

    /**
     * Cancellation and failure count the latch down just as success does for kinds other than 21.
     * A waiter wakes however the task ends, but it must check the task itself for the outcome.
     */
    override fun onCanceled() {
        (this.value as CountDownLatch).countDown()
    }

    /**
     * MediaView events other than completion are ignored.
     */
    override fun onEnterFullscreen(view: MediaView) {}

    override fun onError(error: Throwable) {
        ((value as ObserverRelay).downstream as MaybeObserver<Any?>).onError(error)
    }

    override fun onExitFullscreen(view: MediaView) {}

    override fun onFailure(exception: Exception) {
        (value as CountDownLatch).countDown()
    }

    override fun onFullscreenBackground(view: MediaView) {}
    override fun onFullscreenForeground(view: MediaView) {}

    override fun onPause(view: MediaView) {}

    override fun onPlay(view: MediaView) {}

    /**
     * Kind 21 forwards the result to the Rx downstream; every other kind treats value as a latch.
     */
    override fun onSuccess(result: Any?) {
        if (21 == this.kind) {
            ((value as ObserverRelay).downstream as MaybeObserver<Any?>).onSuccess(result)
        } else {
            (this.value as CountDownLatch).countDown()
        }
    }

    override fun onVolumeChange(view: MediaView, volume: Float) {}

    override fun toString(): String {
        return if (4 == this.kind) {
            val sb = StringBuilder()
            with(value as Array<String>) {
                var i = 0
                while (i < size / 2) {
                    sb.append(getOrNull(i * 2))
                    sb.append(": ")
                    sb.append(getOrNull(i * 2 + 1))
                    sb.append("\n")
                    i++
                }
            }
            sb.toString()
        } else {
            super.toString()
        }
    }
}
