package app.station.info

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.callback.MultiCallbackHandler
import app.map.bridge.MapResponseHandler
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import model.PointOfInterest
import network.Cluster
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import util.DeviceUtils

/**
 * The station sheet's selection (station and POI) and the departure board of the station, which
 * requestStationInfo asks the boards server for; the board (or the failure) arrives in info.
 * The server answers {"msptl_response":{"server_response":{"fboard_result":board}}}; a board has
 * fboard_request_time ("HH:mm"), fboard_request_date, services, fboard_events and, in the current
 * format, sdg_array (in the older merged format each event carries its service_direction_group).
 */
class StationInfoViewModel : ViewModel() {
    var selectedStation: Cluster? = null
    var selectedPoi: PointOfInterest? = null
    val info = MutableLiveData<JSONObject?>()

    fun requestStationInfo(context: Context?, code: String?, listener: ClusterHelper) {
        val handler = MapResponseHandler(info)
        val url = boardsUrl
        if (url == null || code == null) {
            MapResponseHandler.handleFailure(handler, "no boards address")
            return
        }
        val request = Request.Builder().url(url.toHttpUrl().newBuilder().addQueryParameter("station", code).build())
        if (context != null) request.header("User-Agent", DeviceUtils.getUserAgent(context))
        FirebasePerfOkHttpClient.enqueue(client.newCall(request.build()), MultiCallbackHandler(handler, 0))
    }

    companion object {
        /** The boards server's address, a setting (unset: every request fails). */
        @JvmField
        @Volatile
        var boardsUrl: String? = null
        private val client = OkHttpClient()
    }
}
