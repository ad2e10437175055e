/*
 * Gives the straight-line distance between two points, computed in double precision.
 */
package ly.img.android.pesdk.utils

object VectorUtils {
    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float) = Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
}
