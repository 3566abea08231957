// Stand-ins for the Firebase Analytics connector: an origin's listener and the handlers by origin.
package origins

interface OriginListener {
    fun onNamesChanged(set: HashSet<*>?)
}

class OriginRegistry(@JvmField val handlers: Map<String, Any?>)
