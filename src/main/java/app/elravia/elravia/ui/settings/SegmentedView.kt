package app.elravia.elravia.ui.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import app.elravia.elravia.R

import kotlin.math.ceil

/**
 * A row of text segments with one selected: a tile under each label and the pill colour under the
 * selected one, in the look of SlidingTabsLayout. [setOptions] fills it without reporting; a tap
 * or [select] changes the selection and reports it through [onSelect].
 */
class SegmentedView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Called with the new index whenever a tap or [select] changes the selection. */
    var onSelect: ((Int) -> Unit)? = null

    /** Index of the selected segment, as last set by [setOptions] or [select]. */
    var selectedIndex = 0
        private set

    private val density = resources.displayMetrics.density
    private var labels: List<String> = emptyList()
    private var textWidths = FloatArray(0)
    private var pill = false
    private var hPad = DEFAULT_H_PAD * density
    private val vPad = 7f * density
    private val gap = 2f * density
    private val inner = 5f * density

    private var lefts = FloatArray(0)
    private var rights = FloatArray(0)

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    private val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.tile) }
    private val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.pill) }
    private val onPill = ContextCompat.getColor(context, R.color.on_pill)
    private val offText = ContextCompat.getColor(context, R.color.text_secondary)

    private val rect = RectF()
    private val path = Path()
    private val radii = FloatArray(8)

    /**
     * Shows [labels] (string resource ids) with [selected] chosen, without calling [onSelect].
     * [pill] rounds the group's ends fully; otherwise they get a modest radius. [hPad] is the
     * padding in dp on each side of a label.
     */
    fun setOptions(labels: List<Int>, selected: Int, pill: Boolean, hPad: Int = DEFAULT_H_PAD) {
        this.labels = labels.map { context.getString(it) }
        textWidths = FloatArray(labels.size) { textPaint.measureText(this.labels[it]) }
        selectedIndex = selected
        this.pill = pill
        this.hPad = hPad * density
        requestLayout()
        invalidate()
    }

    /** Selects [index] and reports it; an index out of range or already selected is ignored. */
    fun select(index: Int) {
        if (index !in labels.indices || index == selectedIndex) return
        selectedIndex = index
        invalidate()
        onSelect?.invoke(index)
    }

    /** Labels plus their side padding plus the gaps between segments. */
    private fun naturalWidth(): Float =
        textWidths.sum() + textWidths.size * 2f * hPad + (textWidths.size - 1).coerceAtLeast(0) * gap

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fm = textPaint.fontMetrics
        val w = paddingLeft + paddingRight + ceil(naturalWidth()).toInt()
        val h = paddingTop + paddingBottom + ceil(fm.descent - fm.ascent + 2f * vPad).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    /**
     * Places the segments across the current width: each keeps its natural width and the space
     * left over (or missing) is shared equally, so a stretched row still fills edge to edge.
     */
    private fun place() {
        val n = labels.size
        if (lefts.size != n) { lefts = FloatArray(n); rights = FloatArray(n) }
        if (n == 0) return
        val extra = (width - paddingLeft - paddingRight - naturalWidth()) / n
        var x = paddingLeft.toFloat()
        for (i in 0 until n) {
            lefts[i] = x
            x += textWidths[i] + 2f * hPad + extra
            rights[i] = x
            x += gap
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = labels.size
        if (n == 0) return
        place()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val outer = if (pill) (bottom - top) / 2f else 10f * density
        val fm = textPaint.fontMetrics
        // Baseline that centres the text box between top and bottom.
        val baseline = (top + bottom - fm.ascent - fm.descent) / 2f
        for (i in 0 until n) {
            // The group's two ends take the outer radius; sides that meet a neighbour the inner one.
            val rl = if (i == 0) outer else inner
            val rr = if (i == n - 1) outer else inner
            val on = i == selectedIndex
            canvas.drawPath(roundRect(lefts[i], top, rights[i], bottom, rl, rr), if (on) pillPaint else tilePaint)
            textPaint.color = if (on) onPill else offText
            canvas.drawText(labels[i], (lefts[i] + rights[i]) / 2f, baseline, textPaint)
        }
    }

    /** Rect with radius [rl] on both left corners and [rr] on both right corners; shared path. */
    private fun roundRect(l: Float, t: Float, r: Float, b: Float, rl: Float, rr: Float): Path {
        rect.set(l, t, r, b)
        radii[0] = rl; radii[1] = rl
        radii[2] = rr; radii[3] = rr
        radii[4] = rr; radii[5] = rr
        radii[6] = rl; radii[7] = rl
        path.reset()
        path.addRoundRect(rect, radii, Path.Direction.CW)
        return path
    }

    /**
     * Takes the whole gesture and selects on lift. The view sits inside clickable rows, so
     * taking the down keeps a tap on a segment from also clicking the row.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || labels.isEmpty()) return false
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            place()
            // A lift in a gap counts for the segment to its left.
            val i = rights.indexOfFirst { event.x <= it + gap }.let { if (it < 0) labels.size - 1 else it }
            select(i)
            performClick()
        }
        return true
    }

    private companion object {
        /** Label side padding in dp when a caller gives none. */
        const val DEFAULT_H_PAD = 12
    }
}
