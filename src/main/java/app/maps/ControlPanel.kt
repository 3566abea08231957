package app.maps

import android.view.View
import android.view.ViewGroup

/** A group of controls and the id of the one that [MultiTaskHolder.setEnabled] enables or disables. */
class ControlPanel(@JvmField val controls: ViewGroup, @JvmField val controlId: Int)

/** Enables or disables the control with the given id. */
fun ViewGroup.setItemEnabled(id: Int, enabled: Boolean) {
    findViewById<View>(id).isEnabled = enabled
}
