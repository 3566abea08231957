package app.station.info

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

/** The divider between the departure board rows of the station sheet. */
class StationRunnable(val fragment: StationInfoFragment, context: Context, orientation: Int) :
    DividerItemDecoration(context, orientation)
