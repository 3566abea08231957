package push

/** Told the push token when the registration request answers (null when it gave none). */
interface TokenListener {
    fun onTokenReceived(token: String?)
}
