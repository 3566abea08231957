/*
 * Robolectric tests of TooltipHandler, whose constructors give it a different role for each set of
 * arguments, each role checked through the library type it is used with. The tests cover building
 * a billing product and sending billing telemetry, reading transport backends from service
 * metadata, building rollout assignments, quoting JSON strings and caching serializers, wrapping
 * Kotlin flows, acting as RxJava observers, and forwarding task, origin name and Glide data
 * callbacks. TestBackend is an empty BackendFactory that the metadata names so the registry can
 * create it from its class name.
 */
package app.tooltip

import android.content.pm.ServiceInfo
import android.os.Bundle
import billing.BillingEventTransport
import callbacks.CallbackSet
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.datatransport.runtime.backends.BackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.internal.play_billing.zzjz
import com.google.android.gms.internal.play_billing.zzku
import com.google.android.gms.internal.play_billing.zzlq
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException
import config.ConfigCache
import config.ConfigContainer
import fetching.Fetcher
import fetching.LoadRequest
import flowhandlers.FlowErrorHandler
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.observers.TestObserver
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import loading.SourceLoader
import okio.Options
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import originhandlers.OriginHandler
import origins.OriginRegistry
import rollouts.RolloutAssignment
import serializers.Serializer
import tasks.PendingTaskRegistry
import transport.TransportRuntimeHolder
import java.io.IOException

class TestBackend : BackendFactory

@RunWith(RobolectricTestRunner::class)
class TooltipHandlerLibraryRolesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun billingProductAndTelemetry() {
        // Building a product rejects the first_party type and a null product id; inapp with an id
        // succeeds.
        assertThrows(IllegalArgumentException::class.java) { TooltipHandler(0, "sku", "first_party").buildProduct() }
        assertThrows(IllegalArgumentException::class.java) { TooltipHandler(0, null, "inapp").buildProduct() }
        assertEquals("sku", TooltipHandler(0, "sku", "inapp").buildProduct().productId)
        // This constructor sets up billing telemetry, and the package given in zzku appears as
        // client in every message sent.
        val h = TooltipHandler(app, zzku("pkg"))
        h.logBillingEvent(zzjz("failed"))
        h.logBillingMessage(null)
        h.logBillingStatus(zzlq("ready"))
        val transport = h.secondary as BillingEventTransport
        // Each logged event or status becomes one message of four fields, and the null message
        // sends nothing, so three calls give two messages.
        assertEquals(listOf("client=pkg failure=failed success=null status=null", "client=pkg failure=null success=null status=ready"),
            (transport.transport as TransportRuntimeHolder.Transport).sent.map { String(it) })
        // Without a transport the next send fails.
        transport.transport = null
        h.logBillingEvent(zzjz("lost")) // a logging failure never reaches the caller
    }

    @Test
    fun backendRegistryReadsTheDiscoveryMetadata() {
        // The service entry imitates the discovery service's manifest metadata: each key is
        // backend: plus a class name, and its value lists the backend names that class serves,
        // comma separated.
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = TransportBackendDiscovery::class.java.name
            applicationInfo = app.applicationInfo
            metaData = Bundle().apply {
                putString("backend:" + TestBackend::class.java.name, "cct, x")
                // Entries naming a missing class or holding a non-string value give no backend.
                putString("backend:no.Such", "gone")
                putInt("backend:app.Number", 1)
            }
        })
        val h = TooltipHandler(app)
        // Both names in "cct, x" resolve, so the space after the comma is trimmed.
        assertTrue(h.createBackendFactory("x") is TestBackend && h.createBackendFactory("cct") is TestBackend)
        assertNull(h.createBackendFactory("gone"))
        assertNull(h.createBackendFactory("other"))
    }

    @Test
    fun rolloutsTakeActiveThenDefaultValues() {
        val meta = JSONArray("""[{"rolloutId":"r1","variantId":"v1","affectedParameterKeys":["a","b"]},
            {"rolloutId":"r2","variantId":"v2","affectedParameterKeys":["c"]},{"rolloutId":"r3","variantId":"v3","affectedParameterKeys":[]}]""")
        val active = ConfigContainer(JSONObject("""{"a":"1","c":"9"}"""), meta, 7)
        val h = TooltipHandler(0, ConfigCache(ConfigContainer(JSONObject("""{"a":"1"}"""), meta, 7)), ConfigCache(ConfigContainer(JSONObject("""{"c":"2"}"""), JSONArray(), 0)))
        // Values come from the caches, not from the container passed in: a is 1 from the first
        // cache and c is 2 from the second rather than 9; b, in neither cache, gives no
        // assignment, r3 with no keys gets an empty key and value, and 7 is the container's
        // version.
        assertEquals(setOf(RolloutAssignment("r1", "v1", "a", "1", 7), RolloutAssignment("r2", "v2", "c", "2", 7), RolloutAssignment("r3", "v3", "", "", 7)),
            h.buildRolloutsState(active).assignments)
        // A rollout entry with only an id makes the build throw
        // FirebaseRemoteConfigClientException.
        assertThrows(FirebaseRemoteConfigClientException::class.java) { h.buildRolloutsState(ConfigContainer(JSONObject(), JSONArray("""[{"rolloutId":"r"}]"""), 1)) }
    }

    @Test
    fun quotesJsonStringsAndCachesSerializers() {
        // The expected encodings escape the quote, the newline and U+2028, and each ends in a
        // closing quote with no opening one; the results are wrapped as okio Options.
        val q = TooltipHandler.quoteJsonStrings("a\"b", "n\n\u2028")
        assertEquals(listOf("a\\\"b\"", "n\\n\\u2028\""), (q.secondary as Options).map { it.utf8() })
        var made = 0
        val s = object : Serializer {}
        // A one-argument factory is called once per class, and the second lookup returns the
        // cached serializer.
        val single = TooltipHandler({ _: Any? -> made++; s })
        assertSame(s, single.getSerializer(String::class))
        assertSame(s, single.getSerializer(String::class))
        val failure = IllegalStateException("no serializer")
        val byArgs = TooltipHandler({ _: Any?, args: Any? -> made++; if ((args as List<*>).isEmpty()) throw failure else s })
        assertSame(s, byArgs.getParametrized(List::class, arrayListOf(String::class)))
        byArgs.getParametrized(List::class, arrayListOf<Any>())
        // The failure is cached too, and the lookup returns a Result holding the thrown exception
        // instead of throwing.
        assertSame(failure, (byArgs.getParametrized(List::class, arrayListOf<Any>()) as Result<*>).exceptionOrNull())
        // Three factory calls: one for String, one for List of String, and one for the first empty
        // argument list; the second empty list reuses the stored failure.
        assertEquals(3, made)
    }

    @Test
    fun collectCatchesUpstreamErrorsOrDropsRepeats() = runBlocking {
        val seen = ArrayList<Any?>()
        val boom = IOException("boom")
        val emitError = object : FlowErrorHandler {
            override suspend fun invoke(collector: FlowCollector<Any?>, error: Throwable) = collector.emit(error)
        }
        // Kind 1 hands the upstream failure to the error handler, which here emits it after the 1
        // already sent.
        TooltipHandler(1, flow<Any?> { emit(1); throw boom }, emitError).collect { seen.add(it) }
        // Kind 2 drops a value equal, by the given comparer, to the one before it, so 1, 1, 2, 2,
        // 1 becomes 1, 2, 1.
        TooltipHandler(2, flowOf<Any?>(1, 1, 2, 2, 1), { a: Any?, b: Any? -> a == b }).collect { seen.add(it) }
        assertEquals(listOf(1, boom, 1, 2, 1), seen)
        val own = IllegalStateException("collector")
        // An exception thrown by the collector itself skips the error handler and reaches the
        // caller unchanged.
        assertSame(own, runCatching { TooltipHandler(1, flowOf<Any?>(1), emitError).collect { throw own } }.exceptionOrNull())
    }

    @Test
    fun rxObserverRolesByKind() {
        val e = IOException("e")
        // Kind 10 completes instead of failing when the predicate accepts the error, and passes
        // the error on when it does not.
        TestObserver<Any?>().also { Completable.error(e).subscribe(TooltipHandler(10, it, Predicate<Throwable> { it is IOException })) }.assertComplete()
        TestObserver<Any?>().also { Completable.error(e).subscribe(TooltipHandler(10, it, Predicate<Throwable> { false })) }.assertError(e)
        // When the error consumer of kind 21 throws, the observer gets both errors in a
        // CompositeException.
        TestObserver<Any?>().also { Single.error<Any?>(e).subscribe(TooltipHandler(21, it, CallbackSet(Consumer<Throwable> { throw IllegalStateException() }))) }
            .assertError(CompositeException::class.java)
        val seen = ArrayList<Any?>()
        // Kind 0 gives a success value to the consumer and then downstream; if the consumer
        // throws, downstream gets that error and no value.
        TestObserver<Any?>().also { Single.just(5).subscribe(TooltipHandler(0, it, CallbackSet(Consumer<Any?> { v -> seen.add(v) }))) }.assertValue(5)
        TestObserver<Any?>().also { Single.just(6).subscribe(TooltipHandler(0, it, CallbackSet(Consumer<Any?> { throw e }))) }.assertNoValues().assertError(e)
        assertEquals(listOf(5), seen)
    }

    @Test
    fun taskSourcesOriginNamesAndGlideDataCallbacks() {
        val registry = PendingTaskRegistry()
        val source = TaskCompletionSource<Any?>()
        registry.pendingSources.add(source)
        // Completing the task removes its source from the registry's pending list.
        TooltipHandler(0, registry, source).onComplete(source.task)
        assertTrue(registry.pendingSources.isEmpty())

        val names = ArrayList<Any>()
        val origins = OriginRegistry(mapOf("fiam" to OriginHandler { names.add(it) }, "app" to OriginHandler { names.add(it) }))
        TooltipHandler(0, "fiam", origins).onNamesChanged(hashSetOf("e1"))
        TooltipHandler(0, "fiam", origins).onNamesChanged(HashSet<String>())
        TooltipHandler(0, "app", origins).onNamesChanged(hashSetOf("e2"))
        // Only the fiam handler is called, and only for a non-empty set; the empty set and the app
        // origin add nothing.
        assertEquals(listOf(hashSetOf("e1")), names)

        val events = ArrayList<String>()
        // The loader gets an automatic disk cache strategy, a callback that records each call as
        // text, and orig as its original key.
        val loader = SourceLoader(SourceLoader.Helper(SourceLoader.CacheStrategy(DiskCacheStrategy.AUTOMATIC)), object : SourceLoader.Callback {
            override fun onFetchFailed(key: Any?, error: Exception?, fetcher: Fetcher, source: DataSource) { events.add("failed $key ${error?.message} $source") }
            override fun onFetchReady(key: Any?, data: Any?, fetcher: Fetcher, source: DataSource, originalKey: Any?) { events.add("ready $key $data $source $originalKey") }
            override fun reschedule(reason: Int) { events.add("reschedule $reason") }
        }, "orig")
        // The fetchers report REMOTE and LOCAL data sources, so the two requests can be told apart
        // in the recorded events.
        val remote = LoadRequest("k", Fetcher { DataSource.REMOTE })
        val local = LoadRequest("k2", Fetcher { DataSource.LOCAL })
        TooltipHandler(0, remote, loader).g("stale") // not the active load: ignored
        loader.activeLoad = remote
        TooltipHandler(0, remote, loader).g("bytes")
        assertEquals("bytes", loader.cachedData)
        loader.activeLoad = local
        TooltipHandler(0, local, loader).g("file")
        TooltipHandler(0, local, loader).d(IOException("gone"))
        // The REMOTE request yields only a reschedule, while the LOCAL one reaches the ready and
        // failed callbacks, and the failure reports orig rather than k2 as its key.
        assertEquals(listOf("reschedule 2", "ready k2 file LOCAL orig", "failed orig gone LOCAL"), events)
    }
}
