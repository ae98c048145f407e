package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import app.elravia.elravia.R

/**
 * A LinearLayout of tab labels with a translucent tile under each tab and a sliding pill that glides
 * + morphs under the selection. On select it RETARGETS via springs ([SpringValue]) on the left/right
 * edges + corner radii — so a fast cycle redirects smoothly from the current pill state instead of
 * hard-snapping to each new target. The corners at the outer ends of the group use the larger outer
 * radius, all others the smaller inner radius.
 */
class SlidingTabsLayout(
    context: Context,
    attrs: AttributeSet?,
) : LinearLayout(context, attrs) {
    // Radius of the OUTER corners (ends of the group); changed via [setOuterRadius].
    private var outer = context.dp(20).toFloat()

    private val inner =
        context.dp(5).toFloat() // inner-corner radius (pill sides where it meets a neighbour)

    private val hair =
        context.dp(1).toFloat()
            .coerceAtLeast(1f) // hairline stroke width, floored so it never vanishes at 1px
    private val tilePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.tile) }
    private val strokePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.stroke)
            style = Paint.Style.STROKE
            strokeWidth = hair
        }
    private val pillPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.pill) }

    private var selected = -1

    /**
     * NaN never equals a real edge, so the no-op check in retarget always fails and the next
     * retarget applies.
     */
    private var tgtL = Float.NaN
    private var tgtR = 0f
    private var tgtRl = 0f
    private var tgtRr = 0f
    private var curL = 0f
    private var curR = 0f
    private var curRl = outer
    private var curRr = inner
    private var placed = false // first target snaps; later ones spring
    private val sL = SpringValue { curL = it; invalidate() }
    private val sR = SpringValue { curR = it; invalidate() }
    private val sRl = SpringValue { curRl = it; invalidate() }
    private val sRr = SpringValue { curRr = it; invalidate() }

    private val rect = RectF()
    private val path = Path()
    private val radii = FloatArray(8) // Path.addRoundRect([rx,ry] per corner)

    init {
        // Without this, LinearLayout skips onDraw when it has no background, and no tiles or pill
        // would be drawn.
        setWillNotDraw(false)
    }

    constructor(context: Context) : this(context, null)

    fun setOuterRadius(px: Float) {
        outer = px
        curRl = px
        // Clear the target so the next layout re-applies radii with the new outer value.
        tgtL = Float.NaN
        invalidate()
        requestLayout()
    }

    fun select(index: Int) {
        selected = index
        requestLayout()
        // Post so the retarget runs after the requested layout and reads current child bounds.
        post { retarget(placed) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        retarget(animate = placed) // first layout → rest; later (resize/tab-set change) → settle
    }

    /**
     * Drag-follow: blend the pill between this (selected) and the [dir] neighbour's edges+radii by
     * progress [f], instantly.
     */
    fun drag(dir: Int, f: Float) {
        // A neighbour outside the range makes getChildAt return null, for example dragging left
        // from tab 0. The drag is then ignored.
        val source = getChildAt(selected) ?: return
        val target = getChildAt(selected + dir) ?: return
        val last = childCount - 1
        tgtL = Float.NaN // a stray layout mustn't spring us away mid-drag
        // For example, f = 0.25 with source.left = 100 and target.left = 300 gives 150.
        sL.set(mix(f, source.left.toFloat(), target.left.toFloat()))
        sR.set(mix(f, source.right.toFloat(), target.right.toFloat()))
        sRl.set(mix(f, leftRadius(selected), leftRadius(selected + dir)))
        sRr.set(mix(f, rightRadius(selected, last), rightRadius(selected + dir, last)))
    }

    private fun leftRadius(index: Int) =
        if (index == 0) outer else inner

    private fun rightRadius(index: Int, last: Int) =
        if (index == last) outer else inner

    /**
     * Linear blend: f = 0 gives a and f = 1 gives b. Values outside 0..1 extrapolate.
     */
    private fun mix(f: Float, a: Float, b: Float) = (b - a) * f + a

    /** Abort a drag: spring the pill back to the current selection. */
    fun endDrag() {
        tgtL = Float.NaN
        retarget(animate = true)
    }

    private fun retarget(animate: Boolean) {
        val sel = getChildAt(selected) ?: return
        // Before the first measure the child has no width. The target is left unchanged, so a
        // later layout retries.
        if (sel.width <= 0) return
        val last = childCount - 1
        val l = sel.left.toFloat()
        val r = sel.right.toFloat()
        val rl = if (selected == 0) outer else inner
        val rr = if (selected == last) outer else inner
        if (tgtL == l && tgtR == r && tgtRl == rl && tgtRr == rr) return // no-op
        tgtL = l
        tgtR = r
        tgtRl = rl
        tgtRr = rr
        if (!animate) { // first layout only → snap, no emerge
            sL.set(l)
            sR.set(r)
            sRl.set(rl)
            sRr.set(rr)
            placed = true
            return
        }
        // Edges spring stiffer than the corner radii.
        sL.dockTo(l, stiffness = 520f, damping = 0.82f)
        sR.dockTo(r, stiffness = 520f, damping = 0.82f)
        sRl.dockTo(rl, stiffness = 260f, damping = 0.9f)
        sRr.dockTo(rr, stiffness = 260f, damping = 0.9f)
    }

    /** Live (x,y) per corner: 0-1 top-left, 2-3 top-right, 4-5 bottom-right, 6-7 bottom-left. */
    private fun roundRect(l: Float, t: Float, r: Float, b: Float, rl: Float, rr: Float): Path {
        rect.set(l, t, r, b)
        // Negative radii are clamped to 0 before addRoundRect. The stroke pass subtracts half the
        // hairline from each radius.
        val left = rl.coerceAtLeast(0f)
        val right = rr.coerceAtLeast(0f)
        radii[0] =
            left
        radii[1] = left // top-left
        radii[2] =
            right
        radii[3] = right // top-right
        radii[4] =
            right
        radii[5] = right // bottom-right
        radii[6] =
            left
        radii[7] = left // bottom-left
        // The returned path and rect are shared and overwritten by the next call, so draw each
        // result before calling again.
        path.reset()
        path.addRoundRect(rect, radii, Path.Direction.CW)
        return path
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val last = childCount - 1
        // With no children, last is -1 and the loop does nothing.
        for (i in 0..last) { // one translucent tile + a hairline under each tab
            val c = getChildAt(i)
            val start = if (i == 0) outer else inner
            val end = if (i == last) outer else inner
            canvas.drawPath(
                roundRect(
                    c.left.toFloat(),
                    c.top.toFloat(),
                    c.right.toFloat(),
                    c.bottom.toFloat(),
                    start,
                    end,
                ),
                tilePaint,
            )
            // Inset by half the stroke so the hairline lies fully inside the tile, and shrink the
            // radii by the same amount so the curves stay concentric. At 3 px per dp this is 1.5
            // px.
            val h = hair / 2f
            canvas.drawPath(
                roundRect(
                    c.left + h,
                    c.top + h,
                    c.right - h,
                    c.bottom - h,
                    start - h,
                    end - h,
                ),
                strokePaint,
            )
        }
        val sel = getChildAt(selected) ?: return
        // Nothing is drawn before the first snap, or while the edges are crossed or collapsed.
        if (!placed || curR <= curL) return
        // Only the horizontal edges and radii animate; top and bottom follow the selected tab.
        canvas.drawPath(roundRect(curL, sel.top.toFloat(), curR, sel.bottom.toFloat(), curRl, curRr), pillPaint)
    }
}
