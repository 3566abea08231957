package migration

/**
 * The migration's state sent with its analytics events: a status text and the phase reached.
 */
class MigrationAnalytics private constructor() {
    enum class Phase { ANNOUNCED, AVAILABLE, ENDED }

    var currentStatus: String? = null
    var currentPhase: Phase = Phase.ANNOUNCED

    fun status(): String? = currentStatus

    fun phase(): Phase = currentPhase

    companion object {
        private val instance = MigrationAnalytics()

        @JvmStatic
        fun getInstance(): MigrationAnalytics = instance
    }
}
