package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.view.MotionEvent

/**
 * A MotionEvent in image coordinates (through the inverse of the transformation), or in screen
 * coordinates as [screenEvent]. Taken from a pool by [obtain], given back by [recycle].
 */
class TransformedMotionEvent private constructor() {
    private lateinit var event: MotionEvent

    /** Screen to this event's coordinates. */
    private val matrix = Matrix()

    /**
     * A new pooled instance with an identity matrix, so positions stay on screen; recycle it too.
     */
    val screenEvent: TransformedMotionEvent
        get() = take(event)

    /** True where the set of fingers changes. */
    val isCheckpoint: Boolean
        get() = event.actionMasked.let {
            it == MotionEvent.ACTION_DOWN || it == MotionEvent.ACTION_POINTER_DOWN || it == MotionEvent.ACTION_POINTER_UP
        }

    /** True on the event that lifts the last finger. */
    fun hasClicked() = event.actionMasked == MotionEvent.ACTION_UP

    fun getPosition(index: Int) = floatArrayOf(event.getX(index), event.getY(index)).also(matrix::mapPoints)

    /** How far the centre of the fingers moved since the last checkpoint. */
    val transformDifference: TransformDiff
        get() {
            // Both points go through the same matrix: with a scale of 2, a 40 px screen move gives
            // 20.
            val center = center(event).also(matrix::mapPoints)
            // copyOf keeps the shared checkpoint in screen coordinates.
            val start = checkpoint.copyOf().also(matrix::mapPoints)
            return TransformDiff.obtain(center[0] - start[0], center[1] - start[1])
        }

    fun recycle() = synchronized(pool) { pool.add(this) }

    class TransformDiff private constructor() {
        var xDiff = 0f
            private set
        var yDiff = 0f
            private set

        fun recycle() = synchronized(pool) { pool.add(this) }

        companion object {
            private val pool = ArrayDeque<TransformDiff>()

            fun obtain(xDiff: Float, yDiff: Float) = (synchronized(pool) { pool.removeLastOrNull() } ?: TransformDiff()).also {
                it.xDiff = xDiff
                it.yDiff = yDiff
            }
        }
    }

    companion object {
        private val pool = ArrayDeque<TransformedMotionEvent>()

        /** Screen centre of the fingers at the last checkpoint. */
        private var checkpoint = FloatArray(2)

        private fun take(event: MotionEvent) = (synchronized(pool) { pool.removeLastOrNull() } ?: TransformedMotionEvent()).also {
            it.event = event
            // A pooled instance may still hold the inverse of an earlier transformation.
            it.matrix.reset()
        }

        /** Made by the host from each MotionEvent and the layer's transformation (image to screen). */
        @JvmStatic
        fun obtain(event: MotionEvent, transformation: Matrix) = take(event).also {
            // If the transformation cannot be inverted, the matrix stays the identity.
            transformation.invert(it.matrix)
            if (it.isCheckpoint) checkpoint = center(event)
        }

        /** Screen centre of the fingers, less the one that this event lifts. */
        private fun center(event: MotionEvent): FloatArray {
            // With fingers at x 0 and 100, lifting the second puts the centre at 0, on the finger
            // that stays.
            val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
            val count = event.pointerCount - if (lifted >= 0) 1 else 0
            val center = FloatArray(2)
            for (i in 0 until event.pointerCount) if (i != lifted) {
                center[0] += event.getX(i) / count
                center[1] += event.getY(i) / count
            }
            return center
        }
    }
}
