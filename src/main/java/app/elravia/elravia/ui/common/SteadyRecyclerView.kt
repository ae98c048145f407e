package app.elravia.elravia.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * RecyclerView, який у стані спокою не прокручується, поки палець
 * упевнено не зсунувся вертикально. Горизонтальні рухи тим часом
 * лишаються батьківському контейнеру свайпу.
 */
class SteadyRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Slop of 30 dp in pixels; at density 2.0 that is 60 px of vertical travel.
     */
    private val touchSlop = 30f * resources.displayMetrics.density
    private var downX = 0f
    private var downY = 0f
    /**
     * Starts unlocked, so events that arrive before any ACTION_DOWN are passed on unchanged.
     */
    private var unlocked = true

    private fun track(e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                // Якщо список уже прокручується, не блокуємо його; у спокої — блокуємо.
                unlocked = scrollState != SCROLL_STATE_IDLE
            }
            MotionEvent.ACTION_MOVE -> if (!unlocked) {
                val dx = abs(e.x - downX)
                val dy = abs(e.y - downY)
                // Розблоковуємо лише на виразний вертикальний рух.
                if (dy > touchSlop && dy > dx) unlocked = true
            }
            else -> {}
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        track(e)
        // While locked, the list does not intercept a move, so its children and the swiping parent
        // still receive it.
        if (e.actionMasked == MotionEvent.ACTION_MOVE && !unlocked) return false
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Tracking happens here too because intercept is skipped once the list handles the stream
        // itself; tracking the same DOWN twice only rewrites the same values.
        track(e)
        if (e.actionMasked == MotionEvent.ACTION_MOVE && !unlocked) {
            // Ковтаємо рух, щоб список на нього не реагував.
            return true
        }
        return super.onTouchEvent(e)
    }
}
