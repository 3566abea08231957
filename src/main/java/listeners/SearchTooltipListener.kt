package listeners

import android.content.SharedPreferences
import android.view.View
import app.tooltip.TooltipHandler
import bubble.BubbleClickListener

/**
 * A tap on the search tooltip counts as a search tap in the handler's "tooltipPrefs", so that the
 * tooltip is not offered again.
 */
class SearchTooltipListener(private val handler: TooltipHandler) : BubbleClickListener {
    override fun onBubbleClick(view: View) {
        handler.initPreferences(view.context)
        val prefs = handler.secondary as SharedPreferences
        prefs.edit().putInt("search_tapped_count", prefs.getInt("search_tapped_count", 0) + 1).apply()
    }
}
