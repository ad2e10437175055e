package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * The image size and the stage (view) size, both set by the host.
 */
class EditorShowState {
    private val imageRect = RectF()
    private val stageRect = RectF()

    fun setImageSize(width: Int, height: Int) = imageRect.set(0f, 0f, width.toFloat(), height.toFloat())

    fun setStageSize(width: Int, height: Int) = stageRect.set(0f, 0f, width.toFloat(), height.toFloat())

    /** Sets [rect] to the image bounds on screen, clipped to the stage, and returns it. */
    fun getVisibleImageRegion(transformation: Matrix, rect: MultiRect): MultiRect {
        // mapRect keeps the bounding box, so a rotated image gives a larger, axis-aligned rect.
        transformation.mapRect(rect, imageRect)
        // intersect leaves the rect unchanged when there is no overlap, hence setEmpty.
        if (!rect.intersect(stageRect)) rect.setEmpty()
        return rect
    }
}
