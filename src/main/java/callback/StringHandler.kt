package callback

/** Handles a piece of text handed on by a [StringCallback]. */
fun interface StringHandler {
    fun handle(text: String)
}
