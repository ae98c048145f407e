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
 * Tiny three-bar "equalizer" used on now-playing song rows.
 * - playing = true  → bars animate (heights bounce out of phase)
 * - playing = false → bars frozen at a low static height
 * The animation only runs while playing and attached to a window.
 */
class EqBarsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var playing = false
        set(value) { field = value; if (value) start() else stop(); invalidate() }

    /** Sets [playing], for the callers that use the setter-call form; its JVM name keeps it apart from the property's setter. */
    @JvmName("playIf") fun setPlaying(value: Boolean) { playing = value }

    private var phase = 0f
    private var animator: ValueAnimator? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.accent) }
    private val rect = RectF()

    private fun start() {
        // Prevents a second animator, and never starts while detached; onAttachedToWindow starts
        // it later.
        if (animator != null || !isAttachedToWindow) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun stop() { animator?.cancel(); animator = null }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (playing) start() }
    /**
     * Cancels the endless animator so it does not keep running after the view is gone.
     */
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The width is split into five slots: bars fill slots 0, 2 and 4, with gaps in 1 and 3.
        val barW = w / 5f
        for (i in 0 until 3) {
            val frac = if (playing) {
                // Out-of-phase sine wave per bar → lively, non-synced bounce.
                val s = sin(2.0 * PI * (phase + i / 3f)).toFloat()
                // Maps s from -1..1 to 0.25..1.0 of the height, so a bar never fully vanishes.
                0.25f + 0.75f * (0.5f + 0.5f * s)
            } else {
                // Gives frozen heights of 0.35, 0.45 and 0.55.
                0.35f + 0.1f * i   // static small/uneven bars when paused
            }
            val left = barW * (i * 2)
            rect.set(left, h * (1f - frac), left + barW, h)
            // A radius of half the bar width fully rounds both ends.
            canvas.drawRoundRect(rect, barW / 2f, barW / 2f, paint)
        }
    }
}
