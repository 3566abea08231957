package journey

/**
 * A row of the journey result list: its row type and the station it starts at.
 */
open class JourneyItem(val type: Int, val stationId: String)
