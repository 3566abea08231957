/*
 * Robolectric tests of MultiTaskHolder in the roles picked by constructor argument and kind
 * number. The camera zoom steps restyle route lines and markers on the main thread. Other tests
 * cover job cancelling, string and enable callbacks, Play Services task listeners, RxJava relays
 * and mappers, a flow builder and Firebase performance trace conversion. The rest cover a restore
 * check on the "com.google.android.gms.appid" preferences, a per-descriptor cache, client stream
 * start, header formatting and native ad media callbacks. The shared fixture is one polyline and
 * one marker held in a CameraState.
 */
package app.maps

import ads.NativeAdMapper
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.route.map.CameraState
import app.route.map.RouteMarker
import app.route.map.RoutePolyline
import callback.StringHandler
import com.facebook.ads.MediaView
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.perf.metrics.Counter
import com.google.firebase.perf.metrics.Trace
import com.google.firebase.perf.session.PerfSession
import com.google.firebase.perf.util.Timer
import descriptors.SchemaDescriptor
import headers.HeaderListBuilder
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposables
import io.reactivex.observers.TestObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import metadata.RequestMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import pool.IdleConnectionPool
import relays.ArrayFunctionHolder
import relays.ObserverRelay
import transport.ClientStream
import transport.TransportState
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class MultiTaskHolderTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val direct = Executor { it.run() }
    private val line = RoutePolyline()
    private val marker = RouteMarker()
    private val state = CameraState(listOf(line), listOf(marker))

    /** Runs a camera change off the main thread; returns the line width seen before the main looper ran. */
    private fun camera(change: suspend (MultiTaskHolder) -> Unit): Float {
        // The change runs on a background dispatcher. The 20 ms sleep lets it reach its wait for
        // the main thread before the width is read.
        val job = CoroutineScope(Dispatchers.Default).launch { change(MultiTaskHolder(0)) }
        Thread.sleep(20)
        val before = line.width
        // Idles the main looper until the job ends, so the update posted there runs.
        while (!job.isCompleted) ShadowLooper.idleMainLooper()
        return before
    }

    @Test
    fun cameraZoomLevelsUpdateLinesAndMarkersOnMain() {
        // The update waits for the main looper.
        assertEquals(4f, camera { MultiTaskHolder.enterFarCamera(it, state) })
        // Far zoom sets level 1, line width 2 and hides markers. The width read before the looper
        // ran was still the initial 4.
        assertEquals(1, state.zoomLevel)
        assertEquals(2f, line.width)
        assertFalse(marker.visible)
        camera { MultiTaskHolder.enterFarMedCamera(it, state) }
        // FAR_MED shows markers small and unlabelled.
        assertTrue(marker.visible && marker.small && !marker.labelled)
        // Leaving without FAR_MED having run keeps its small icon; after FAR_MED it is undone.
        camera { MultiTaskHolder.leaveFarMedCamera(it, state, false) }
        assertTrue(marker.small)
        camera { MultiTaskHolder.leaveFarMedCamera(it, state, true) }
        // After leaving FAR_MED, the level is 3, the width is back to 4 and markers are full size.
        assertEquals(3, state.zoomLevel)
        assertEquals(4f, line.width)
        assertTrue(marker.visible && !marker.small && !marker.labelled)
        camera { MultiTaskHolder.enterMidCamera(it, state) }
        // Mid zoom sets level 4 and width 6, and turns labels on.
        assertEquals(4, state.zoomLevel)
        assertEquals(6f, line.width)
        assertTrue(marker.labelled)
    }

    @Test
    fun cancelRunningJobStopsAPendingCameraUpdate() {
        // A job launched on Main cannot start until the looper is idled, so cancelling it first
        // leaves zoom level at 0.
        val job = CoroutineScope(Dispatchers.Main).launch { MultiTaskHolder.enterMidCamera(MultiTaskHolder(0), state) }
        MultiTaskHolder(job, 0).cancelRunningJob()
        ShadowLooper.idleMainLooper()
        assertTrue(job.isCancelled)
        assertEquals(0, state.zoomLevel)
        // Cancelling a job that has already completed, or a null job, changes nothing and does not
        // throw.
        val done = Job().apply { complete() }
        MultiTaskHolder(done, 0).cancelRunningJob()
        MultiTaskHolder(null, 0).cancelRunningJob()
        assertFalse(done.isCancelled)
    }

    @Test
    fun kind12KeepsTheMapFragment() {
        val fragment = Fragment()
        // Kind 12 keeps the fragment it was given as its value.
        assertSame(fragment, MultiTaskHolder(fragment, 12).value)
    }

    @Test
    fun onStringAndSetEnabledReachTheirTargets() {
        var got = ""
        MultiTaskHolder(StringHandler { got = it }, 0).onString("tap")
        assertEquals("tap", got)
        val control = View(ctx).apply { id = 7 }
        // ControlPanel is built from a layout and the id 7, and setEnabled reaches the child with
        // that id.
        val holder = MultiTaskHolder(ControlPanel(LinearLayout(ctx).apply { addView(control) }, 7), 0)
        holder.setEnabled(false)
        assertFalse(control.isEnabled)
        holder.setEnabled(true)
        assertTrue(control.isEnabled)
    }

    private suspend fun await(task: Task<Any?>) =
        suspendCancellableCoroutine<Any?> { task.addOnCompleteListener(direct, MultiTaskHolder(it, 0)) }

    @Test
    fun taskListenersResumeAndCountDown() = runBlocking {
        assertEquals(5, await(Tasks.forResult(5)))
        assertEquals("bad", runCatching { await(Tasks.forException(IllegalStateException("bad"))) }.exceptionOrNull()?.message)
        assertTrue(runCatching { await(Tasks.forCanceled()) }.exceptionOrNull() is CancellationException)
        for (task in listOf(Tasks.forResult<Any?>(1), Tasks.forException(Exception()), Tasks.forCanceled())) {
            // Kind 27 makes the value a CountDownLatch of count 1. Registered for success, failure
            // and cancel, whichever outcome happens counts it down to 0.
            val holder = MultiTaskHolder(27)
            task.addOnSuccessListener(direct, holder).addOnFailureListener(direct, holder).addOnCanceledListener(direct, holder)
            assertEquals(0L, (holder.value as CountDownLatch).count)
        }
    }

    private fun relay(observer: TestObserver<Any?>): MultiTaskHolder {
        // The observer needs a disposable before it will accept later signals.
        observer.onSubscribe(Disposables.empty())
        // Kind 21 relays the Maybe's success, error or plain completion to the observer.
        return MultiTaskHolder(ObserverRelay(observer), 21)
    }

    @Test
    fun rxRelaysAndApply() {
        val success = TestObserver<Any?>()
        val holder = relay(success)
        Maybe.just<Any?>(1).subscribe(holder)
        success.assertResult(1)
        assertTrue((holder.value as ObserverRelay).get() != null)
        val error = TestObserver<Any?>()
        val failure = IllegalStateException()
        Maybe.error<Any?>(failure).subscribe(relay(error))
        error.assertError(failure)
        val empty = TestObserver<Any?>()
        Maybe.empty<Any?>().subscribe(relay(empty))
        empty.assertResult()

        val list = mutableListOf<Any?>(3, 1, 2)
        // Kind 20 with a comparator sorts the list in place and returns the same list object.
        assertSame(list, Single.just(list).map(MultiTaskHolder(naturalOrder<Int>(), 20)).blockingGet())
        assertEquals(listOf(1, 2, 3), list)
        val zip = ArrayFunctionHolder(io.reactivex.functions.Function<Array<Any?>, Any?> { it.toList() })
        // Around an ArrayFunctionHolder, the single value is passed as a one-element array, so
        // toList gives [x].
        assertEquals(listOf("x"), Single.just<Any?>("x").map(MultiTaskHolder(zip, 0)).blockingGet())
    }

    @Test
    fun collectRunsTheFlowBlockInItsOwnContext() = runBlocking {
        // The block runs in the collector's context. Emitting from another dispatcher inside
        // withContext breaks Flow's context rule and throws IllegalStateException.
        assertEquals(listOf(1, 2), MultiTaskHolder { emit(1); emit(2) }.toList())
        val moved = runCatching { MultiTaskHolder { withContext(Dispatchers.IO) { emit(1) } }.toList() }
        assertTrue(moved.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun toTraceMetricConvertsTheTraceAndItsSubtraces() {
        // Timers of 1 000 and 1 500 give a start of 1 000 and a duration of 500. The subtrace's 1
        // 100 and 1 200 give a duration of 100.
        val trace = Trace("load").apply {
            m = Timer(1_000)
            n = Timer(1_500)
            g["tiles"] = Counter("tiles").apply { c.set(3) }
            j.add(Trace("parse").apply { m = Timer(1_100); n = Timer(1_200) })
            attributes["net"] = "wifi"
            // The null session is dropped, leaving only s1. The subtrace has no sessions of its
            // own.
            i.addAll(listOf(PerfSession("s1"), null))
        }
        val metric = MultiTaskHolder(trace, 19).toTraceMetric()
        assertEquals("load", metric.name)
        assertEquals(1_000L, metric.startTime)
        assertEquals(500L, metric.duration)
        assertEquals(mapOf("tiles" to 3L), metric.counters)
        assertEquals(mapOf("net" to "wifi"), metric.attributes)
        assertEquals(listOf("s1"), metric.sessions)
        val sub = metric.subtraces.single()
        assertEquals("parse" to 100L, sub.name to sub.duration)
        assertTrue(sub.sessions.isEmpty())
    }

    @Test
    fun restoreCheckWipesRestoredPrefsOnceAndFormatsTopicKeys() {
        val prefs = ctx.getSharedPreferences("com.google.android.gms.appid", 0)
        // commit writes synchronously, so the token is stored before the holder is built.
        prefs.edit().putString("token", "t").commit()
        // The first construction with a context wipes these preferences. The second construction
        // leaves a newly written token alone, so the wipe happens once.
        MultiTaskHolder(ctx)
        assertTrue(prefs.all.isEmpty())
        prefs.edit().putString("token", "t").commit()
        MultiTaskHolder(ctx)
        assertEquals("t", prefs.getString("token", null))
        // formatTopicKey places its two arguments around fixed pieces: "a" and "b" give a|T|b|*.
        assertEquals("a|T|b|*", MultiTaskHolder.formatTopicKey("a", "b"))
    }

    @Test
    fun schemaCacheComputesOncePerDescriptorAndDefaultsByKind() {
        val cache = MultiTaskHolder(0)
        val first = object : SchemaDescriptor {}
        var calls = 0
        // A second call with the same descriptor returns the cached 1 without running the block. A
        // new descriptor runs it again and gets 2.
        assertEquals(1, cache.getOrComputeValue(first) { ++calls })
        assertEquals(1, cache.getOrComputeValue(first) { ++calls })
        assertEquals(2, cache.getOrComputeValue(object : SchemaDescriptor {}) { ++calls })
        // With only a kind, the value is a default chosen by kind: 25 gives an IdleConnectionPool,
        // 29 a LinkedHashSet and 27 a latch of count 1.
        assertTrue(MultiTaskHolder(25).value is IdleConnectionPool)
        assertTrue(MultiTaskHolder(29).value is LinkedHashSet<*>)
        assertEquals(1L, (MultiTaskHolder(27).value as CountDownLatch).count)
    }

    @Test
    fun sendRequestStartsTheStreamWithItsPath() {
        val transport = TransportState()
        val headers = RequestMetadata()
        val get = ClientStream("pkg.Svc/Call", transport)
        // With a body, the stream switches to GET and the bytes go into the path as Base64, so 1,
        // 2, 3 become AQID. A null body keeps POST and the bare path.
        MultiTaskHolder(get, 0).sendRequest(headers, byteArrayOf(1, 2, 3))
        val post = ClientStream("pkg.Svc/Call", transport)
        MultiTaskHolder(post, 0).sendRequest(headers, null)
        assertTrue(get.useGet && !post.useGet)
        assertEquals(listOf("/pkg.Svc/Call?AQID", "/pkg.Svc/Call"), transport.startedPaths)
        assertSame(headers, transport.startedHeaders[0])
    }

    @Test
    fun headerListAndMediaViewCallbacks() {
        val builder = HeaderListBuilder().apply { namesAndValues.addAll(listOf("a", "1", "b", "2", "c")) }
        // Names and values are read in pairs, one line each; the trailing unpaired "c" is left
        // out.
        assertEquals("a: 1\nb: 2\n", MultiTaskHolder(builder).toString())
        var completed = 0
        val view = MediaView(ctx)
        // onPlay and onComplete on this mapper together add one to the count. The mapper with no
        // callback set adds nothing.
        val ad = MultiTaskHolder(NativeAdMapper().apply { adCallback = MediationNativeAdCallback { completed++ } }, 0)
        ad.onPlay(view)
        ad.onComplete(view)
        MultiTaskHolder(NativeAdMapper(), 0).onComplete(view)
        assertEquals(1, completed)
    }
}
