// Stand-ins for kotlinx.serialization's per-class serializer caches (its ClassValue caches).
package serialization

import app.tooltip.TooltipHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.reflect.KClass
import serializers.Serializer

interface SerializerCache {
    fun getSerializer(type: KClass<*>): Serializer
}

interface ParametrizedSerializerCache {
    fun getParametrized(type: KClass<*>, list: ArrayList<*>): Any?
}

class CacheEntry(@JvmField val serializer: Serializer)

class ParametrizedCacheEntry {
    @JvmField
    val serializers: ConcurrentMap<List<*>, Any> = ConcurrentHashMap()
}

// One entry per class, made once by the handler's factory.
class ClassCacheValue(private val handler: TooltipHandler) {
    private val entries = ConcurrentHashMap<Class<*>, CacheEntry>()

    fun get(type: Class<*>): Any =
        entries.getOrPut(type) { CacheEntry((handler.primary as (Any?) -> Any?).invoke(type.kotlin) as Serializer) }
}

// One entry per class, holding its serializers by type arguments.
class ParametrizedClassCacheValue {
    private val entries = ConcurrentHashMap<Class<*>, ParametrizedCacheEntry>()

    fun get(type: Class<*>): Any = entries.getOrPut(type) { ParametrizedCacheEntry() }
}
