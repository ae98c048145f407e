/*
 * Custom view that draws a vertical track and a round thumb, and turns touch position into a
 * stepped integer value. Touches call update, which maps y to a fraction of the track, snaps it to
 * step, and reports only actual changes through onChange. scaleTo animates the thumb size and
 * animateTo animates the value. Both share the same cancel-then-restart pattern, so a new
 * animation always starts from the current on-screen state.
 */
package app.elravia.elravia.ui.common

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

import androidx.core.content.ContextCompat

import app.elravia.elravia.R

import kotlin.math.roundToInt

/**
 * min~max 범위의 값을 step 단위로 고르는 세로 슬라이더(아래가 min, 위가 max).
 *
 * - 트랙: mini_track 색 4dp, 끝 라운드.
 * - 썸: 흰색 채움 + 어두운 단색 링 + 중심 닷(반지름의 0.28).
 * - 드래그 중 썸이 overshoot 로 1.25배 커졌다가 손을 떼면 원래 크기로 돌아온다.
 */
class VerticalSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var min = -1200
    var max = 1200
    var step = 100
    var value = 0
        set(v) { field = v.coerceIn(min, max); invalidate() }
    var onChange: ((Int) -> Unit)? = null

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.mini_track)
        strokeCap = Paint.Cap.ROUND
        strokeWidth = context.dp(4).toFloat()
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    // 링과 중심 닷은 어두운 단색(#111111)
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF111111.toInt()
        style = Paint.Style.STROKE
        strokeWidth = context.dp(2) + 1f
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF111111.toInt() }

    private val thumbR = context.dp(9).toFloat()
    private var thumbScale = 1f
    private var scaleAnim: ValueAnimator? = null
    private var moveAnim: ValueAnimator? = null

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        // The track ends are inset by the thumb radius so the thumb never draws past the padding
        // at either extreme.
        val top = paddingTop + thumbR
        val bottom = height - paddingBottom - thumbR
        canvas.drawLine(cx, top, cx, bottom, trackPaint)
        // coerceAtLeast(1) avoids dividing by zero when min equals max. With the defaults and
        // value 0, frac is 0.5, which places the thumb mid-track.
        val frac = (value - min).toFloat() / (max - min).coerceAtLeast(1)
        val cy = bottom - frac * (bottom - top)
        val r = thumbR * thumbScale
        canvas.drawCircle(cx, cy, r, fillPaint)
        // Insetting by half the stroke keeps the ring inside the filled circle's outline.
        canvas.drawCircle(cx, cy, r - ringPaint.strokeWidth / 2f, ringPaint)
        canvas.drawCircle(cx, cy, r * 0.28f, dotPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true) // 부모가 터치를 가로채지 못하게
                // Stops a running animateTo so it cannot overwrite the value the finger sets.
                moveAnim?.cancel()
                scaleTo(1.25f)
                update(event.y)
            }
            MotionEvent.ACTION_MOVE -> update(event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                scaleTo(1f)
            }
        }
        return true
    }

    private fun update(y: Float) {
        val top = paddingTop + thumbR
        val bottom = height - paddingBottom - thumbR
        // y above the track clamps to 1 and below clamps to 0. A touch three quarters of the way
        // up gives 0.75, so raw is 600 and snapped is 600.
        val frac = ((bottom - y) / (bottom - top)).coerceIn(0f, 1f)
        val raw = min + frac * (max - min)
        // roundToInt rounds halves upward, so raw -150 gives -1.5, which becomes -1, and snapped
        // is -100.
        val snapped = ((raw / step).roundToInt() * step).coerceIn(min, max)
        if (snapped != value) {
            value = snapped
            onChange?.invoke(snapped)
        }
    }

    private fun scaleTo(target: Float) {
        scaleAnim?.cancel()
        // Starting from the current thumbScale keeps the size continuous when a press or release
        // interrupts a running scale animation.
        scaleAnim = ValueAnimator.ofFloat(thumbScale, target).apply {
            duration = 200
            interpolator = OvershootInterpolator(2f)
            addUpdateListener {
                thumbScale = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** 값을 target(범위로 제한)까지 420ms 감속 애니메이션으로 이동. onChange 는 호출하지 않음. */
    fun animateTo(target: Int) {
        moveAnim?.cancel()
        moveAnim = ValueAnimator.ofInt(value, target.coerceIn(min, max)).apply {
            duration = 420
            interpolator = DecelerateInterpolator(1.8f)
            // Goes through the value setter, so each frame is clamped and redrawn.
            addUpdateListener { value = it.animatedValue as Int }
            start()
        }
    }
}
