// Stand-in for Kotlin's roundToInt under its shrunk holder.
package mathutil

import kotlin.math.roundToInt

object Rounding {
    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()
}
