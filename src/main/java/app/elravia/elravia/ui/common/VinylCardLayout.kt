package app.elravia.elravia.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.min

/**
 * The card hero: a vinyl disc (child 0) and a second square view (child 1),
 * both laid out on a 205 x 145 design grid scaled to fit and centred.
 *
 * The footprint lands:
 *  1. the disc's two inner children sized relative to the grid scale,
 *  2. the second child at the left edge, 5 units down, and
 *  3. the disc toward the upper-right.
 */
class VinylCardLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val w = (right - left).toFloat()
    val h = (bottom - top).toFloat()
    // A 410 x 200 frame gives s = min(2, 1.38) = 1.38, so the grid is 283 x 200 and ox = 63.6
    // centres it.
    val s = min(w / HERO_W, h / HERO_H)
    // Child 0 must be a ViewGroup holding two children with FrameLayout params.
    if (w <= 0f || h <= 0f || childCount < 2) return

    val ox = (w - HERO_W * s) / 2f
    val oy = (h - HERO_H * s) / 2f
    val disc = getChildAt(0) as ViewGroup

    // 1. disc's inner children: a 44-unit label and a small centre dot
    (disc.getChildAt(0).layoutParams as LayoutParams).apply {
      // Set before the disc is measured below, so the new sizes apply in this same pass.
      width = (44f * s).toInt()
      height = width
    }
    (disc.getChildAt(1).layoutParams as LayoutParams).apply {
      width = (6f * s).toInt().coerceAtLeast(2)
      height = width
    }

    // 3. disc toward the upper-right
    place(disc, ox + 75f * s, oy + 10f * s, (130f * s).toInt())

    // 2. second child at the left edge, 5 units down
    place(getChildAt(1), ox, oy + 5f * s, (140f * s).toInt())
  }

  private fun place(v: View, x: Float, y: Float, size: Int) {
    // EXACTLY makes the child take this size whatever its own layout params ask.
    val spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
    v.measure(spec, spec)
    v.layout(x.toInt(), y.toInt(), x.toInt() + size, y.toInt() + size)
  }

  private companion object {
    const val HERO_W = 205f
    const val HERO_H = 145f
  }
}
