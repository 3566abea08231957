package app.station.info

import android.view.View
import core.AppContext

/**
 * Clicks of the station sheet: 0 the alert opens the boards (expands the sheet), 1 the live banner
 * and 2 the retry button ask for the boards again, 3 the shortcut button saves the station (or the
 * selected POI) as a shortcut.
 */
class ButtonClickListener(val fragment: StationInfoFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> AppContext.instance.host.stationSheet.t(3)
            1 -> {
                StationInfoFragment.spinView(fragment.loadingImage)
                fragment.updateBoards()
            }
            2 -> {
                StationInfoFragment.spinView(fragment.actionIcon)
                fragment.updateBoards()
            }
            else -> {
                val station = fragment.stationInfoViewModel.selectedStation ?: return
                val poi = fragment.stationInfoViewModel.selectedPoi
                fragment.shortcutsViewModel.addShortcut(
                    fragment.requireContext(), poi?.id() ?: station.code, poi?.name() ?: station.name
                )
            }
        }
    }
}
