package journey

/**
 * An expanded stop row (type 6) under a journey row: the journey's station and the stop's index.
 */
class StopItem(type: Int, stationId: String) : JourneyItem(type, stationId) {
    var stopIndex: Int = 0
}
