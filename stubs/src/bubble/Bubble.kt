// Stand-ins for the Balloon library's builder, enums and show internals under the shrunk names the app
// calls; com.skydoves.balloon.Balloon shows them in a PopupWindow.
package bubble

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.PopupWindow
import androidx.lifecycle.LifecycleOwner
import com.skydoves.balloon.Balloon
import support.ShowTask

enum class ArrowPositionRule { ALIGN_ANCHOR }

enum class BubbleAnimation { OVERSHOOT }

enum class BubbleSide { TOP, BOTTOM }

enum class BubbleAlign { CENTER, ALIGNMENT }

fun interface BubbleClickListener {
    fun onBubbleClick(view: View)
}

// Sizes of Int.MIN_VALUE wrap the content.
class BubbleOptions(var context: Context) {
    var showArrow = true
    var widthRatio = 0f
    var width = Int.MIN_VALUE
    var height = Int.MIN_VALUE
    var text: CharSequence = ""
    var textColor = Color.WHITE
    var arrowSize = 0
    var arrowPositionRule = ArrowPositionRule.ALIGN_ANCHOR
    var arrowPosition = 0.5f
    var paddingLeft = 0
    var paddingTop = 0
    var paddingRight = 0
    var paddingBottom = 0
    var cornerRadius = 0f
    var backgroundColor = Color.BLACK
    var animation = BubbleAnimation.OVERSHOOT
    var lifecycleOwner: LifecycleOwner? = null
    var dismissWhenTouchOutside = false
    var autoDismissDuration = -1L
    var clickListener: BubbleClickListener? = null
}

// Where a balloon shows: on a side of the anchor (CENTER: of its centre), moved by x and y.
class Placement(@JvmField val anchor: View, @JvmField val side: BubbleSide, @JvmField val x: Int, @JvmField val y: Int, @JvmField val align: BubbleAlign, defaults: Int)

// The relay: once the first balloon is closed, runs the earlier dismiss action (when it is one) and
// shows the next balloon below its anchor.
class ChainedShow(
    private val previous: Any?,
    private val first: Balloon,
    private val next: Balloon,
    private val anchor: View,
    private val x: Int,
    private val y: Int,
) : Runnable {
    override fun run() {
        (previous as? Runnable)?.run()
        if (!first.f.isShowing && next.b(anchor)) {
            anchor.post(ShowTask(next, anchor, Placement(anchor, BubbleSide.BOTTOM, x, y, BubbleAlign.ALIGNMENT, 0), 1))
        }
    }
}

class DismissAdapter(private val action: ChainedShow) {
    fun onBubbleDismiss() = action.run()
}

class DismissListener(private val balloon: Balloon, private val adapter: DismissAdapter) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        balloon.cancelAutoDismiss()
        adapter.onBubbleDismiss()
    }
}
