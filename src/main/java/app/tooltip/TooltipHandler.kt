/*
 * Packs many unrelated callback and helper roles into one class. The constructor fixes an integer
 * kind, and the untyped primary and secondary slots hold that role's collaborators, so each method
 * casts them to the types its role expects. The roles are: deciding and showing map onboarding
 * tooltips from counters in SharedPreferences; resolving transport backends from service metadata;
 * building Remote Config rollout states; sending billing log records; caching serializers;
 * forwarding RxJava and Flow signals; reporting data-load results; and saving a downloaded PDF
 * map. For the tooltip role, initPreferences must run before any counter is read, because those
 * reads cast secondary to SharedPreferences without a null check.
 */
package app.tooltip

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.net.Uri
import android.os.BaseBundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import billing.BillingEventTransport
import billing.BillingListener
import billing.ProductSpec
import bubble.ArrowPositionRule
import bubble.BubbleAlign
import bubble.BubbleAnimation
import bubble.BubbleOptions
import bubble.BubbleSide
import bubble.ChainedShow
import bubble.DismissAdapter
import bubble.DismissListener
import bubble.Placement
import callbacks.CallbackSet
import com.applovin.impl.Q0_2
import com.google.android.datatransport.runtime.backends.BackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.internal.play_billing.zzjz
import com.google.android.gms.internal.play_billing.zzkd
import com.google.android.gms.internal.play_billing.zzku
import com.google.android.gms.internal.play_billing.zzlk
import com.google.android.gms.internal.play_billing.zzlq
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException
import com.mapway.analytics.AnalyticsManager
import com.skydoves.balloon.Balloon
import config.ConfigCache
import config.ConfigContainer
import destinations.Destinations
import diagnostics.Diagnostics
import encoding.PayloadEncoding
import fetching.LoadRequest
import flow.ComparingCollector
import flow.FlowCatching
import flowhandlers.FlowErrorHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import io.reactivex.exceptions.CompositeException
import io.reactivex.CompletableObserver
import io.reactivex.MaybeObserver
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.internal.disposables.DisposableHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import okio.Buffer
import okio.ByteString
import java.util.concurrent.atomic.AtomicReference
import app.viewmodel.ClusterSlot
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import journey.InfoPanel
import journey.JourneyState
import json.JsonEscapes
import listeners.SearchTooltipListener
import loading.SourceLoader
import logging.AppLog
import app.remotemap.RemoteMapCache
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import originhandlers.OriginHandler
import origins.OriginListener
import origins.OriginRegistry
import outcomes.Outcomes
import push.PushRegistration
import push.TokenListener
import results.ResultBox
import rollouts.RolloutAssignment
import rollouts.RolloutAssignmentBuilder
import rollouts.RolloutStates
import serialization.CacheEntry
import serialization.ClassCacheValue
import serialization.ParametrizedCacheEntry
import serialization.ParametrizedClassCacheValue
import serialization.ParametrizedSerializerCache
import serialization.SerializerCache
import serializers.Serializer
import sources.SourceContext
import support.MapRevertListener
import support.ShowTask
import tasks.PendingTaskRegistry
import tooltipkeys.TooltipKeys
import transforms.PayloadTransformer
import transport.TransportRuntimeHolder

class TooltipHandler : Flow<Any?>, OnCompleteListener<Any?>, SingleObserver<Any?>, Callback, CompletableObserver, SerializerCache, ParametrizedSerializerCache, BillingListener, MaybeObserver<Any?>, MapRevertListener, OriginListener, TokenListener, com.bumptech.glide.load.data.d
{
    // Selects which of the roles below this instance plays.
    @JvmField
    val kind: Int
    // First collaborator slot. Its type depends on the constructor or role: a Context for kind 7,
    // a function for kinds 11 and 12, a SourceContext for kind 27, an AtomicLong for kind 0, or a
    // product id, language code, observer or request set by the three-value constructors.
    @JvmField
    var primary: Any? = null
    // Second collaborator slot. The tooltip methods read the SharedPreferences that
    // initPreferences stores here, and createBackendFactory caches its name-to-class map here.
    // Other roles keep an observer, a cache, a transport or a loader in it.
    @JvmField
    var secondary: Any? = null

    // Leaves both slots null. Any role that needs them must fill them later, as initPreferences
    // does for secondary. The companion's lazy instances of kind 4 and kind 18 are built this way.
    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    // Takes the two values in reverse order; the flag only tells this overload apart.
    constructor(kind: Int, secondary: Any?, primary: Any?, reversed: Boolean) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    // Sets up the kind 16 billing logger. Each logBilling method adds the product context kept in
    // primary to its record and sends the record through the transport kept in secondary.
    constructor(context: Context, productContext: zzku) {
        this.kind = 16
        val eventTransport = BillingEventTransport()
        try {
            // The runtime is initialized with the context before getInstance is called, because
            // the factory for the named transport comes from that instance.
            TransportRuntimeHolder.initialize(context)
            eventTransport.transport = TransportRuntimeHolder.getInstance().newFactory(Destinations.DEFAULT).getTransport("PLAY_BILLING_LIBRARY", PayloadEncoding("proto"), PayloadTransformer(21))
        } catch (exception: Throwable) {
            // Any Throwable thrown during setup only sets the disabled flag and is not rethrown.
            // Construction always succeeds and still stores the transport object in secondary.
            eventTransport.disabled = true
        }
        this.secondary = eventTransport
        this.primary = productContext
    }

    // Sets up the kind 11 serializer cache. primary holds the per-class factory function and
    // secondary the per-class cache that getSerializer reads.
    constructor(function: (Any?) -> Any?) {
        this.kind = 11
        this.primary = function
        this.secondary = ClassCacheValue(this)
    }

    // Sets up kind 27, which keeps a HashMap wrapped by Collections.synchronizedMap, so each
    // single get or put on it is synchronized.
    constructor(source: SourceContext) {
        this.kind = 27
        this.secondary = Collections.synchronizedMap(HashMap<Any?, Any?>())
        this.primary = source
    }

    // Sets up kind 12, the parametrized serializer cache. getParametrized calls the two-argument
    // function in primary on a cache miss and stores the result in the
    // ParametrizedClassCacheValue.
    constructor(function: (Any?, Any?) -> Any?) {
        this.kind = 12
        this.primary = function
        this.secondary = ParametrizedClassCacheValue()
    }

    // Sets up kind 7, the backend registry. secondary starts as null, which tells
    // createBackendFactory that the service metadata has not been read yet.
    constructor(context: Context) {
        this.kind = 7
        this.secondary = null
        this.primary = context
    }

    // Kind 0 holds two independent AtomicLong counters, each starting at 0.
    constructor() {
        this.kind = 0
        this.primary = AtomicLong()
        this.secondary = AtomicLong()
    }

    // Validates the product fields before ProductSpec reads them: primary is the product id and
    // secondary the product type. The "first_party" check comes first, so a "first_party" type
    // always throws there, even when an id is present. A missing id is then reported before a
    // missing type.
    fun buildProduct(): ProductSpec {
        if ("first_party" == this.secondary as String?) {
            throw IllegalArgumentException("Serialized doc id must be provided for first party products.")
        }
        if (this.primary as String? == null) {
            throw IllegalArgumentException("Product id must be provided.")
        }
        if (this.secondary as String? == null) {
            throw IllegalArgumentException("Product type must be provided.")
        }
        return ProductSpec(this)
    }

    // Returns false for good once the two_stations_selected flag is set. If the destination
    // tooltip (id 3) has been shown exactly once, a second showing is allowed only when the map
    // view count is exactly 5. Otherwise it is allowed only while the count is 0. For example, a
    // count of 2 makes hasUserSeenTooltip true, so the result is false.
    fun canShowDestinationTooltip(): Boolean {
        return if (hasUserTappedTwoStations()) {
            false
        } else if (getTooltipCount(3) == 1) {
            getUserMapViewCount() == 5
        } else {
            !hasUserSeenTooltip(3)
        }
    }

    // Returns false after any recorded map tap and after two showings of tooltip 1. The first
    // showing (count 0) needs no other condition. The second needs at least 5 map views. For
    // example, a count of 1 with 4 views gives false, and with 7 views gives true.
    fun canShowMapTapTooltip(): Boolean {
        AppLog.debug("k", "getUserMapTapCount = " + (this.secondary as SharedPreferences).getInt("map_tapped_count", 0))
        return if ((this.secondary as SharedPreferences).getInt("map_tapped_count", 0) > 0) {
            false
        } else if (getTooltipCount(1) >= 2) {
            false
        } else if (getTooltipCount(1) == 0) {
            true
        } else {
            getTooltipCount(1) < 2 && getUserMapViewCount() >= 5
        }
    }

    // Follows the same rule as canShowDestinationTooltip, but for tooltip id 4: once only, or a
    // second time when the map view count is exactly 5, and never after two stations have been
    // tapped.
    fun canShowOriginTooltip(): Boolean {
        return if (hasUserTappedTwoStations()) {
            false
        } else if (getTooltipCount(4) == 1) {
            getUserMapViewCount() == 5
        } else {
            !hasUserSeenTooltip(4)
        }
    }

    // Checks the tooltips in priority order (map tap, then destination, then origin) and shows at
    // most one per call. The map-tap branch excludes the others through the else. A shown
    // destination tooltip returns before the origin check.
    fun checkToShowMapBasedTooltip(owner: LifecycleOwner, view: View, searchView: View, panel: InfoPanel, journey: JourneyState) {
        AppLog.debug("k", "checkToShowMapBasedTooltip")
        // This must come first: every can-show check below casts secondary to SharedPreferences,
        // and only this call installs it.
        initPreferences(view.context)
        AppLog.debug("k", "checkToShowMapBasedTooltip canShowMapTapTooltip [" + canShowMapTapTooltip() + "]")
        // The map-tap tooltip is skipped whenever Q0_2.t is true for the panel with either
        // "station" or "route".
        if (canShowMapTapTooltip() && !Q0_2.t(panel, "station") && !Q0_2.t(panel, "route"))
        {
            AppLog.debug("k", "checkToShowMapBasedTooltip show map tap")
            showMapTooltip(owner, 1, view, searchView, 2131952236)
        }
        else
        {
            AppLog.debug("k", "checkToShowMapBasedTooltip canShowDestinationTooltip [" + canShowDestinationTooltip() + "]")
            if (canShowDestinationTooltip() && Q0_2.t(panel, "station")) {
                AppLog.debug("k", "checkToShowMapBasedTooltip station info active")
                // A destination tooltip also needs the journey's selection mode to be
                // ClusterSlot.TO. The origin branch below needs ClusterSlot.FROM.
                if (journey.selectionMode().getValue() == ClusterSlot.TO) {
                    AppLog.debug("k", "checkToShowMapBasedTooltip show destination")
                    showMapTooltip(owner, 3, view, searchView, 2131952235)
                    // Returning here keeps the origin check below from adding a second tooltip in
                    // the same call.
                    return
                }
            }
            AppLog.debug("k", "checkToShowMapBasedTooltip canShowOriginTooltip [" + canShowOriginTooltip() + "]")
            if (canShowOriginTooltip() && Q0_2.t(panel, "station")) {
                AppLog.debug("k", "checkToShowMapBasedTooltip station info active")
                if (journey.selectionMode().getValue() == ClusterSlot.FROM) {
                    AppLog.debug("k", "checkToShowMapBasedTooltip show origin")
                    showMapTooltip(owner, 4, view, searchView, 2131952237)
                }
            }
        }
    }

    // Reads the discovery service's metadata once, then caches a backend-name-to-class-name map in
    // secondary. Later calls go straight to the lookup. The matching class is then built by
    // reflection through its no-argument constructor. An unknown name, or any reflection failure,
    // yields null. Failures are logged under the BackendRegistry tag.
    fun createBackendFactory(name: String?): BackendFactory? {
        if (this.secondary as Map<*, *>? == null) {
            val context = this.primary as Context
            var bundle: BaseBundle? = null
            try {
                val packageManager = context.getPackageManager()
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                }
                else {
                    // The flag 128 is PackageManager.GET_META_DATA. Without it,
                    // serviceInfo.metaData would not be filled in.
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(ComponentName(context, TransportBackendDiscovery::class.java), 128)
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    }
                    else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                    }
                }
            }
            catch (exception: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
            }
            val map: Map<*, *>
            map = if (bundle == null)
            {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                // The empty map is cached like a real result, so a failed metadata read is not
                // retried on later calls.
                Collections.emptyMap<Any, Any>()
            }
            else
            {
                val backends = HashMap<String, String>()
                for (key in bundle.keySet()) {
                    val value: Any? = bundle.get(key)
                    // Only String values under keys that start with "backend:" count. For example,
                    // key "backend:com.x.Factory" with value "cct, foo" maps both "cct" and "foo"
                    // to "com.x.Factory". substring(8) removes the eight-character prefix.
                    if ((value is String) && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val backendName: String = part.trim()
                            // Trimmed empty parts are skipped, so a trailing comma or extra spaces
                            // add no entry. If the same name appears under two keys, the key
                            // iterated later overwrites the earlier one.
                            if (!backendName.isEmpty()) {
                                backends.put(backendName, key.substring(8))
                            }
                        }
                    }
                }
                backends
            }
            this.secondary = map
        }
        // A name missing from the map, including a null name, returns null here without any
        // reflection.
        val className = (this.secondary as Map<*, *>).get(name) as String? ?: return null
        try
        {
            // asSubclass throws ClassCastException if the class does not extend BackendFactory,
            // and none of the catches below handle that exception.
            return Class.forName(className).asSubclass(BackendFactory::class.java).getDeclaredConstructor().newInstance()
        }
        catch (classNotFoundException: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", classNotFoundException)
        }
        catch (illegalAccessException: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", illegalAccessException)
        }
        catch (instantiationException: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", instantiationException)
        }
        catch (noSuchMethodException: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate ".plus(className), noSuchMethodException)
        }
        catch (invocationTargetException: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate ".plus(className), invocationTargetException)
        }
        return null
    }

    // Turns each rollout entry into one assignment: its id, variant, first affected key, that
    // key's value and the template version. The value comes from the active config cache in
    // primary, then from the defaults cache in secondary, then falls back to "". Any
    // JSONException, including a missing rolloutId or variantId, is rethrown as
    // FirebaseRemoteConfigClientException.
    @Throws(FirebaseRemoteConfigClientException::class)
    fun buildRolloutsState(container: ConfigContainer): RolloutStates {
        val rolloutsMetadata = container.rolloutsMetadata
        val templateVersion = container.templateVersion
        val assignments = HashSet<RolloutAssignment>()
        var index = 0
        while (index < rolloutsMetadata.length()) {
            try
            {
                val rollout: JSONObject = rolloutsMetadata.getJSONObject(index)
                val rolloutId = rollout.getString("rolloutId")
                val affectedKeys: JSONArray = rollout.getJSONArray("affectedParameterKeys")
                if (affectedKeys.length() > 1) {
                    Log.w("FirebaseRemoteConfig", String.format("Rollout has multiple affected parameter keys.Only the first key will be included in RolloutsState. rolloutId: %s, affectedParameterKeys: %s", rolloutId, affectedKeys))
                }
                // An empty affectedParameterKeys array gives "" as the key instead of throwing.
                val parameterKey = affectedKeys.optString(0, "")
                val active = (this.primary as ConfigCache).peek()
                var fallbackValue: String? = null
                // A key missing from the active configs throws JSONException, which becomes null
                // here. That null sends the lookup on to the defaults cache.
                val activeValue = if (active != null) try {
                    active.configs.getString(parameterKey)
                } catch (unused: JSONException) {
                    null
                } else null
                val parameterValue = if (activeValue == null) {
                    val defaults = (this.secondary as ConfigCache).peek()
                    if (defaults != null) {
                        try {
                            fallbackValue = defaults.configs.getString(parameterKey)
                        } catch (unused: JSONException) {
                        }
                    }
                    // For example, a key present in neither cache gets the value "". A key only in
                    // defaults gets the default value.
                    fallbackValue ?: ""
                } else {
                    activeValue
                }
                val encoderId = RolloutAssignment.encoderId
                val builder = RolloutAssignmentBuilder()
                if (rolloutId != null) {
                    builder.rolloutId = rolloutId
                    val variantId = rollout.getString("variantId")
                    if (variantId != null) {
                        builder.variantId = variantId
                        if (parameterKey != null) {
                            builder.parameterKey = parameterKey
                            builder.parameterValue = parameterValue
                            builder.templateVersion = templateVersion
                            builder.setFlags = builder.setFlags or 1
                            assignments.add(builder.build())
                            // The index advances only on this success path. Every other path
                            // throws out of the loop, so the loop cannot stall on one entry.
                            index++
                        }
                        else {
                            throw NullPointerException("Null parameterKey")
                        }
                    }
                    else {
                        throw NullPointerException("Null variantId")
                    }
                }
                else {
                    throw NullPointerException("Null rolloutId")
                }
            } catch (exception: JSONException) {
                throw FirebaseRemoteConfigClientException("Exception parsing rollouts metadata to create RolloutsState.", exception)
            }
        }
        return RolloutStates(assignments)
    }

    // Increments the stored counter for the tooltip, if preferences are installed, and then logs
    // an analytics event. For example, tooltip 3 with a stored count of 1 writes 2 and logs
    // "Tooltips_3_Shown". The event is logged even when preferences are null.
    fun recordTooltipShown(tooltip: Int) {
        val preferences = this.secondary as SharedPreferences?
        if (preferences != null) {
            val editor = preferences.edit()
            val key = TooltipKeys.keyFor(tooltip)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getTooltipCount call right after this sees the new value.
            editor.putInt(key, (this.secondary as SharedPreferences).getInt(key, 0) + 1).apply()
        }
        val analytics = AnalyticsManager.getInstance()
        val builder = StringBuilder("")
        // Ids outside 1–6 throw; TooltipKeys.keyFor rejects them before any counter is written.
        val number = when (tooltip) {
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            5 -> 5
            6 -> 6
            else -> throw NullPointerException()
        }
        analytics.logEvent("Tooltips_[ID]_Shown".replace("[ID]", builder.append(number).toString()))
    }

    // Builds a 6-second, arrowless tooltip at half width and shows it above the anchor view,
    // centered. When the search conditions hold, a second tooltip for the search view is chained
    // to the first one's dismissal. The shown counter is incremented after the show is posted,
    // whether or not the post happened.
    fun showMapTooltip(owner: LifecycleOwner, tooltip: Int, view: View, searchView: View, textRes: Int) {
        AppLog.debug("k", "showMapBasedTooltip")
        val options = createTooltipBuilder(owner, view.context, textRes, 6)
        options.showArrow = false
        options.widthRatio = 0.5f
        val balloon = Balloon(options.context, options, null)
        AppLog.debug("k", "getUserTappedSearchCount = " + (this.secondary as SharedPreferences).getInt("search_tapped_count", 0))
        // The search tooltip is never chained once the user has tapped search, because
        // search_tapped_count is then above 0.
        if ((this.secondary as SharedPreferences).getInt("search_tapped_count", 0) <= 0) {
            // The search tooltip (id 2) is chained only if it has never been shown, or if it was
            // shown once and the map-tap tooltip (id 1) has been shown twice. For example, counts
            // 1→2 and 2→1 chain it, and 2→2 does not.
            if (getTooltipCount(2) < 2 && (getTooltipCount(2) == 0 || (getTooltipCount(1) == 2 && getTooltipCount(2) == 1))) {
                AppLog.debug("k", "search can be shown")
                val searchOptions = createTooltipBuilder(owner, searchView.context, 2131952238, 6)
                searchOptions.clickListener = SearchTooltipListener(this)
                val searchBalloon = Balloon(searchOptions.context, searchOptions, null)
                val listener = searchBalloon.c.clickListener
                // Shows the search tooltip once the first one is dismissed.
                val chainedShow = ChainedShow(listener, balloon, searchBalloon, searchView, 0, 0)
                val dismissAdapter = DismissAdapter(chainedShow)
                val dismissListener = DismissListener(balloon, dismissAdapter)
                // The chain is attached as the first balloon's dismiss listener, so the search
                // tooltip comes up only after the map tooltip closes.
                balloon.f.setOnDismissListener(dismissListener)
            }
        }
        val placement = Placement(view, BubbleSide.TOP, 0, 0, BubbleAlign.CENTER, 2)
        val anchor = placement.anchor
        if (balloon.b(anchor)) {
            // The show goes through anchor.post, so it runs on the view's message queue after the
            // current layout pass, not inside this call.
            anchor.post(ShowTask(balloon, anchor, placement, 1))
        }
        recordTooltipShown(tooltip)
    }

    // Returns 0 for a tooltip never recorded. It throws if initPreferences has not installed
    // preferences first, because the cast does not allow null.
    fun getTooltipCount(tooltip: Int): Int {
        val key = TooltipKeys.keyFor(tooltip)
        val preferences = this.secondary as SharedPreferences
        AppLog.debug("k", "getTooltipCount [" + key + "] = " + preferences.getInt(key, 0))
        return preferences.getInt(key, 0)
    }

    // Returns the mapped alias when one exists and otherwise the name itself. A null map also
    // returns the name. For example, with {"a"→"b"}, resolveName("a") gives "b" and
    // resolveName("c") gives "c".
    fun resolveName(name: String?): String? {
        val names = this.secondary as HashMap<String?, String>?
        return if (names != null && names[name] != null) names[name] else name
    }

    fun getUserMapViewCount(): Int {
        AppLog.debug("k", "getUserMapViewCount = " + (this.secondary as SharedPreferences).getInt("map_viewed_count", 0))
        return (this.secondary as SharedPreferences).getInt("map_viewed_count", 0)
    }

    // Compares the stored code with both the three-letter and the two-letter language of the
    // default locale. Under an English locale, either "eng" or "en" matches. A null code gives
    // false.
    fun matchesDefaultLanguage(): Boolean {
        val language = this.primary as String?
        if (language != null && (language == Locale.getDefault().getISO3Language() || language == Locale.getDefault().getLanguage())) {
            return true
        }
        return false
    }

    // Any count above zero counts as seen. A key never written reads as 0, which means unseen.
    fun hasUserSeenTooltip(tooltip: Int): Boolean {
        val key = TooltipKeys.keyFor(tooltip)
        val preferences = this.secondary as SharedPreferences
        AppLog.debug("k", "hasUserSeenTooltip [" + key + "] = " + preferences.getInt(key, 0))
        return preferences.getInt(key, 0) > 0
    }

    fun hasUserTappedTwoStations(): Boolean {
        AppLog.debug("k", "hasUserTappedTwoStations = " + (this.secondary as SharedPreferences).getBoolean("two_stations_selected", false))
        return (this.secondary as SharedPreferences).getBoolean("two_stations_selected", false)
    }

    // Only the first call that gets a non-null context installs the private "tooltipPrefs" file.
    // Later calls keep the existing instance, and a null context changes nothing.
    fun initPreferences(context: Context?) {
        if (context != null && this.secondary as SharedPreferences? == null) {
            this.secondary = context.getSharedPreferences("tooltipPrefs", Context.MODE_PRIVATE)
        }
    }

    // Ignores a null event. Otherwise it builds a record holding the product context from primary
    // plus the event and sends it through the transport in secondary. Every Throwable in that path
    // is logged and swallowed, so a logging failure never reaches the billing caller.
    fun logBillingEvent(event: zzjz?) {
        if (event == null) {
            return
        }
        try {
            val builder = zzlk.zzc()
            builder.zzo(this.primary as zzku)
            builder.zza(event)
            (this.secondary as BillingEventTransport).send(builder.zzf() as zzlk)
        } catch (exception: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", exception)
        }
    }

    // Follows the same flow as logBillingEvent, but attaches the message through zzm instead of
    // zza. A null message is ignored, and failures are logged and swallowed.
    fun logBillingMessage(event: zzkd?) {
        if (event == null) {
            return
        }
        try {
            val builder = zzlk.zzc()
            builder.zzo(this.primary as zzku)
            builder.zzm(event)
            (this.secondary as BillingEventTransport).send(builder.zzf() as zzlk)
        } catch (exception: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", exception)
        }
    }

    // Unlike the two methods above, this one has no null check: the status, null or not, goes
    // straight to zzp inside the try, so any resulting failure is logged and swallowed.
    fun logBillingStatus(event: zzlq?) {
        try {
            val eventTransport = this.secondary as BillingEventTransport
            val builder = zzlk.zzc()
            builder.zzo(this.primary as zzku)
            builder.zzp(event)
            eventTransport.send(builder.zzf() as zzlk)
        } catch (exception: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", exception)
        }
    }

    companion object
    {
        @JvmStatic
        fun quoteJsonStrings(vararg strings: String): TooltipHandler {
            try {
                val sequences = arrayOfNulls<ByteString>(strings.size)
                val queue = Buffer()
                for (i in strings.indices) {
                    val value = strings[i]
                    val replacements = JsonEscapes.replacements
                    // Byte 34 is the ASCII double quote that opens the JSON string.
                    queue.writeByte(34)
                    val length = value.length
                    var start = 0
                    for (position in 0 until length) {
                        val charAt = value[position]
                        val replacement: String
                        if (charAt < '\u0080') {
                            // An ASCII character with no entry in the replacement table is copied
                            // unchanged, as part of the next bulk write.
                            replacement = replacements[charAt.code] ?: continue
                        } else if (charAt == '\u2028') {
                            replacement = "\\u2028"
                        } else {
                            // Non-ASCII characters other than the two line separators are left
                            // unescaped and copied as they are.
                            if (charAt != '\u2029') {
                                continue
                            }
                            replacement = "\\u2029"
                        }
                        if (start < position) {
                            queue.writeUtf8(value, start, position)
                        }
                        queue.writeUtf8(replacement)
                        start = position + 1
                    }
                    if (start < length) {
                        queue.writeUtf8(value, start, length)
                    }
                    queue.writeByte(34)
                    // Dropping the first byte removes the opening quote. Each stored sequence is
                    // therefore the escaped text plus only the closing quote: "ab" is stored as
                    // ab".
                    queue.readByte()
                    // Reading the buffer's full size empties it, so the next string starts from an
                    // empty buffer.
                    sequences[i] = queue.readByteString(queue.size)
                }
                return TooltipHandler(6, strings.clone(), com.bumptech.glide.d.j(sequences))
            } catch (exception: IOException) {
                // okio's Buffer works in memory. Any IOException from it is turned into an
                // AssertionError instead of being declared.
                throw AssertionError(exception)
            }
        }

        @JvmStatic
        fun createTooltipBuilder(owner: LifecycleOwner, context: Context, textRes: Int, seconds: Int): BubbleOptions {
            val typedValue = TypedValue()
            context.getTheme().resolveAttribute(2130968900, typedValue, true)
            val backgroundColor = typedValue.data
            val typedValue2 = TypedValue()
            context.getTheme().resolveAttribute(2130968919, typedValue2, true)
            val textColor = typedValue2.data
            val options = BubbleOptions(context)
            val size = Int.MIN_VALUE.toFloat()
            options.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, Resources.getSystem().getDisplayMetrics()).roundToInt()
            options.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, Resources.getSystem().getDisplayMetrics()).roundToInt()
            options.text = context.getString(textRes)
            options.textColor = textColor
            // The dp conversions use the system display metrics, not the context's. At density
            // 2.0, the 10 dp arrow becomes 20 px and each 8 dp padding becomes 16 px.
            options.arrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, Resources.getSystem().getDisplayMetrics()).roundToInt()
            options.arrowPositionRule = ArrowPositionRule.ALIGN_ANCHOR
            options.arrowPosition = 0.5f
            options.paddingLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, Resources.getSystem().getDisplayMetrics()).roundToInt()
            options.paddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, Resources.getSystem().getDisplayMetrics()).roundToInt()
            options.paddingRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, Resources.getSystem().getDisplayMetrics()).roundToInt()
            options.paddingBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, Resources.getSystem().getDisplayMetrics()).roundToInt()
            options.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, Resources.getSystem().getDisplayMetrics())
            options.backgroundColor = backgroundColor
            options.animation = BubbleAnimation.OVERSHOOT
            options.lifecycleOwner = owner
            options.dismissWhenTouchOutside = true
            options.autoDismissDuration = seconds * 1000L
            return options
        }

        @JvmStatic
        fun getFirstInstance(): TooltipHandler
        {
            if (cachedFirst == null)
            {
                cachedFirst = TooltipHandler(4)
            }
            return cachedFirst!!
        }

        @JvmStatic
        fun getSecondInstance(): TooltipHandler
        {
            if (cachedSecond == null)
            {
                cachedSecond = TooltipHandler(18)
            }
            return cachedSecond!!
        }

        @JvmField
        var cachedFirst: TooltipHandler? = null
        @JvmField
        var cachedSecond: TooltipHandler? = null
    }

    // When a task completes, removes its completion source from the registry's pending collection
    // while holding the registry's lock, so the removal does not race with other users of that
    // lock.
    override fun onComplete(task: Task<Any?>) {
        val registry = this.primary as PendingTaskRegistry
        val source = this.secondary as TaskCompletionSource<*>
        synchronized(registry.lock) { registry.pendingSources.remove(source) }
    }

    // Kind 10 forwards completion to a CompletableObserver in primary. Every other kind forwards
    // it to a MaybeObserver in primary.
    override fun onComplete() {
        when (kind) {
            10 -> (this.primary as CompletableObserver).onComplete()
            19 -> (this.primary as MaybeObserver<Any?>).onComplete()
            else -> (this.primary as MaybeObserver<Any?>).onComplete()
        }
    }

    // Kind 8 stores the disposable with setOnce, which in RxJava disposes the new one and reports
    // an error if the reference is already set. Kinds 19 and 20 use replace, which swaps in the
    // new one without disposing the old. All other kinds pass the disposable downstream.
    override fun onSubscribe(cancellable: Disposable) {
        when (kind) {
            8 -> DisposableHelper.setOnce(this.primary as AtomicReference<Disposable>, cancellable)
            10 -> (this.primary as CompletableObserver).onSubscribe(cancellable)
            19 -> DisposableHelper.replace(this.secondary as AtomicReference<Disposable>, cancellable)
            20 -> DisposableHelper.replace(this.secondary as AtomicReference<Disposable>, cancellable)
            21 -> (this.primary as SingleObserver<Any?>).onSubscribe(cancellable)
            else -> (this.primary as SingleObserver<Any?>).onSubscribe(cancellable)
        }
    }

    // Looks up the per-class entry, then the serializer cached for this exact argument list. On a
    // miss it calls the factory function. A failure, including a result that fails the Serializer
    // cast, is stored as Outcomes.failureOf and is not thrown. putIfAbsent means that when two
    // callers race, both return the box stored first, and the loser's result is discarded.
    override fun getParametrized(type: KClass<*>, list: ArrayList<*>): Any? {
        val javaClass = type.java
        val serializers = ((this.secondary as ParametrizedClassCacheValue).get(javaClass) as ParametrizedCacheEntry).serializers
        var entry = serializers.get(list)
        if (entry == null) {
            var result: Any?
            try {
                result = (this.primary as (Any?, Any?) -> Any?).invoke(type, list) as Serializer
            } catch (exception: Throwable) {
                result = Outcomes.failureOf(exception)
            }
            entry = ResultBox(result)
            val existing = serializers.putIfAbsent(list, entry)
            if (existing != null) {
                entry = existing
            }
        }
        return (entry as ResultBox).value
    }

    override fun getSerializer(type: KClass<*>): Serializer {
        val javaClass = type.java
        // The serializer comes from the per-class cache created in the one-argument function constructor.
        return ((this.secondary as ClassCacheValue).get(javaClass) as CacheEntry).serializer
    }

    // Kind 1 collects upstream with error catching and passes any caught error, together with the
    // collector, to the handler in secondary. Other kinds wrap the collector in a
    // ComparingCollector built from the comparison function in secondary before collecting the
    // upstream Flow in primary.
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind)
        {
            1 -> {
                val error = FlowCatching.collectCatching(this.primary as Flow<Any?>, collector)
                if (error != null) {
                    (this.secondary as FlowErrorHandler).invoke(collector, error)
                }
            }
            else -> {
                val previous = kotlin.jvm.internal.q_2()
                val comparingCollector = ComparingCollector(previous, collector, this.secondary as (Any?, Any?) -> Any?)
                (this.primary as Flow<Any?>).collect(comparingCollector)
            }
        }
    }

    // Reports a fetch failure only if this request is, by identity, the loader's active load. A
    // late failure from an earlier, replaced request is ignored.
    override fun d(e: Exception?) {
        val loader = this.secondary as SourceLoader
        val request = this.primary as LoadRequest
        val active = loader.activeLoad
        if (active != null && active === request) {
            val callback = loader.callback
            val key = loader.originalKey
            val fetcher = request.fetcher
            callback.onFetchFailed(key, e, fetcher, fetcher.c())
        }
    }

    // After the map revert finishes, reloads the map through the journey state in secondary, using
    // the context in primary.
    override fun onRevertComplete() {
        AppLog.info("c", "onNetworkDataLoaded map revert complete")
        (this.secondary as JourneyState).reloadMap(this.primary as Context)
    }

    // Acts only when this request is still the loader's active load. Non-null data that the cache
    // strategy marks cacheable for this fetcher is stored on the loader, and the callback is
    // rescheduled. Null data, or data that is not cacheable, goes straight to onFetchReady along
    // with the request's source key and the loader's original key.
    override fun g(data: Any?) {
        val loader = this.secondary as SourceLoader
        val request = this.primary as LoadRequest
        val active = loader.activeLoad
        if (active != null && active === request) {
            val strategy = loader.helper.cacheStrategy
            if (data != null && strategy.isCacheable(request.fetcher.c())) {
                loader.cachedData = data
                loader.callback.reschedule(2)
            }
            else {
                val callback = loader.callback
                val key = request.sourceKey
                val fetcher = request.fetcher
                callback.onFetchReady(key, data, fetcher, fetcher.c(), loader.originalKey)
            }
        }
    }

    // Dispatches only when the origin is exactly "fiam", a handler is registered for it, and the
    // changed set is non-null and non-empty. For example, origin "fiam" with an empty set does
    // nothing.
    override fun onNamesChanged(set: HashSet<*>?) {
        val origin = this.primary as String
        val registry = this.secondary as OriginRegistry
        if (!origin.isEmpty()) {
            val handlers = registry.handlers
            if (handlers.containsKey(origin) && handlers.get(origin) != null && origin == "fiam" && set != null && !set.isEmpty()) {
                (handlers.get(origin) as OriginHandler).handle(set)
            }
        }
    }

    override fun onRevertFailed(message: String?) {
        AppLog.info("c", "onNetworkDataLoaded map revert failed")
        AnalyticsManager.getInstance().logEvent("WARN_map_open_failed_no_fallback")
    }

    // Clears the pending flag first, whatever the outcome. With a token, and a Context attached as
    // the call's request tag, it records the current time and the token's hashCode (not the token
    // itself) in "firebasecounters".
    override fun onTokenReceived(token: String?) {
        val registration = this.secondary as PushRegistration
        registration.requestPending = false
        if (token != null) {
            val call = this.primary as Call
            if (call.request().tag() != null && call.request().tag() is Context) {
                val context = call.request().tag() as Context?
                if (context != null) {
                    val editor = context.getSharedPreferences("firebasecounters", Context.MODE_PRIVATE).edit()
                    editor.putLong("last_check", System.currentTimeMillis())
                    editor.putInt("hash", token.hashCode())
                    editor.apply()
                }
            }
            if (registration.listener != null) {
                Diagnostics.log("f", "onPushRegisterSuccess")
            }
        } else {
            Diagnostics.log("w3.c", "Token null for responseReceived")
        }
    }

    // Kind 10 asks the predicate in secondary whether the error should end in completion. true
    // completes, false forwards the error, and a throwing predicate forwards both errors together.
    // Kind 21 first gives the error to the consumer. If the consumer fails, the downstream
    // observer gets a CompositeException instead of the original error.
    override fun onError(error: Throwable) {
        when (kind) {
            8 -> (this.secondary as SingleObserver<Any?>).onError(error)
            10 -> {
                val observer = this.primary as CompletableObserver
                val complete: Boolean
                try
                {
                    complete = (this.secondary as Predicate<Throwable>).test(error)
                }
                catch (th: Throwable)
                {
                    Diagnostics.checkFatal(th)
                    observer.onError(CompositeException(error, th))
                    return
                }
                if (complete) observer.onComplete() else observer.onError(error)
            }
            19 -> (this.primary as MaybeObserver<Any?>).onError(error)
            20 -> (this.primary as MaybeObserver<Any?>).onError(error)
            21 -> {
                var err = error
                try {
                    ((this.secondary as CallbackSet).consumer as Consumer<Throwable>).accept(error)
                } catch (th: Throwable) {
                    Diagnostics.checkFatal(th)
                    err = CompositeException(error, th)
                }
                (this.primary as SingleObserver<Any?>).onError(err)
            }
            else -> (this.primary as SingleObserver<Any?>).onError(error)
        }
    }

    // Failures are reported only while an activity is held in primary. With a null activity, the
    // failure is dropped.
    override fun onFailure(call: Call, e: IOException) {
        val url: String = call.request().url.toString()
        val activity: FragmentActivity? = this.primary as FragmentActivity?
        if (activity != null) {
            val loader = this.secondary as RemoteMapCache
            RemoteMapCache.onRequestEnded(activity, url)
            RemoteMapCache.notifyFailure(loader, activity, url, e.message)
        }
    }

    // Saves a successful PDF response into the activity's cache directory, under the URL's last
    // path segment, and reports success or failure to the RemoteMapCache. The Content-Type must
    // equal "application/pdf" exactly: "application/pdf; charset=x" or a missing header counts as
    // not PDF.
    override fun onResponse(call: Call, response: Response) {
        val url: String = call.request().url.toString()
        val successful = response.isSuccessful
        val activity = this.primary as FragmentActivity?
        val loader = this.secondary as RemoteMapCache
        val code = response.code
        if (successful) {
            val body: ResponseBody? = response.body
            if (body != null) {
                AppLog.debug("c", "onResponse id = " + call.request().tag() + ", successful: " + code)
                AppLog.debug("c", "response type = [" + response.header("Content-Type") + "]")
                if (!response.header("Content-Type").equals("application/pdf")) {
                    AppLog.debug("c", "onResponse type is not PDF")
                    body.close()
                    RemoteMapCache.notifyFailure(loader, activity, url, "Exception, map is not a pdf")
                    return
                }
                try {
                    val stream: InputStream? = body.byteStream()
                    val fileUrl: String = call.request().url.toString()
                    // For example, a URL ending in /maps/line.pdf saves the file as line.pdf in
                    // the cache directory.
                    val lastPathSegment: String? = Uri.parse(fileUrl).getLastPathSegment()
                    RemoteMapCache.saveStream(loader, activity, stream, lastPathSegment)
                    val file = File(activity!!.getCacheDir(), lastPathSegment)
                    // The download counts as saved only if the file exists afterwards and is not
                    // empty. An empty file is reported as a write failure.
                    if (file.exists() && file.length() > 0L) {
                        AppLog.debug("c", "onResponse success size[" + file.length() + "]")
                        RemoteMapCache.notifySuccess(loader, activity, url)
                        return
                    }
                    AppLog.debug("c", "onResponse writing pdf failed")
                    RemoteMapCache.notifyFailure(loader, activity, url, "Exception, failed to write map")
                    return
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    RemoteMapCache.notifyFailure(loader, activity, url, "Exception saving remote map [" + exception.message + "]")
                    return
                }
            }
        }
        // Reached when the response was not successful or had no body. It closes the response and
        // reports the HTTP status message as the failure reason.
        AppLog.debug("c", "onResponse id = " + call.request().tag() + ", not successful: " + code)
        response.close()
        RemoteMapCache.notifyFailure(loader, activity, url, response.message)
    }

    // Kinds 8, 19, 20 and 21 forward the value directly. Kind 8 forwards to the observer in
    // secondary, and the others to the observer in primary. Every other kind runs the consumer
    // from the CallbackSet first. If the consumer throws, the observer gets onError instead, and
    // the value is never delivered.
    override fun onSuccess(value: Any?) {
        when (kind) {
            8 -> (this.secondary as SingleObserver<Any?>).onSuccess(value)
            19 -> (this.primary as MaybeObserver<Any?>).onSuccess(value)
            20 -> (this.primary as MaybeObserver<Any?>).onSuccess(value)
            21 -> (this.primary as SingleObserver<Any?>).onSuccess(value)
            else -> {
                val observer = this.primary as SingleObserver<Any?>
                try
                {
                    ((this.secondary as CallbackSet).consumer as Consumer<Any?>).accept(value)
                }
                catch (th: Throwable)
                {
                    Diagnostics.checkFatal(th)
                    observer.onError(th)
                    return
                }
                observer.onSuccess(value)
            }
        }
    }
}
