/*
 * Builds each departure board row as one line of text: rowText joins the group's line codes, its
 * destination and the soonest times, and onBindViewHolder sets that text on a bare TextView made
 * for each row.
 */
package app.station.info

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.MapViewModel

/**
 * The departure board rows: per row the lines of the direction group (short codes from the map),
 * its destination and the minutes to its next departures.
 */
class DepartureListAdapter(val context: Context?, val mapViewModel: MapViewModel, val activity: FragmentActivity) :
    RecyclerView.Adapter<DepartureListAdapter.Row>() {
    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    val items = ArrayList<DepartureLineItem>()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row = Row(TextView(parent.context))

    override fun onBindViewHolder(holder: Row, position: Int) {
        holder.text.text = rowText(items[position])
    }

    fun rowText(item: DepartureLineItem): String {
        val codes = item.group.json?.optJSONArray("services")
        val lines = (0 until (codes?.length() ?: 0)).map {
            // Uses the loaded map's short code when the map knows the service, and otherwise the
            // raw code.
            mapViewModel.mapLiveData.value?.getService(codes!!.optString(it))?.shortCode ?: codes!!.optString(it)
        }
        // Grouped departures are counted beside their parent, so minutes 7 (grouped 2 and 12) and
        // 4 sort to 2, 4, 7, 12 and keep 2, 4, 7; null departures give no times.
        val times = (item.departures ?: ArrayList()).flatMap { listOf(it) + it.groupedDepartures }
            .map { it.minutes() }.sorted().take(3)
        return lines.joinToString(" ") + " " + item.group.destination() + ": " + times.joinToString(", ") + " min"
    }
}
