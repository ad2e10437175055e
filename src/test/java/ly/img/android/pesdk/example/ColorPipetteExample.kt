/*
 * Provides a host view that plays the editor's part for the pipette layer, plus a runnable example
 * and the helpers that the layer test uses. The view fits the picture with the one matrix it
 * shares with the layer and forwards each touch as a pooled transformed event. On each draw it
 * paints the picture, lets the renderer sample pixels, then draws the layer on top. The example
 * taps and drags, prints the state and writes the screen out as a PNG.
 */
package ly.img.android.pesdk.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.io.File
import ly.img.android.pesdk.backend.layer.ColorPipetteUILayer
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.render.ColorPipetteRenderer
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Does the editor's part: fits the picture into itself and hands touches and drawing to the layer. */
class ColorPipetteView(context: Context, private val picture: Bitmap) : View(context) {
    val stateHandler = StateHandler()
    val layer = ColorPipetteUILayer(stateHandler).also { it.view = this }
    private val renderer = ColorPipetteRenderer(stateHandler, picture)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Fits the picture by its tighter side and centres the rest: 40 px into 300 × 200 gives
        // scale 5 and a 50 px shift in x.
        val scale = Math.min(w.toFloat() / picture.width, h.toFloat() / picture.height)
        layer.transformation.setScale(scale, scale)
        layer.transformation.postTranslate((w - picture.width * scale) / 2, (h - picture.height * scale) / 2)
        stateHandler.getStateModel(EditorShowState::class.java).apply {
            setImageSize(picture.width, picture.height)
            setStageSize(w, h)
        }
        val imageRect = RectF(0f, 0f, picture.width.toFloat(), picture.height.toFloat())
        layer.transformation.mapRect(imageRect)
        // The layer gets the image bounds in screen pixels, which for the example are (50, 0, 250,
        // 200).
        layer.setImageRect(Rect().also { imageRect.round(it) })
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The event goes back to its pool as soon as the layer returns, so the layer must not keep
        // it.
        TransformedMotionEvent.obtain(event, layer.transformation).also { layer.onMotionEvent(it) }.recycle()
        // Returning true claims the gesture, so the move and up events follow the down to this
        // view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(picture, layer.transformation, null)
        // Runs before the layer draws, so a dirty colour is sampled first and the layer draws with
        // it.
        renderer.render(layer.transformation)
        layer.onDrawUI(canvas)
    }
}

/** Taps and then drags the pipette over a picture of colour blocks and prints what it picks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorPipetteExample {
    @Test
    fun run() {
        val view = ColorPipetteView(RuntimeEnvironment.getApplication(), blocks(40, Color.WHITE, Color.RED, Color.BLACK, Color.GRAY))
        view.layout(0, 0, 300, 200)
        val state = view.stateHandler.getStateModel(ColorPipetteState::class.java)
        state.isInEditMode = true
        view.layer.onActivated()
        val screen = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)

        fun report(what: String) {
            view.draw(Canvas(screen))
            println("after the $what the pipette is at (${state.getPositionX()}, ${state.getPositionY()}), colour #%08X".format(state.color))
        }
        // Screen point (120, 60) is picture pixel (14, 12) under scale 5 and a 50 px shift, in the
        // white block.
        touch(view, MotionEvent.ACTION_DOWN, 120f, 60f)
        touch(view, MotionEvent.ACTION_UP, 120f, 60f)
        report("tap")
        touch(view, MotionEvent.ACTION_DOWN, 120f, 60f)
        // Eight diagonal steps of 10 px, ending where the finger lifts at (200, 140).
        for (step in 1..8) touch(view, MotionEvent.ACTION_MOVE, 120f + step * 10, 60f + step * 10)
        touch(view, MotionEvent.ACTION_UP, 200f, 140f)
        report("drag")
        File("target/color-pipette.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** A square picture of four blocks, row by row. */
        fun blocks(size: Int, vararg colors: Int): Bitmap = Bitmap.createBitmap(
                IntArray(size * size) { colors[it % size * 2 / size + it / size * 2 / size * 2] }, size, size, Bitmap.Config.ARGB_8888)

        fun touch(view: View, action: Int, x: Float, y: Float) {
            // Down time and event time are both now, so a test puts a delay between two touches by
            // advancing the clock.
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }
}
