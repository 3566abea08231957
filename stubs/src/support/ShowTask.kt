// Stand-in for the Balloon library's deferred show (kind picks the merged lambda; only the show is served):
// shows the balloon's window at its placement and arranges its auto-dismiss.
package support

import android.view.Gravity
import android.view.View
import bubble.BubbleAlign
import bubble.BubbleSide
import bubble.Placement
import com.skydoves.balloon.Balloon

class ShowTask(private val balloon: Balloon, private val anchor: View, private val placement: Placement, private val kind: Int) : Runnable {
    override fun run() {
        val window = balloon.f
        val content = window.contentView
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val width = if (window.width > 0) window.width else content.measuredWidth
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val x = location[0] + (anchor.width - width) / 2 + placement.x
        val top = if (placement.align == BubbleAlign.CENTER) location[1] + anchor.height / 2 else location[1]
        val y = placement.y + if (placement.side == BubbleSide.TOP) top - content.measuredHeight else location[1] + anchor.height
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
        balloon.scheduleAutoDismiss(anchor)
    }
}
