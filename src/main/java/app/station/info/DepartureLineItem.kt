package app.station.info

import departures.Departure
import departures.DepartureGroup

/** One departure board row: a direction group and its departures (null while stale). */
class DepartureLineItem(val group: DepartureGroup, var departures: ArrayList<Departure>?)
