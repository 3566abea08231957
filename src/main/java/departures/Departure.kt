package departures

import org.json.JSONObject

/**
 * One board event: its service, destination and times ("std" scheduled, "etd" estimated, as HH:mm)
 * against the board's request time; later events of the same service and destination are grouped
 * under it.
 */
class Departure(val json: JSONObject, val requestTime: String, val requestDate: String) {
    val groupedDepartures = ArrayList<Departure>()

    /** The code of the event's direction group ("" without one). */
    fun groupCode(): String = json.optJSONObject("service_direction_group")?.optString("sdg_code") ?: ""

    /** Minutes from the request to the departure, estimated time first. */
    fun minutes(): Int = Math.floorMod(clock(json.optString("etd", json.optString("std"))) - clock(requestTime), 1440)

    private fun clock(time: String): Int {
        val parts = time.split(":")
        return if (parts.size < 2) 0 else (parts[0].toIntOrNull() ?: 0) * 60 + (parts[1].toIntOrNull() ?: 0)
    }
}
