package app.elravia.elravia.ui.player

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import app.elravia.elravia.R

import kotlin.math.PI
import kotlin.math.sin

/**
 * Three bouncing bars shown while the now-playing art loads. It has no switch of its own: the
 * bars move whenever the view is shown and attached, so hiding it is all a caller does.
 */
class LoadingBarsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var phase = 0f
    /**
     * Created on start and dropped on stop. Nullable because onVisibilityChanged can run from the
     * View constructor, before any property of this class is initialised.
     */
    private var animator: ValueAnimator? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.accent) }
    private val rect = RectF()

    /** Runs the animation only while it can be seen, so a hidden loader costs no frames. */
    private fun sync() {
        if (isAttachedToWindow && isShown) {
            if (animator != null) return
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 900
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { phase = it.animatedValue as Float; invalidate() }
                start()
            }
        } else {
            animator?.cancel()
            animator = null
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); sync() }

    /** Cancels the endless animator so it does not outlive the view. */
    override fun onDetachedFromWindow() { animator?.cancel(); animator = null; super.onDetachedFromWindow() }

    /** Also fires when an ancestor is hidden or shown, which isShown in [sync] accounts for. */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        sync()
    }

    override fun onDraw(canvas: Canvas) {
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        // Five slots as in EqBarsView: bars in slots 0, 2 and 4, gaps in 1 and 3.
        val barW = w / 5f
        for (i in 0 until 3) {
            // Out of phase per bar; each height runs 0.3..1.0 of the view so no bar vanishes.
            val s = sin(2.0 * PI * (phase + i / 3f)).toFloat()
            val frac = 0.3f + 0.7f * (0.5f + 0.5f * s)
            val left = paddingLeft + barW * (i * 2)
            // Centred vertically, so the bars grow both ways like a level meter on a loader.
            val top = paddingTop + h * (1f - frac) / 2f
            rect.set(left, top, left + barW, top + h * frac)
            canvas.drawRoundRect(rect, barW / 2f, barW / 2f, paint)
        }
    }
}
