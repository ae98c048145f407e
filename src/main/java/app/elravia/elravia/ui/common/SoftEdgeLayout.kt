package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import app.elravia.elravia.R

import kotlin.ranges.coerceIn

/**
 * A FrameLayout that can soften its bottom edge with a DST_OUT gradient mask
 * over the last [fadeLen] pixels. The fade is switched off
 * ([BOTTOM_FADE_ENABLED]), so the content is drawn unmasked.
 */
class SoftEdgeLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Default depth of 64dp in pixels (density 2.0 gives 128 px). A fadeLength attribute replaces
     * it in init.
     */
    private var fadeLen: Float = FADE_DP * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    private var shader: Shader? = null

    /** Whether the bottom edge should fade (the `bottomFade` attribute). */
    var bottomFade: Boolean = false

    init {
        setWillNotDraw(false)
        attrs?.let {
            // The typed array must be recycled once both values are read.
            val ta = context.obtainStyledAttributes(it, R.styleable.SoftEdgeLayout)
            bottomFade = ta.getBoolean(R.styleable.SoftEdgeLayout_bottomFade, false)
            fadeLen = ta.getDimension(R.styleable.SoftEdgeLayout_fadeLength, fadeLen)
            ta.recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient is in absolute y, so it is rebuilt on every size change. With h=1000 and
        // fadeLen=128 it runs from y=872 to y=1000.
        shader = LinearGradient(
                0f, h - fadeLen, 0f, h.toFloat(),
                maskColors(), STOPS, Shader.TileMode.CLAMP
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The bottom fade is disabled, so nothing is hidden.
        val amount = 0f
        // Amounts at or below 0.01 draw plainly and skip the offscreen layer.
        if (amount <= 0.01f) {
            super.dispatchDraw(canvas)
            return
        }
        // Draw the content into a layer, then punch the gradient out of its bottom band.
        val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)   // the content
        paint.shader = shader
        // Scales the whole mask. Amount 0.5 gives alpha 127, so even the bottom row stays half
        // visible.
        paint.alpha = (amount * 255).toInt()
        // DST_OUT erases the layer in proportion to the mask's alpha. The top of the band is kept
        // and the bottom row is cleared most.
        canvas.drawRect(0f, height - fadeLen, width.toFloat(), height.toFloat(), paint)
        // Restoring composites the masked layer back onto the canvas.
        canvas.restoreToCount(save)
    }

    /** Content still left to scroll below the visible part of [sc], in pixels. */
    private fun remaining(sc: View): Float {
        // RecyclerView reports range − offset − extent (3000 − 1200 − 800 = 1000). Other groups
        // use only their first child; with no child the result is 0.
        return when (sc) {
            is RecyclerView -> (sc.computeVerticalScrollRange() - sc.computeVerticalScrollOffset() -
                    sc.computeVerticalScrollExtent()).toFloat()
            is ViewGroup -> {
                val c = sc.getChildAt(0)
                if (c == null) 0f
                else (c.height + sc.paddingTop + sc.paddingBottom - sc.height - sc.scrollY).toFloat()
            }
            else -> 0f
        }
    }

    /** The first visible scrollable (RecyclerView / nested scroller) underneath. */
    private fun findScroller(v: View): View? {
        // Hidden or zero-height subtrees are skipped whole. The search is depth-first, so the
        // first match in child order wins.
        if (v.visibility != VISIBLE || v.height <= 0) return null
        if (v is RecyclerView || v is NestedScrollView || v is ScrollView) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                findScroller(v.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    /** Mask opacity per stop: nothing hidden at the top of the band, rising
     *  linearly to fully hidden at the bottom. */
    private fun maskColors(): IntArray {
        val n = STOPS.size
        val argb = IntArray(n)
        for (i in 0 until n) {
            val s = STOPS[i]
            // Stops run from 0 to 1, so alpha runs from 0 to 255; stop 0.5 gives 127.
            val a = (255f * s).toInt().coerceIn(0, 255)
            argb[i] = Color.argb(a, 0, 0, 0)
        }
        return argb
    }

    companion object {
        /** Off: [dispatchDraw] never masks the bottom edge. */
        private const val BOTTOM_FADE_ENABLED = false

        /** Default fade depth in dp. */
        private const val FADE_DP = 64f
        private const val MAX_HIDE = 1f

        /**
         * 17 even stops: 0, 1/16, …, 1. The same array gives both the positions and the alphas, so
         * opacity rises linearly.
         */
        private val STOPS = FloatArray(17) { it / 16f }
    }
}
