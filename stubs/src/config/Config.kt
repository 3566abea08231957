// Stand-ins for Firebase Remote Config's config cache client and the configs container it holds.
package config

import org.json.JSONArray
import org.json.JSONObject

class ConfigContainer(@JvmField val configs: JSONObject, @JvmField val rolloutsMetadata: JSONArray, @JvmField val templateVersion: Long)

class ConfigCache(private val container: ConfigContainer?) {
    fun peek(): ConfigContainer? = container
}
