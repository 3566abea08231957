package journey

/** The journey end a station fills; the same slot as the map's. */
typealias StationRole = app.viewmodel.ClusterSlot
