// Stand-ins for Firebase Remote Config interop's rollout assignment, its builder and the rollouts state.
package rollouts

data class RolloutAssignment(
    val rolloutId: String,
    val variantId: String,
    val parameterKey: String,
    val parameterValue: String,
    val templateVersion: Long,
) {
    companion object {
        @JvmField
        val encoderId: String = RolloutAssignment::class.java.name
    }
}

class RolloutAssignmentBuilder {
    var rolloutId: String? = null
    var variantId: String? = null
    var parameterKey: String? = null
    var parameterValue: String? = null
    var templateVersion = 0L
    var setFlags = 0

    fun build(): RolloutAssignment {
        // The message here names no missing property, unlike AutoValue's builder, which lists each
        // one.
        if (setFlags and 1 == 0 || rolloutId == null || variantId == null || parameterKey == null || parameterValue == null) {
            throw IllegalStateException("Missing required properties")
        }
        return RolloutAssignment(rolloutId!!, variantId!!, parameterKey!!, parameterValue!!, templateVersion)
    }
}

class RolloutStates(@JvmField val assignments: Set<RolloutAssignment>)
