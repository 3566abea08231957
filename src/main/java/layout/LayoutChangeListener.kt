package layout

import android.view.View
import android.view.ViewTreeObserver
import app.station.info.StationInfoFragment

/** Layout passes of a screen's view; kind 2 updates the station sheet's peek heights. */
class LayoutChangeListener(val owner: Any, val view: View, val kind: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        (owner as StationInfoFragment).updateSheetPeek()
    }
}
