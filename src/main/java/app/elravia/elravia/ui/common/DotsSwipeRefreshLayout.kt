package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A [SwipeRefreshLayout] whose own spinner is made invisible (transparent colors, alpha 0), with a
 * [DotsRefreshView] driven as the visible feedback instead.
 *
 * If refreshing is still on 30 s after the gesture is released, a watchdog turns it off.
 */
class DotsSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {
    var dots: DotsRefreshView? = null
    /** When set and returning false, pull-to-refresh is blocked. */
    var allow: (() -> Boolean)? = null
    private val spinner: View? = getChildAt(0)
    private val trigger = 130f * resources.displayMetrics.density
    /**
     * At the trigger distance the dots are only half faded in (fraction 0.5).
     */
    private val full = trigger * 2f // pull distance for a full dot fade-in
    private var downY = 0f
    private val watchdog = Runnable { if (isRefreshing) isRefreshing = false }

    init {
        setColorSchemeColors(Color.TRANSPARENT)
        setProgressBackgroundColorSchemeColor(Color.TRANSPARENT)
        setDistanceToTriggerSync(trigger.toInt())
        // getChildAt(0) is read during construction, so this targets whatever child exists at that
        // point.
        spinner?.alpha = 0f
    }

    /**
     * Claiming the child can scroll up keeps the base layout from starting a pull.
     */
    override fun canChildScrollUp(): Boolean = if (allow != null && !allow!!()) true else super.canChildScrollUp()
    override fun onDetachedFromWindow() { removeCallbacks(watchdog); super.onDetachedFromWindow() }

    override fun setOnRefreshListener(listener: OnRefreshListener?) {
        // Wrapping the listener starts the dots before the caller's refresh work runs.
        super.setOnRefreshListener(if (listener == null) null else OnRefreshListener {
            dots?.start()
            listener.onRefresh()
        })
    }

    // Keeps the dots in step with every change of the refreshing state.
    override fun setRefreshing(refreshing: Boolean) { super.setRefreshing(refreshing); sync() }

    private fun sync() {
        val d = dots ?: return
        if (isRefreshing) d.start() else d.stop()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // super runs first so isRefreshing already reflects this event.
        val r = super.dispatchTouchEvent(ev)
        val d = dots ?: return r
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> if (isEnabled && !isRefreshing && !canChildScrollUp()) d.setPull((ev.y - downY) / full)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Each release restarts the 30 s watchdog.
                if (isRefreshing) { d.start(); removeCallbacks(watchdog); postDelayed(watchdog, 30_000) }
                else if (d.visibility == View.VISIBLE) d.stop()
            }
        }
        return r
    }
}
