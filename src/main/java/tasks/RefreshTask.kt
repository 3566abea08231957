package tasks

import android.os.Handler
import android.os.Looper
import app.station.info.StationInfoFragment
import app.viewmodel.MainViewModel
import java.util.TimerTask

/**
 * Timer work for a screen; kind 2 asks the station sheet (while it has a view and shows a station)
 * for its boards again, and stops once the sheet is hidden.
 */
class RefreshTask(val owner: Any, val kind: Int) : TimerTask() {
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            val fragment = owner as StationInfoFragment
            if (fragment.view == null || fragment.mainViewModel.cardState().value == MainViewModel.SHEET_HIDDEN) cancel()
            else fragment.updateBoards()
        }
    }
}
