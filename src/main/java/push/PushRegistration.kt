package push

/** The push registration in progress: whether its request is still pending, and who is told of it. */
class PushRegistration {
    @JvmField
    var requestPending = false
    @JvmField
    var listener: Any? = null
}
