package app.station.info

/** The fragment's observer of its LiveData sources (the type picks the source). */
typealias FragmentObserver = StationInfoFragment_StationBoardsObserver

/** The adapter of the departure board rows. */
typealias DepartureLinesAdapter = DepartureListAdapter
