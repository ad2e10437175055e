package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.view.View
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Base of a layer drawn over the image by the host view.
 */
abstract class UILayer(protected val stateHandler: StateHandler) {
    /**
     * One instance per state class is shared through the handler, so the host and every layer read
     * the same show state.
     */
    protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    /** Image to screen; the host sets its values. */
    val transformation = Matrix()

    /** Display density; set here, before the subclass's paints read it. */
    protected val uiDensity: Float = Resources.getSystem().displayMetrics.density

    /** The view that shows the layer, handed on by the host. */
    var view: View? = null

    open fun onActivated() {}

    abstract fun onDrawUI(canvas: Canvas)

    abstract fun isRelativeToCrop(): Boolean

    abstract fun setImageRect(rect: Rect)

    open fun onMotionEvent(event: TransformedMotionEvent) {}

    abstract fun doRespondOnClick(event: TransformedMotionEvent): Boolean

    /**
     * Does nothing until the host sets view; postInvalidate may be called off the UI thread.
     */
    fun postInvalidateUi() {
        view?.postInvalidate()
    }
}
