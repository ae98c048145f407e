/*
 * Fades, shrinks and shifts RecyclerView rows by their distance from a five-row zone starting at
 * the top padding. Each row's centre, activation and alpha go to the DotWaveView between
 * wave.begin and wave.end calls. attach registers scroll, child-attach and layout listeners that
 * each rerun apply, and detach removes them. The scroll listener sums dy into scrolled, which
 * becomes the wave offset only in loop mode.
 */
package app.elravia.elravia.ui.favorites

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.ui.common.DotWaveView

/**
 * Applies a wheel-like scale/fade to RecyclerView rows and drives a
 * [DotWaveView] alongside them. Changing [loop] resets the tracked scroll.
 */
class WaveScrollEffect(
  private val rv: RecyclerView,
  private val wave: DotWaveView,
) {
  var wheel = false
  var loop = false
    set(value) {
      // Only a real change clears scrolled, so the loop offset restarts from zero when the mode
      // flips.
      if (field != value) {
        field = value
        scrolled = 0f
      }
    }

  private val d = rv.resources.displayMetrics.density
  private var scrolled = 0f

  private val scrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
      scrolled += dy
      apply()
    }
  }

  // Detached rows are reset so recycled views come back at rest.
  private val childListener = object : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(view: View) = apply()
    override fun onChildViewDetachedFromWindow(view: View) {
      view.scaleX = 1f
      view.scaleY = 1f
      view.alpha = 1f
      view.translationY = 0f
      view.visibility = View.VISIBLE
    }
  }

  private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
    apply()
  }

  fun attach() {
    rv.addOnScrollListener(scrollListener)
    rv.addOnChildAttachStateChangeListener(childListener)
    rv.addOnLayoutChangeListener(layoutListener)
  }

  fun detach() {
    rv.removeOnScrollListener(scrollListener)
    rv.removeOnChildAttachStateChangeListener(childListener)
    rv.removeOnLayoutChangeListener(layoutListener)
  }

  private fun smooth(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
  }

  fun apply() {
    // Does nothing before the list has a height; the layout listener reruns apply once it does.
    if (rv.height == 0) return
    val first = if (rv.childCount > 0) rv.getChildAt(0) else null
    val cardLeft = rv.paddingStart.toFloat()

    if (!wheel || first == null) {
      // no wheel: reset all rows and mark only the first one on the wave
      for (i in 0 until rv.childCount) {
        rv.getChildAt(i).apply {
          scaleX = 1f
          scaleY = 1f
          alpha = 1f
          translationY = 0f
          visibility = View.VISIBLE
        }
      }
      wave.begin(0f, if (first != null) {
        first.top + first.height / 2f
      } else -1f, cardLeft)
      if (first != null) {
        wave.node(first.top + first.height / 2f, first.isActivated, 1f)
      }
      wave.end()
      return
    }

    val lp = first.layoutParams as ViewGroup.MarginLayoutParams
    // One slot is the first row's height plus its vertical margins, and every row is placed
    // against this pitch.
    val pitch = (first.height + lp.topMargin + lp.bottomMargin).toFloat()
    val zoneTop = rv.paddingTop.toFloat()
    // This is the middle of the five slots, without the last row's bottom margin. With pitch 100
    // and bottom margin 10, the centre sits 245 px below zoneTop.
    val center = zoneTop + (pitch * 5 - lp.bottomMargin) / 2f

    val wheelScroll = when {
      loop -> scrolled
      else -> {
        // Without loop, scroll is rebuilt from the layout. Position 3, pitch 100 and a first row
        // 40 px above zoneTop give 340.
        val pos = rv.getChildAdapterPosition(first)
        if (pos == RecyclerView.NO_POSITION) scrolled
        else pos * pitch + (zoneTop - first.top)
      }
    }
    wave.begin(wheelScroll, center, cardLeft)
    for (i in 0 until rv.childCount) {
      val v = rv.getChildAt(i)
      val rel = (v.top - zoneTop) / pitch
      // rel is a slot index from the zone top. Rows in slots 0 to 4 get away 0 and stay at full
      // size.
      val away = when {
        rel < 0 -> -rel
        rel > 4 -> rel - 4f
        else -> 0f
      }
      // Rows fade over 0.8 slots past the zone. rel 4.4 gives away 0.4 and smooth(0.5) = 0.5, so
      // alpha 0.5, scale about 0.968 and a drift of 6 dp downward.
      val k = smooth(away / FADE_RANGE)
      val alpha = 1f - k
      val scale = 1f - smooth(away.coerceAtMost(1f)) * 0.09f
      v.pivotX = 0f
      v.pivotY = v.height / 2f
      v.scaleX = scale
      v.scaleY = scale
      // rows outside the five visible slots drift outward as they fade
      v.translationY = (if (rel < 0) -1f else 1f) * k * SHIFT_DP * d
      v.alpha = alpha
      v.visibility = if (alpha <= 0.01f) View.INVISIBLE else View.VISIBLE
      wave.node(v.top + v.translationY + v.height / 2f, v.isActivated, alpha, alpha)
    }
    wave.end()
  }

  private companion object {
    const val FADE_RANGE = 0.8f
    const val SHIFT_DP = 12f
  }
}
