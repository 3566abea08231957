package listeners

import android.view.View
import app.tooltip.TooltipHandler
import bubble.BubbleClickListener

/**
 * A tap on the search tooltip counts as a search tap, so that the tooltip is not offered again.
 */
class SearchTooltipListener(private val handler: TooltipHandler) : BubbleClickListener {
    override fun onBubbleClick(view: View) {
        view.context.getSharedPreferences("tooltipPrefs", 0).let {
            it.edit().putInt("search_tapped_count", it.getInt("search_tapped_count", 0) + 1).apply()
        }
        handler.initPreferences(view.context)
    }
}
