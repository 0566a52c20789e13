/*
 * Helpers for random integers and for clamping a value into a range.
 */
package uk.co.norbenex.me_at.ext

object NumberUtils {
    fun getRandomNum(start: Int, endIncluded: Int): Int {
        // Both ends are inclusive; throws when start exceeds endIncluded.
        return (start..endIncluded).random()
    }

    fun ensureValueBetweenMinAndMax(
        value: Double,
        min: Double,
        max: Double
    ): Double {
        // Example: value 12, min 0, max 10 gives min(12,10)=10, then max(10,0)=10; if min exceeds
        // max, min wins.
        return kotlin.math.max(kotlin.math.min(value, max), min)
    }

    fun ensureValueBetweenMinAndMax(
        value: Long,
        min: Long,
        max: Long
    ): Long {
        return kotlin.math.max(kotlin.math.min(value, max), min)
    }
}
