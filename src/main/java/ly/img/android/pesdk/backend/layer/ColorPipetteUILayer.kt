/*
 * Draws a magnifier-style color pipette over the image and moves it by touch, keeping its position
 * in the shared ColorPipetteState. setImageRect gives the pipette the image center when it has no
 * position yet, and onActivated clamps an existing position into the visible image region.
 * onMotionEvent handles three cases: a quick short tap jumps the pipette, a checkpoint records a
 * drag baseline, and other events drag the pipette with smoothing. Every event then marks the
 * color dirty and requests a redraw. onDrawUI paints a colored ring, the preview bitmap clipped to
 * a circle, outlines and a crosshair whose black or white tint follows the picked color's
 * luminance.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import kotlin.jvm.JvmField
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.ColorValue
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.VectorUtils

/**
 * UI layer that draws the color pipette preview and lets the user move the pipette over the image.
 */
class ColorPipetteUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {
    private val colorPipetteState: ColorPipetteState = stateHandler.getStateModel(ColorPipetteState::class.java)

    /**
     * Set only on checkpoint events: the time opens the tap window, and the positions are the base
     * that drag differences are added to.
     */
    private var startTime: Long = 0
    private var startPosX = 0f
    private var startPosY = 0f

    /**
     * The rect that [limits] reuses on every read.
     */
    private val limitsRect = MultiRect.permanent()

    /**
     * Gets limits.
     *
     * @return the limits
     */
    val limits: MultiRect
        get() {
            // Right and bottom are pulled in by one and rounded, so a clamped position stays on
            // the last whole pixel of the visible image. The same rect instance is refilled and
            // returned on each read.
            showState.getVisibleImageRegion(transformation, limitsRect)
            limitsRect.setBottom(limitsRect.getBottom() - 1)
            limitsRect.setRight(limitsRect.getRight() - 1)
            limitsRect.roundValues()
            return limitsRect
        }

    override fun onActivated() {
        super.onActivated()
        val limits = limits
        // Without an initial position nothing is clamped here, because setImageRect will later
        // place the pipette at the image center.
        if (colorPipetteState.hasInitialPosition()) {
            colorPipetteState.setPosition(
                    MathUtils.clamp(colorPipetteState.getPositionX(), limits.left, limits.right),
                    MathUtils.clamp(colorPipetteState.getPositionY(), limits.top, limits.bottom),
            )
        }
    }

    /**
     * Builds a square of side 2 × radiusInDPI × uiDensity centered on the pipette, e.g. 45 dp at
     * density 2 gives 180 px. The rect comes from a pool, so the caller must recycle it, as
     * onDrawUI does at its end.
     */
    private fun obtainPreviewMultiRect(): MultiRect {
        val density = uiDensity
        val left = -radiusInDPI * density
        val top = -radiusInDPI * density
        val right = radiusInDPI * density
        val bottom = radiusInDPI * density
        val rect = MultiRect.obtain(left, top, right, bottom)
        rect.setCenter(colorPipetteState.getPositionX(), colorPipetteState.getPositionY())
        return rect
    }

    private val layerSavePaint = Paint().also {
        it.isAntiAlias = true
        it.isFilterBitmap = true
    }
    private val previewPaint = Paint().also {
        // SRC_IN keeps the preview bitmap only where the white mask circle was already drawn,
        // which clips the square bitmap to a circle.
        it.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        it.isAntiAlias = true
        // With filtering off, the scaled-up preview keeps hard pixel edges instead of being
        // smoothed.
        it.isFilterBitmap = false
    }
    private val maskPaint = Paint().also {
        it.isAntiAlias = true
        it.isFilterBitmap = true
    }

    private val ringPaint = Paint().also {
        it.style = Paint.Style.FILL
        // This color is only an initial value; onDrawUI replaces it with the smoothed pipette
        // color each frame.
        it.color = 0x66_ffffffL.ColorValue()
        it.isAntiAlias = true
        it.isFilterBitmap = true
    }

    override fun onDrawUI(canvas: Canvas) {
        if (colorPipetteState.isInEditMode) {
            val rect = obtainPreviewMultiRect()

            val centerX = rect.centerX()
            val centerY = rect.centerY()
            val ringRadius = ringRadiusInDPI * uiDensity

            // The ring radius is 53 dp against the 45 dp preview, so an 8 dp band of the picked
            // color shows around the magnifier.
            ringPaint.color = colorPipetteState.smoothColor
            canvas.drawCircle(centerX, centerY, ringRadius, ringPaint)

            // The separate layer makes SRC_IN composite against the mask circle alone and not
            // against whatever is already on the canvas.
            canvas.saveLayer(rect, layerSavePaint, Canvas.ALL_SAVE_FLAG)

            val maskRadius = radiusInDPI * uiDensity

            maskPaint.color = Color.WHITE
            canvas.drawCircle(centerX, centerY, maskRadius, maskPaint)

            colorPipetteState.lockPreview()?.let {
                canvas.drawBitmap(it, null, rect, previewPaint)
            }
            // Unlock runs even when lockPreview returned no bitmap.
            colorPipetteState.unlockPreview()
            // Restoring merges the clipped preview layer back onto the canvas.
            canvas.restore()

            canvas.drawCircle(rect.centerX(), rect.centerY(), radiusInDPI * uiDensity, outlinePaint)
            canvas.drawCircle(rect.centerX(), rect.centerY(), ringRadiusInDPI * uiDensity, outlinePaint)

            // Each crosshair arm starts 2 dp from the center and is 3 dp long; at density 2 the
            // arms run from 4 px to 10 px.
            val offset = 2 * uiDensity
            val offsetAndLength = 3 * uiDensity + offset
            canvas.drawLine(rect.centerX(), rect.centerY() - offset, rect.centerX(), rect.centerY() - offsetAndLength, dotPaint)
            canvas.drawLine(rect.centerX(), rect.centerY() + offset, rect.centerX(), rect.centerY() + offsetAndLength, dotPaint)
            canvas.drawLine(rect.centerX() - offset, rect.centerY(), rect.centerX() - offsetAndLength, rect.centerY(), dotPaint)
            canvas.drawLine(rect.centerX() + offset, rect.centerY(), rect.centerX() + offsetAndLength, rect.centerY(), dotPaint)

            rect.recycle()
        }
    }

    override fun isRelativeToCrop(): Boolean {
        return false
    }

    override fun setImageRect(rect: Rect) {
        // An existing position is kept, so a new image rect never overrides where the user left
        // the pipette.
        if (!colorPipetteState.hasInitialPosition()) {
            colorPipetteState.setPosition(rect.exactCenterX(), rect.exactCenterY())
        }
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        super.onMotionEvent(event)
        val screenEvent = event.screenEvent
        val differenceMultitouch = screenEvent.transformDifference
        val limits = limits

        // A tap counts only if it comes within 150 ms of the last checkpoint and moved less than
        // 20 dp, e.g. under 60 px at density 3.
        if (event.hasClicked() && 150 > System.currentTimeMillis() - startTime &&
                20 * uiDensity > VectorUtils.distance(0f, 0f, differenceMultitouch.xDiff, differenceMultitouch.yDiff)) {
            val point = screenEvent.getPosition(0)
            // Subtracting the accumulated difference from the current pointer position gives the
            // point where the touch began.
            val x = point[0] - differenceMultitouch.xDiff
            val y = point[1] - differenceMultitouch.yDiff


            // move the pipette to the tapped point
            colorPipetteState.setPosition(
                    MathUtils.clamp(x, limits.left, limits.right),
                    MathUtils.clamp(y, limits.top, limits.bottom))
        } else if (event.isCheckpoint) {
            startTime = System.currentTimeMillis()
            startPosX = colorPipetteState.getPositionX()
            startPosY = colorPipetteState.getPositionY()
        } else {
            // While dragging, the target is the checkpoint position plus the total finger movement
            // since then.
            var newPositionX = startPosX + differenceMultitouch.xDiff
            var newPositionY = startPosY + differenceMultitouch.yDiff

            // On overshoot the baseline shifts by the excess, so reversing direction moves the
            // pipette at once. With left 0, start 10 and diff -30, the target -20 is clamped to 0
            // and start becomes 30. A later diff of -25 then gives 5.
            if (limits.left > newPositionX) {
                startPosX += limits.left - newPositionX
                newPositionX = limits.left
            }
            if (limits.right < newPositionX) {
                startPosX += limits.right - newPositionX
                newPositionX = limits.right
            }
            if (limits.top > newPositionY) {
                startPosY += limits.top - newPositionY
                newPositionY = limits.top
            }
            if (limits.bottom < newPositionY) {
                startPosY += limits.bottom - newPositionY
                newPositionY = limits.bottom
            }

            // Each event moves the pipette halfway to its target, e.g. from 100 toward 200 lands
            // at 150, which damps jitter.
            val weight = 0.5f
            colorPipetteState.setPosition(
                    colorPipetteState.getPositionX() * (1f - weight) + newPositionX * weight,
                    colorPipetteState.getPositionY() * (1f - weight) + newPositionY * weight,
            )
        }
        // This runs for every event type, so the color is resampled after taps, checkpoints and
        // drags alike.
        colorPipetteState.setColorDirtyFlag()
        // These pooled objects are not used after this point and go back to their pools.
        differenceMultitouch.recycle()
        screenEvent.recycle()
        postInvalidateUi()
    }

    /**
     * Taps are handled in [onMotionEvent], not as clicks.
     *
     * @param event the event
     * @return the boolean
     */
    override fun doRespondOnClick(event: TransformedMotionEvent) = false

    /**
     * Whether the crosshair and outlines are drawn black.
     */
    private var crosshairColorBlack = false
    private fun isCrosshairColorBlack() = run {
        // The red, green and blue channels are weighted with the Rec. 709 luma coefficients, then
        // rounded and scaled to 0–1. Pure white gives 255, which becomes 1.0.
        val luminance = Math.round(
                (0.2126f * Color.red(colorPipetteState.color)
                        + 0.7152f * Color.green(colorPipetteState.color)
                        + 0.0722f * Color.blue(colorPipetteState.color))) / 255f
        // Hysteresis: the tint switches to black above 0.7 and back to white below 0.3, and stays
        // unchanged in between, which stops flicker near mid-gray.
        if (!crosshairColorBlack && luminance > 0.7f) {
            crosshairColorBlack = true
        } else if (crosshairColorBlack && luminance < 0.3f) {
            crosshairColorBlack = false
        }
        crosshairColorBlack
    }

    /**
     * Gets dot paint obj.
     *
     * @return the dot paint obj
     */
    private val dotPaintObj = Paint().also {
        it.style = Paint.Style.STROKE
        // The stroke width is fixed from uiDensity when the layer is constructed.
        it.strokeWidth = 2f * uiDensity
        it.isAntiAlias = true
        it.isFilterBitmap = true
    }
    private val dotPaint: Paint
        get() {
            // The getter re-evaluates luminance on every read, so each crosshair line fetch
            // recomputes the tint.
            val color = when (isCrosshairColorBlack()) {
                true -> 0x66_000000L.ColorValue()
                false -> 0x66_ffffffL.ColorValue()
            }
            dotPaintObj.color = color
            return dotPaintObj
        }


    /**
     * Gets outline paint obj.
     *
     * @return the outline paint obj
     */
    private val outlinePaintObj = Paint().also {
        it.style = Paint.Style.STROKE
        it.strokeWidth = 1f * uiDensity
        it.isAntiAlias = true
        it.isFilterBitmap = true
    }

    /**
     * Gets outline paint.
     *
     * @return the outline paint
     */
    private val outlinePaint: Paint
        get() {
            val color = when (isCrosshairColorBlack()) {
                true -> 0x29_000000L.ColorValue()
                false -> 0x29_ffffffL.ColorValue()
            }
            outlinePaintObj.color = color
            return outlinePaintObj
        }

    /**
     * The radii are in dp and are multiplied by uiDensity wherever they are drawn or measured.
     */
    companion object {
        /**
         * The constant radiusInDPI.
         */
        @JvmField
        val radiusInDPI = 45

        /**
         * The constant ringRadiusInDPI.
         */
        @JvmField
        val ringRadiusInDPI = 53
    }
}
