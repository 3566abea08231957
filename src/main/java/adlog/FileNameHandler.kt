package adlog

/**
 * Receives the name of the ad log file that was tapped in the file list.
 */
class FileNameHandler(val onFileClicked: (String) -> Unit)
