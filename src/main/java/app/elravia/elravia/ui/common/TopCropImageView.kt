package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet

import com.google.android.material.imageview.ShapeableImageView

import kotlin.math.max

/**
 * Image scaled like CENTER_CROP but anchored to the top edge, so a tall picture in a short frame
 * keeps its top (where covers carry title and face) and loses only the bottom.
 */
class TopCropImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ShapeableImageView(context, attrs) {

    private val fit = Matrix()

    init {
        // Set after the XML attributes on purpose: the top anchor only works through the matrix.
        scaleType = ScaleType.MATRIX
    }

    /**
     * Refits after every layout. A new image of another size requests a layout, so this also
     * covers images that arrive later from a loader.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val d = drawable ?: return
        val vw = (width - paddingLeft - paddingRight).toFloat()
        val vh = (height - paddingTop - paddingBottom).toFloat()
        val dw = d.intrinsicWidth.toFloat()
        val dh = d.intrinsicHeight.toFloat()
        // Colour drawables have no intrinsic size; they fill the frame without a matrix anyway.
        if (vw <= 0f || vh <= 0f || dw <= 0f || dh <= 0f) return
        // The larger scale covers the frame in both directions, as CENTER_CROP does.
        val s = max(vw / dw, vh / dh)
        fit.setScale(s, s)
        // Centred horizontally; no vertical shift, so any overflow is cut at the bottom only.
        fit.postTranslate((vw - dw * s) / 2f, 0f)
        imageMatrix = fit
    }
}
