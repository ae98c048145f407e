/*
 * Draws a fixed number of same-size dots evenly spaced around a circle that fits inside the
 * drawable's bounds.
 */
package app.elravia.elravia.ui.common

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** A ring of evenly spaced, fixed-size round dots inscribed in the drawable's bounds. */
class DottedRingDrawable(
    color: Int,
    private val dotRadiusPx: Float,
    private val dots: Int = 36,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(color); style = Paint.Style.FILL }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        // The ring is inset by the dot radius plus 1 px so no dot crosses the bounds; e.g. 100×80
        // bounds with 3 px dots give 40 - 3 - 1 = 36.
        val ringR = min(b.width(), b.height()) / 2f - dotRadiusPx - 1f
        repeat(dots) { i ->
            val a = 2.0 * Math.PI * i / dots
            canvas.drawCircle(cx + (ringR * cos(a)).toFloat(), cy + (ringR * sin(a)).toFloat(), dotRadiusPx, paint)
        }
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
