package tasks

import android.os.Handler
import android.os.Looper
import app.station.info.StationInfoFragment
import java.util.TimerTask

/** Timer work for a screen; kind 2 asks the station sheet (while it has a view) for its boards again. */
class RefreshTask(val owner: Any, val kind: Int) : TimerTask() {
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            val fragment = owner as StationInfoFragment
            if (fragment.view != null) fragment.updateBoards()
        }
    }
}
