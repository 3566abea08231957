package support

/** Told how reverting to the previous map ended. */
interface MapRevertListener {
    fun onRevertComplete()

    fun onRevertFailed(message: String?)
}
