/*
 * Clamps a float into the range min to max; if min exceeds max, max wins.
 */
package ly.img.android.pesdk.utils

object MathUtils {
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float) = Math.min(Math.max(value, min), max)
}
