package tooltipkeys

/**
 * The "tooltipPrefs" key counting the showings of each tooltip: 1 map tap, 2 search, 3 destination,
 * 4 origin, 5 and 6. Other ids are refused.
 */
object TooltipKeys {
    @JvmStatic
    fun keyFor(tooltip: Int): String {
        require(tooltip in 1..6) { "Unknown tooltip $tooltip" }
        return "tooltip_${tooltip}_shown_count"
    }
}
