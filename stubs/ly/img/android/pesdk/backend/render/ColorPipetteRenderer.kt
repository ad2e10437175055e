/*
 * Stand-in for the editor's renderer, which is not rebuilt here: it reads the picture's pixels
 * under the pipette whenever the colour is dirty.
 */
package ly.img.android.pesdk.backend.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class ColorPipetteRenderer(stateHandler: StateHandler, private val picture: Bitmap) {
    private val state = stateHandler.getStateModel(ColorPipetteState::class.java)

    /** Hands the state the block of pixels around the pipette; what lies outside stays transparent. */
    fun render(transformation: Matrix) {
        if (!state.isColorDirty) return
        val point = floatArrayOf(state.getPositionX(), state.getPositionY())
        Matrix().also { transformation.invert(it) }.mapPoints(point)
        val block = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val left = Math.floor(point[0].toDouble()).toFloat() - SIZE / 2
        val top = Math.floor(point[1].toDouble()).toFloat() - SIZE / 2
        Canvas(block).drawBitmap(picture, -left, -top, null)
        state.updatePreview(block)
    }

    companion object {
        /** Odd, so that one pixel is at the centre. */
        const val SIZE = 21
    }
}
