/*
 * Shows every row as a plain text view: the leg comes from the route by the row's station id, and
 * StopItem rows show one of its stops while other rows show the leg.
 */
package journey

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.listeners.ClickListener
import routing.Route

/**
 * The journey result list: one row per leg, which a tap expands into its intermediate stops
 * (rows of type 6).
 */
class JourneyAdapter(val items: MutableList<JourneyItem>, val result: Route) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val row = holder.itemView as TextView
        val leg = result.getJourney(item.stationId)
        if (item is StopItem) {
            // stopIndex must lie within the leg's intermediate stops, or the list lookup throws.
            row.text = leg.intermediateStops()[item.stopIndex].optString("name")
        } else {
            row.text = leg.describe()
            // Leg rows pass tag 5, this adapter and their item to ClickListener.
            row.setOnClickListener(ClickListener(5, this, item))
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type
}
