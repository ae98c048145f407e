package app.elravia.elravia.ui.common

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A vinyl record, drawn on a 65-unit ring grid scaled to the bounds.
 *
 * Grooves and ring walls are stroked circles over a filled disc, with
 * alternating faint grooves, darker gap rings, a radial sheen and a filled
 * centre label.
 */
class VinylDrawable : Drawable() {

  private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  private val glint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val path = Path()
  private val box = RectF()

  override fun draw(canvas: Canvas) {
    val b = bounds
    val cx = b.exactCenterX()
    val cy = b.exactCenterY()
    // One grid unit. Radius 65 fills the shorter side, so 130 x 200 bounds give u = 1.
    val u = minOf(b.width(), b.height()) / 2f / UNITS

    // disc body, thin grooves, gap rings, outer wall, inner wall
    fill.color = Color.parseColor("#0C0C0D")
    canvas.drawCircle(cx, cy, UNITS * u, fill)

    line.strokeWidth = 0.6f * u
    var r = 29f
    var i = 0
    // Radii 29, 30.5 … 60.5 give 22 grooves, with even ones (alpha 13) brighter than odd ones
    // (alpha 4).
    while (r < 61f) {
      line.color = Color.argb(if (i % 2 == 0) 13 else 4, 255, 255, 255)
      canvas.drawCircle(cx, cy, r * u, line)
      r += 1.5f
      i++
    }

    line.strokeWidth = 1.8f * u
    line.color = Color.argb(242, 5, 5, 5)
    // Drawn after the grooves so the dark gap rings cover them.
    for (g in GAPS) canvas.drawCircle(cx, cy, g * u, line)

    line.strokeWidth = 3f * u
    line.color = Color.parseColor("#050505")
    canvas.drawCircle(cx, cy, 63.5f * u, line)

    line.strokeWidth = 5f * u
    line.color = Color.parseColor("#070707")
    canvas.drawCircle(cx, cy, 26f * u, line)

    // diagonal light bands
    glint.color = Color.argb(13, 255, 255, 255)
    // Wedges run from the centre out to radius 63. Nested widths stack alpha, so each band is
    // brightest in its middle. Centres 180 degrees apart put the bands opposite each other.
    box.set(cx - 63f * u, cy - 63f * u, cx + 63f * u, cy + 63f * u)
    for (centre in CENTRES) for (w in WIDTHS) {
      path.reset()
      path.moveTo(cx, cy)
      path.arcTo(box, centre - w / 2f, w)
      path.close()
      canvas.drawPath(path, glint)
    }

    // outer rim edge and centre label
    line.strokeWidth = 1f * u
    line.color = Color.parseColor("#3A3A3C")
    canvas.drawCircle(cx, cy, 64.5f * u, line)
    fill.color = Color.parseColor("#050505")
    // Label drawn last, so the light bands never tint it.
    canvas.drawCircle(cx, cy, 23.5f * u, fill)

  }

  override fun setAlpha(alpha: Int) {}
  override fun setColorFilter(colorFilter: ColorFilter?) {}
  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  companion object {
    /** Label radius as a fraction of the drawn disc radius. */
    const val LABEL_FRACTION = 0.3385f

    private const val UNITS = 65f
    private val GAPS = floatArrayOf(33f, 43f, 52f)
    private val CENTRES = floatArrayOf(-55f, 125f)
    private val WIDTHS = floatArrayOf(28f, 18f, 10f, 4f)
  }
}
