package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.elravia.elravia.R
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decorative arc beside the card list: a grey ring, a red ring, a faint band of ticks that scroll with
 * the content, a row of dots, and one node per card with a line reaching toward the cards' left edge.
 * Nodes are streamed each frame via [begin], [node] and [end].
 */
class DotWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val d = resources.displayMetrics.density
    private val muted = ContextCompat.getColor(context, R.color.text_secondary)
    private val ink = ContextCompat.getColor(context, R.color.text_primary)
    private val red = ContextCompat.getColor(context, R.color.accent)
    private val card = ContextCompat.getColor(context, R.color.card)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()
    private val radius = 535f * d
    /**
     * The ring center sits radius to the left of apexX, so the ring's rightmost point lands at
     * apexX.
     */
    private val apexX = 68f * d              // x of the outer ring's rightmost point

    private var scrollPx = 0f
    private var centerY = -1f
    private var cardLeft = 86f * d           // default until begin() supplies it
    private var count = 0
    private var ys = FloatArray(16)
    private var ac = BooleanArray(16)
    private var al = FloatArray(16)
    private var lk = FloatArray(16)          // per-node line progress: 1 = full line to cardLeft, 0 = no line

    init { setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO) } // decorative only

    /** Starts a new frame: sets scroll offset, ring center (negative = view middle) and the cards' left
     *  edge, and clears the nodes. Follow with [node] calls and [end]. */
    fun begin(scroll: Float, center: Float, leftOfCards: Float) { scrollPx = scroll; centerY = center; cardLeft = leftOfCards; count = 0 }

    fun node(y: Float, active: Boolean, alpha: Float, lineK: Float = 1f) {
        // The four arrays run in parallel by index and are doubled together, so one node's fields
        // always share a slot.
        if (count == ys.size) { ys = ys.copyOf(count * 2); ac = ac.copyOf(count * 2); al = al.copyOf(count * 2); lk = lk.copyOf(count * 2) }
        ys[count] = y; ac[count] = active; al[count] = alpha
        lk[count++] = lineK
    }

    fun end() { invalidate() }

    private fun arc(c: Canvas, cx: Float, cy: Float, r: Float, tb: Float, bb: Float, p: Paint) {
        oval.set(cx - r, cy - r, cx + r, cy + r)
        // Angles are in degrees from the positive x axis and increase downward on the canvas, so
        // the sweep runs from tb above the center to bb below it.
        c.drawArc(oval, Math.toDegrees(-tb.toDouble()).toFloat(), Math.toDegrees((tb + bb).toDouble()).toFloat(), false, p)
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        // A negative centerY means begin() asked for the view's middle.
        val cy = if (centerY < 0f) h / 2f else centerY
        val cx = apexX - radius
        // This is the angle above center at which the ring is 24dp beyond the top edge. min keeps
        // asin in range and caps it at 90°. For example, with cy 300px, d 2 and radius 1070,
        // asin(348 / 1070) is about 0.33 rad.
        val tb = asin(min(1f, (cy + 24f * d) / radius))
        val bb = asin(min(1f, (h - cy + 24f * d) / radius))
        paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.BUTT
        // concentric radii: red ring inside the grey one, tick band inside the red, dot row inside the band
        val sep = 9f * d
        val g2r = radius - sep
        val g2w = 15f * d
        val dotSep = 8f * d
        val g3r = g2r - g2w / 2f - 1.25f * d
        val dotsR = g2r - g2w - dotSep
        // grey outer ring
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f * d; paint.color = muted; paint.alpha = 120
        arc(canvas, cx, cy, radius, tb, bb, paint)
        // red ring
        paint.strokeWidth = 2.5f * d; paint.color = red; paint.alpha = 255
        arc(canvas, cx, cy, g2r, tb, bb, paint)
        // faint band under the ticks
        paint.strokeWidth = g2w; paint.color = muted; paint.alpha = 34
        arc(canvas, cx, cy, g3r, tb, bb, paint)
        // ticks that move with the scroll; every fifth one is longer and heavier
        val perR = 12f * d / g3r
        // The scroll offset becomes an angle measured on the outer radius, so the ticks turn as
        // the content scrolls.
        val phase = scrollPx / radius
        // lo and hi bound the tick indices that can fall in the range -tb to bb; any that fall
        // outside are skipped below.
        val lo = floor((-tb - phase) / perR).toInt()
        val hi = floor((bb - phase) / perR).toInt() + 1
        for (k in lo..hi) {
            val a = k * perR + phase
            if (a < -tb || a > bb) continue
            // Kotlin % keeps the sign of k, so the extra +5 makes negative k work: -5 gives 0
            // (major), while -3 gives 2.
            val major = ((k % 5 + 5) % 5 == 0)
            val half = if (major) 5f * d else 2.5f * d
            paint.strokeWidth = if (major) 1f * d else 0.7f * d; paint.color = muted; paint.alpha = if (major) 190 else 105
            val cs = cos(a); val sn = sin(a)
            canvas.drawLine(cx + (g3r - half) * cs, cy + (g3r - half) * sn, cx + (g3r + half) * cs, cy + (g3r + half) * sn, paint)
        }
        // fixed row of dots inside the band
        paint.style = Paint.Style.FILL
        dots(canvas, cx, cy, dotsR, 16f * d, 1.5f * d, tb, bb, 150)
        for (i in 0 until count) {
            val dy = ys[i] - cy
            // A node farther than radius from the center vertically has no point on the ring.
            if (abs(dy) >= radius) continue
            // Point on the outer ring at the node's y. For example, a dy of 0 puts it at apexX.
            val c = cx + sqrt(radius * radius - dy * dy)
            val t = al[i].coerceIn(0f, 1f)
            val active = ac[i]
            val a = (255 * t).toInt()
            // line from the node toward the cards, shortened by lk
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * d; paint.color = if (active) red else ink; paint.alpha = (a * 0.8f).toInt()
            val lx0 = c + 8f * d
            // lk scales the line from its start up to cardLeft: 0.5 stops it halfway.
            canvas.drawLine(lx0, ys[i], lx0 + ((cardLeft - lx0) * lk[i].coerceIn(0f, 1f)), ys[i], paint)
            // soft red halo behind the active node
            if (active) {
                paint.style = Paint.Style.FILL; paint.color = red; paint.alpha = (a * 0.18f).toInt()
                canvas.drawCircle(c, ys[i], 14f * d, paint)
            }
            // node: card-colored disc with a ring, then a center dot
            paint.style = Paint.Style.FILL; paint.color = card; paint.alpha = a
            canvas.drawCircle(c, ys[i], 8.5f * d, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f * d; paint.color = if (active) red else ink; paint.alpha = a
            canvas.drawCircle(c, ys[i], 8.5f * d, paint)
            paint.style = Paint.Style.FILL; paint.color = if (active) red else muted; paint.alpha = a
            canvas.drawCircle(c, ys[i], 3f * d, paint)
        }
    }

    /**
     * The dots use a fixed angle origin, so unlike the ticks they don't move with scrolling.
     */
    private fun dots(canvas: Canvas, cx: Float, cy: Float, rr: Float, gap: Float, dr: Float, tb: Float, bb: Float, alpha: Int) {
        val step = gap / rr
        val lo = floor((-tb - 0f) / step).toInt()
        val hi = floor((bb - 0f) / step).toInt() + 1
        paint.color = muted; paint.alpha = alpha
        for (k in lo..hi) {
            val a = 0f + k * step
            if (a < -tb || a > bb) continue
            canvas.drawCircle(cx + rr * cos(a), cy + rr * sin(a), dr, paint)
        }
    }
}
