package app.station.info

import android.content.Context
import android.view.View
import android.widget.TextView
import app.viewmodel.MapViewModel

/** Builds the line rows of the station sheet: one row per mode, listing its line names. */
class LineViewFactory {
    companion object {
        @JvmStatic
        fun createLineView(context: Context, mapViewModel: MapViewModel, mode: String?, names: List<String>): View {
            val row = TextView(context)
            row.tag = mode
            row.text = (mode ?: "") + ": " + names.joinToString("  ")
            return row
        }
    }
}
