package remotemaps

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the remote map list, kept with the fragment that shows it.
 */
class RemoteMapHolder(itemView: View, val fragment: RemoteMapFragment) : RecyclerView.ViewHolder(itemView)
