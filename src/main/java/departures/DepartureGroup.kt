package departures

import org.json.JSONArray
import org.json.JSONObject

/**
 * A service direction group of the board: {"sdg_code", "mode", "destination", "services"}, with
 * the board's services and the departures that belong to it.
 */
class DepartureGroup(val json: JSONObject?) {
    var services: JSONArray? = null
    val departures = ArrayList<Departure>()

    fun sdgCode(): String = json?.optString("sdg_code") ?: ""

    fun mode(): String = json?.optString("mode") ?: ""

    fun destination(): String = json?.optString("destination") ?: ""
}
