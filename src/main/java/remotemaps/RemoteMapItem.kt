package remotemaps

/**
 * A map offered for download: its name, its file URL and its details, and whether it is being
 * downloaded.
 */
class RemoteMapItem(val mapName: String, val mapFile: String, val mapDetails: Any?) {
    var isDownloading: Boolean = false
}
