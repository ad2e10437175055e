/*
 * Drives the pipette layer through a 200 px view at scale 1, so screen and picture coordinates
 * match, and checks where taps, drags and activation put the pipette, what the drawn screen shows
 * and which colours get sampled. Touches pass through the view like real input, and each draw runs
 * the renderer before the layer, which is what refreshes the sampled colour.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import java.time.Duration
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.example.ColorPipetteExample.Companion.blocks
import ly.img.android.pesdk.example.ColorPipetteExample.Companion.touch
import ly.img.android.pesdk.example.ColorPipetteView
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ly.img.android.pesdk"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorPipetteUILayerTest {
    // White, red / black, grey blocks of 100 px, shown at scale 1.
    private val view = ColorPipetteView(RuntimeEnvironment.getApplication(), blocks(200, Color.WHITE, Color.RED, Color.BLACK, Color.GRAY))
            .also { it.layout(0, 0, 200, 200) }
    /**
     * This is the instance that the layer and the renderer get from the view's handler, so what is
     * read here is their state.
     */
    private val state = view.stateHandler.getStateModel(ColorPipetteState::class.java)

    private fun assertPosition(x: Float, y: Float) {
        assertEquals(x, state.getPositionX(), 0.001f)
        assertEquals(y, state.getPositionY(), 0.001f)
    }

    /**
     * Down and up share one clock reading, so no delay lies between them.
     */
    private fun tap(x: Float, y: Float) {
        touch(view, ACTION_DOWN, x, y)
        touch(view, ACTION_UP, x, y)
    }

    /**
     * Drawing also runs the renderer, so calling this is what samples the colour at the current
     * position.
     */
    private fun screen() = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    @Test
    fun placeCentresOnTheFirstImageRectOnly() {
        assertPosition(100f, 100f)
        // The second layout halves the scale and shrinks the image rect, yet the first centring is
        // kept.
        view.layout(0, 0, 100, 100)
        assertPosition(100f, 100f)
    }

    @Test
    fun activateClampsAKeptPositionIntoTheLimits() {
        state.setPosition(-5f, 500f)
        view.layer.onActivated()
        assertPosition(0f, 199f)
    }

    @Test
    fun quickTapJumpsClampedAndSlowTapDoesNot() {
        tap(30f, 40f)
        assertPosition(30f, 40f)
        tap(30f, 250f)
        // The point 250 lies past the picture, so y is clamped to 199.
        assertPosition(30f, 199f)
        touch(view, ACTION_DOWN, 120f, 60f)
        // Held for 200 ms, the press no longer counts as a tap.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200))
        touch(view, ACTION_UP, 120f, 60f)
        assertPosition(30f, 199f)
    }

    @Test
    fun dragGoesHalfwayAndStopsAtTheLimitShiftingTheStart() {
        touch(view, ACTION_DOWN, 50f, 100f)
        touch(view, ACTION_MOVE, 90f, 100f)
        // The finger moved 40, aiming at 100 + 40 = 140, and the pipette goes halfway from 100, to
        // 120.
        assertPosition(120f, 100f)
        touch(view, ACTION_MOVE, 250f, 100f)
        // The aim 100 + 200 = 300 is clamped to 199, and halfway from 120 is 159.5.
        assertPosition(159.5f, 100f)
        // The start moved by the overshoot of 101, so going back 10 aims at 189.
        touch(view, ACTION_MOVE, 240f, 100f)
        assertPosition(174.25f, 100f)
        // Lifting after 190 px is no tap.
        touch(view, ACTION_UP, 240f, 100f)
        // The lift still steps halfway, from 174.25 to 181.625, instead of jumping.
        assertPosition(181.625f, 100f)
    }

    @Test
    fun pickAndDrawShowRingAndMagnifiedRoundPreview() {
        tap(95f, 95f)
        // Outside edit mode nothing covers the picture 49 px right of the pipette.
        assertEquals(Color.RED, screen().getPixel(144, 95))
        state.isInEditMode = true
        val screen = screen()
        assertEquals(Color.WHITE, state.color)
        // Picture x 110 is red, but the preview, magnified 90 / 21 times, still shows x 99.
        assertEquals(Color.WHITE, screen.getPixel(110, 95))
        assertEquals(Color.WHITE, screen.getPixel(144, 95))
        // The 90 px square around (95, 95) holds (135, 135), but about 57 px from its centre, so
        // it lies outside the round preview and the grey block shows.
        assertEquals(Color.GRAY, screen.getPixel(135, 135))
        // On the border the 3 × 3 mean mixes white and red.
        tap(100f, 50f)
        screen()
        assertEquals(Color.RED, state.color)
        // Each row of columns 99 to 101 has one white and two red pixels, so green and blue are 3
        // × 255 / 9 = 85.
        assertEquals(Color.rgb(255, 85, 85), state.smoothColor)
    }

    @Test
    fun crosshairTurnsBlackOnLightWhiteOnDarkAndMidGreyKeepsIt() {
        state.isInEditMode = true
        // Picks at (x, y) and draws, so the crosshair takes on that colour, then moves to grey and
        // reads the red channel 4 px above the pipette.
        fun armOverGreyAfter(x: Float, y: Float): Int {
            tap(x, y)
            screen()
            tap(150f, 150f)
            return Color.red(screen().getPixel(150, 146))
        }
        // Grey, 0x88, lies between both bounds, so the crosshair keeps black after white and white
        // after black.
        assertTrue(armOverGreyAfter(50f, 50f) < 0x70)
        assertTrue(armOverGreyAfter(50f, 150f) > 0xa0)
    }

    @Test
    fun hostQueriesAnswerFalse() {
        val event = TransformedMotionEvent.obtain(MotionEvent.obtain(0, 0, ACTION_DOWN, 0f, 0f, 0), view.layer.transformation)
        assertFalse(view.layer.isRelativeToCrop() || view.layer.doRespondOnClick(event))
    }
}
