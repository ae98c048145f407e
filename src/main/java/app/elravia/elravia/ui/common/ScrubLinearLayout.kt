package app.elravia.elravia.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import kotlin.math.abs

/** Whole-row horizontal-scrub gesture detector: a LinearLayout that takes over a horizontal drag
 *  even when the drag starts on a child that would otherwise consume the touch stream. Once a
 *  drag is recognised as horizontal, the parent is told not to intercept and the movement is
 *  reported to [listener]. A gesture that never becomes a horizontal drag falls through to
 *  `super.onTouchEvent()`, so ordinary taps keep working. */
class ScrubLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface Listener {
        /** `fraction` is the scrub's current horizontal travel from the drag's own start point,
         *  as a share of this row's width, clamped to -1..1. */
        fun onScrub(fraction: Float)
        fun onScrubStart()
        /** `commit` = the gesture finished with `ACTION_UP` rather than being aborted with
         *  `ACTION_CANCEL`. */
        fun onScrubEnd(commit: Boolean)
    }

    var listener: Listener? = null

    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    private var downX = 0f
    private var downY = 0f
    private var scrubbing = false

    private fun isHorizontalDrag(ev: MotionEvent): Boolean {
        val dx = abs(ev.x - downX)
        val dy = abs(ev.y - downY)
        // Only a decisively horizontal drag counts: past twice the touch slop and at least
        // 1.5x wider than tall.
        return dx > slop * 2 && dx > dy * 1.5f
    }

    private fun begin(ev: MotionEvent) {
        scrubbing = true
        // Keeps an enclosing scroll container from stealing a drag already judged horizontal.
        parent?.requestDisallowInterceptTouchEvent(true)
        // Synthetic ACTION_CANCEL so this view drops its own pending press handling before
        // scrub-mode moves flow through onTouchEvent below.
        val cancel = MotionEvent.obtain(ev)
        cancel.action = MotionEvent.ACTION_CANCEL
        super.onTouchEvent(cancel)
        cancel.recycle()
        listener?.onScrubStart()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; scrubbing = false
            }
            MotionEvent.ACTION_MOVE -> if (!scrubbing && isHorizontalDrag(ev)) {
                begin(ev)
                // Returning true makes the framework send ACTION_CANCEL to the child that held the
                // touch and route the rest of the gesture to onTouchEvent here.
                return true
            }
        }
        return scrubbing
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This is reached only when no child consumed ACTION_DOWN, so the start point is
                // recorded here instead.
                downX = ev.x; downY = ev.y; scrubbing = false
            }
            MotionEvent.ACTION_MOVE -> if (!scrubbing && isHorizontalDrag(ev)) {
                begin(ev)
            }
        }
        if (!scrubbing) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            // Skips the update while the row is unmeasured, which avoids division by zero.
            MotionEvent.ACTION_MOVE -> if (width > 0) {
                // Travel is measured from the ACTION_DOWN point, not from where scrubbing began.
                // For example, with width 400, a finger 100 px left of the down point gives -0.25.
                listener?.onScrub(((ev.x - downX) / width).coerceIn(-1f, 1f))
            }
            MotionEvent.ACTION_UP -> {
                scrubbing = false
                listener?.onScrubEnd(commit = true)
            }
            MotionEvent.ACTION_CANCEL -> {
                scrubbing = false
                listener?.onScrubEnd(commit = false)
            }
        }
        // During a scrub every event is consumed and none reach super.
        return true
    }
}
