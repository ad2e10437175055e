package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Color
import java.util.concurrent.locks.ReentrantLock

/**
 * Position, mode and picked colour of the pipette.
 */
class ColorPipetteState {
    private var positionX = 0f
    private var positionY = 0f
    /**
     * Tells an unset position apart from one set to (0, 0).
     */
    private var hasPosition = false

    var isInEditMode = false

    /** The pixel under the pipette. */
    var color = 0
        private set

    /** Mean of the 3 × 3 pixels around the pipette. */
    var smoothColor = 0
        private set

    /** True until the colour is sampled at the current position. */
    var isColorDirty = true
        private set

    private val previewLock = ReentrantLock()
    private var preview: Bitmap? = null

    fun hasInitialPosition() = hasPosition

    fun setPosition(x: Float, y: Float) {
        positionX = x
        positionY = y
        hasPosition = true
    }

    fun getPositionX() = positionX

    fun getPositionY() = positionY

    fun setColorDirtyFlag() {
        isColorDirty = true
    }

    /** Locks the preview and returns it; call [unlockPreview] after. */
    fun lockPreview(): Bitmap? {
        previewLock.lock()
        return preview
    }

    fun unlockPreview() = previewLock.unlock()

    /** Takes the pixels around the pipette, its own pixel at the centre. */
    fun updatePreview(bitmap: Bitmap) {
        // Holding the lock keeps a reader between lockPreview and unlockPreview from seeing the
        // preview change mid-read; the lock is reentrant.
        lockPreview()
        try {
            preview = bitmap
            val centerX = bitmap.width / 2
            val centerY = bitmap.height / 2
            color = bitmap.getPixel(centerX, centerY)
            val sum = IntArray(4)
            // The bitmap must be at least 3 × 3, or getPixel throws; for 21 × 21 the window is
            // pixels 9 to 11.
            for (y in centerY - 1..centerY + 1) for (x in centerX - 1..centerX + 1) {
                val pixel = bitmap.getPixel(x, y)
                // Channel 0 is alpha, then red, green and blue.
                for (channel in 0..3) sum[channel] += pixel ushr (24 - 8 * channel) and 0xff
            }
            smoothColor = Color.argb(sum[0] / 9, sum[1] / 9, sum[2] / 9, sum[3] / 9)
            isColorDirty = false
        } finally {
            unlockPreview()
        }
    }
}
