/*
 * A small three-dot indicator with two modes, told apart by whether anim is null. While anim is
 * null, setPull maps a 0..1 drag fraction onto the view's alpha, its downward offset and the dot
 * size. start creates an endlessly repeating 0..1 animator whose value becomes phase, and onDraw
 * turns phase into staggered bounces. stop cancels that loop, fades alpha over 160 ms and posts
 * hide to set GONE afterwards. cancelFade cancels a pending fade and hide, so setPull or start can
 * take over mid-fade.
 */
package app.elravia.elravia.ui.common

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import app.elravia.elravia.R
import kotlin.math.max
import kotlin.math.sin

/**
 * A bouncing three-dot pull-to-refresh indicator.
 *
 * While dragging it fades in, grows and moves down with the pull ([setPull]); when the refresh fires
 * it starts a looping bounce ([start]), and [stop] fades it out over 160 ms before hiding it.
 */
class DotsRefreshView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val d = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.accent) }
    private val r = 4.5f * d
    private val gap = 14f * d
    private val lift = 10f * d
    private var pull = 0f
    private var phase = 0f
    private var anim: ValueAnimator? = null
    private var fading = false
    /**
     * GONE is only set if no loop has started since stop, so a start() that comes before the
     * delayed runnable keeps the view shown.
     */
    private val hide = Runnable { fading = false; if (anim == null) visibility = GONE }
    init { visibility = GONE }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // The size ignores the specs: the width fits three dots 14 dp apart plus 8 dp of margin
        // (28 + 9 + 8 = 45 dp).
        setMeasuredDimension((2 * gap + 2 * r + 8 * d).toInt(), (2 * r + lift + 8 * d).toInt())
    }

    /** Pull feedback 0..1 — moves and fades with the drag; ignored while the bounce loop runs. */
    fun setPull(fraction: Float) {
        if (anim != null) return
        // Without this, an unfinished fade-out would keep pulling alpha toward 0 and override the
        // alpha set below.
        cancelFade()
        pull = fraction.coerceIn(0f, 1f)
        visibility = if (pull > 0f) VISIBLE else GONE
        alpha = pull
        translationY = pull * 36f * d
        invalidate()
    }

    fun start() {
        if (anim != null) return
        cancelFade()
        visibility = VISIBLE
        alpha = 1f
        translationY = 36f * d
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun stop() {
        anim?.cancel(); anim = null
        pull = 0f
        fading = true
        animate().alpha(0f).setDuration(160).start()
        removeCallbacks(hide)
        // The 200 ms delay is longer than the 160 ms fade, so hiding happens after the dots are
        // already transparent.
        postDelayed(hide, 200)
    }

    private fun cancelFade() {
        removeCallbacks(hide)
        if (fading) { fading = false; animate().cancel() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(hide)
        anim?.cancel(); anim = null
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val baseY = height - r - 4 * d
        for (i in 0 until 3) {
            // Each dot lags the previous one by 0.17 of a cycle, and adding 1 keeps the value
            // non-negative before the modulo; e.g. phase 0.1 for i = 2 gives (0.1 - 0.34 + 1) % 1
            // = 0.76.
            val t = if (anim != null) (phase - i * 0.17f + 1f) % 1f else 0f
            // The negative half of the sine is clamped to 0, so each dot rests on the baseline for
            // half of every cycle.
            val up = if (anim != null) max(0f, sin(t * Math.PI * 2).toFloat()) else 0f
            // The radius grows from 0.6r at pull 0 to the full r at pull 1; while looping,
            // coerceAtLeast(1f) forces full size.
            canvas.drawCircle(cx + (i - 1) * gap, baseY - lift * up, r * (0.6f + 0.4f * pull.coerceAtLeast(if (anim != null) 1f else 0f)), paint)
        }
    }
}
