package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/**
 * A RectF from a pool: [obtain] takes one, [recycle] gives it back; permanent ones stay out.
 */
class MultiRect private constructor(private val isPermanent: Boolean) : RectF() {

    fun getBottom() = bottom

    fun setBottom(value: Float) {
        bottom = value
    }

    fun getRight() = right

    fun setRight(value: Float) {
        right = value
    }

    /**
     * Rounds half up: 2.5 becomes 3, -2.5 becomes -2.
     */
    fun roundValues() = set(Math.round(left).toFloat(), Math.round(top).toFloat(),
            Math.round(right).toFloat(), Math.round(bottom).toFloat())

    /** Moves the rect, its size kept, so that its centre is at ([x], [y]). */
    fun setCenter(x: Float, y: Float) = offset(x - centerX(), y - centerY())

    fun recycle() {
        // Permanent rects never enter the pool, so obtain never hands one out.
        if (!isPermanent) synchronized(pool) { pool.add(this) }
    }

    companion object {
        private val pool = ArrayDeque<MultiRect>()

        @JvmStatic
        fun permanent() = MultiRect(true)

        /**
         * setEmpty clears the values a pooled rect kept from its last use.
         */
        private fun obtainEmpty(): MultiRect =
                (synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect(false)).also { it.setEmpty() }

        @JvmStatic
        fun obtain(left: Float, top: Float, right: Float, bottom: Float): MultiRect =
                obtainEmpty().also { it.set(left, top, right, bottom) }
    }
}
