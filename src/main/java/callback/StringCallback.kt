package callback

/** Receives a piece of text. */
interface StringCallback {
    fun onString(text: String)
}
