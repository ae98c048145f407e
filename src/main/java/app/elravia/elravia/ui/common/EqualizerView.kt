/*
 * Draws three rounded white bars centered in the view; while playing, their heights pulse out of
 * step, and otherwise they stay at a fixed short height. setPlaying sets the running flag and
 * calls updateAnimator, which runs a looping 900 ms animator only while the view is attached to a
 * window. The attach and detach hooks start and drop that animator. Each frame stores phase and
 * redraws, and onDraw turns phase into bar heights.
 */
package app.elravia.elravia.ui.common

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.sin

/**
 * Simple 3-bar playback equalizer: animates when playing, static when paused.
 */
class EqualizerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val rect = RectF()
    private var phase = 0f
    private var running = false
    private var animator: ValueAnimator? = null

    fun setPlaying(playing: Boolean) {
        // Repeated calls with the same state return here, so a second animator is never created.
        if (running == playing) return
        running = playing
        updateAnimator()
        invalidate()
    }

    private fun updateAnimator() {
        // When detached, starting waits; onAttachedToWindow calls this again.
        if (running && isAttachedToWindow) {
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 900; repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener { phase = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
        } else {
            animator?.cancel(); animator = null
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); updateAnimator() }
    override fun onDetachedFromWindow() { animator?.cancel(); animator = null; super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val barW = context.dp(3).toFloat()
        val gap = context.dp(2).toFloat()
        val totalW = 3 * barW + 2 * gap
        var left = (width - totalW) / 2f
        val maxH = height * 0.42f
        // For a height of 100, maxH is 42 and minH is 12.6.
        val minH = maxH * 0.3f
        for (i in 0 until 3) {
            val h = if (running) {
                // Each bar lags by a quarter cycle: at phase 0 the sines are 0, 1 and about 0, so
                // the middle bar is tallest.
                val p = sin((phase + i * 0.25f) * 2 * Math.PI).toFloat() // -1..1
                val norm = (p + 1f) / 2f
                minH + (maxH - minH) * norm
            } else minH
            // This equals the center minus h/2, so the bar is centered vertically.
            val top = (height + h) / 2f - h  // grow up/down from center
            rect.set(left, top, left + barW, (height + h) / 2f)
            canvas.drawRoundRect(rect, barW / 2f, barW / 2f, paint)
            left += barW + gap
        }
    }
}
