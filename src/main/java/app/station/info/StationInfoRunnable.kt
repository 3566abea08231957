package app.station.info

/** Work posted to the main thread for the station sheet; kind 0 shows the selected station again. */
class StationInfoRunnable(val fragment: StationInfoFragment, val kind: Int) : Runnable {
    override fun run() {
        fragment.updateStationInfo()
    }
}
