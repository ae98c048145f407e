/*
 * Draws a 27-cell letter rail on the right edge of a RecyclerView and lets a drag inside the
 * rightmost 34dp jump the list to the first row of the touched letter. setItems turns per-row
 * keys, made by keyOf, into a table of each letter's first row. bind adds scroll listeners so
 * that, outside a drag, the letter of the top visible row stays highlighted until scrolling goes
 * idle. Touch handling sets dragging and active, and onDraw reads them to paint a backdrop and a
 * bubble with the active letter. attach creates, binds and hides the scroller, and a later
 * setItems call with keys shows it.
 */
package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.R
import java.text.Normalizer

/**
 * Fast-scroll letter rail for alphabetical RecyclerViews, with a 34dp touch
 * zone on the right edge. [setItems] receives each row's sort key; dragging
 * jumps to each letter's first item, the passive highlight follows the top
 * visible item.
 */
class AlphaScroller(context: Context) : View(context) {

    private val density = resources.displayMetrics.density
    private val scaled = resources.displayMetrics.scaledDensity
    private val red = ContextCompat.getColor(context, R.color.accent)
    private val soft = ContextCompat.getColor(context, R.color.accent_soft)
    private val quiet = ContextCompat.getColor(context, R.color.text_secondary)

    /**
     * Index 0 is '#' and A–Z sit at 1..26, so keyOf only ever returns characters found here.
     */
    private val letters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    /** index = letter order, value = first item position with that letter. */
    private val first = IntArray(letters.length) { -1 }
    private var active = -1   // drag: active section
    private var current = -1  // passive: section of the top visible item
    private var dragging = false
    private var touchY = 0f

    private val zone = 34 * density
    private val padTop = 10 * density
    /**
     * This is a getter, so it is recomputed on each read and follows the list's current bottom
     * padding. For example, density 2 and 40px of padding give 76px.
     */
    private val padBottom get() = 18 * density + (rv?.paddingBottom ?: 0)

    private var rv: RecyclerView? = null

    init { isClickable = false }

    /** Populate from display keys (parallel to `list` order). */
    fun setItems(keys: List<Char>) {
        // Reset so letters missing from the new list read as -1 and draw dimmed.
        first.fill(-1)
        keys.forEachIndexed { i, ch ->
            val l = letters.indexOf(ch)
            // Only the first occurrence is kept, and characters outside letters are skipped. For
            // example, keys ['A','A','C'] give first[1]=0 and first[3]=2.
            if (l >= 0 && first[l] < 0) first[l] = i
        }
        visibility = if (keys.isEmpty()) GONE else VISIBLE
        current = -1
        invalidate()
    }

    fun bind(list: RecyclerView) {
        rv = list
        // Redraw when the list's layout (and its bottom padding) changes.
        list.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> invalidate() }
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Skipped during a drag so the dragged letter is not overwritten by scroll
                // callbacks.
                if (dragging || visibility != VISIBLE) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val l = letterAt(lm.findFirstVisibleItemPosition())
                if (l != current) { current = l; invalidate() }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !dragging && current != -1) {
                    current = -1; invalidate()
                }
            }
        })
    }

    /** Section of a list position = nearest letter at-or-before `pos`. */
    private fun letterAt(pos: Int): Int {
        // Picks the letter whose first row is the largest one at or before pos. With A at 0 and C
        // at 2, pos 1 gives A. A pos of -1, as in RecyclerView.NO_POSITION, matches nothing and
        // returns -1.
        var l = -1
        var best = -1
        for (i in first.indices) {
            if (first[i] in 0..pos && first[i] >= best) { best = first[i]; l = i }
        }
        return l
    }

    /**
     * The usable height is split evenly over 27 cells. It can be zero or negative on a tiny view,
     * which onDraw checks for.
     */
    private fun cell(): Float = (height - padTop - padBottom) / letters.length

    /**
     * Clamped so drags above or below the rail map to '#' or 'Z'.
     */
    private fun indexAt(y: Float): Int =
        ((y - padTop) / cell()).toInt().coerceIn(0, letters.length - 1)

    /**
     * Searches outward from i, trying the later letter before the earlier one at each distance.
     * With rows only under B and D, i=C returns D. It returns -1 only when no letter has rows.
     */
    private fun nearestPresent(i: Int): Int {
        if (first[i] >= 0) return i
        for (d in 1 until letters.length) {
            if (i + d < letters.length && first[i + d] >= 0) return i + d
            if (i - d >= 0 && first[i - d] >= 0) return i - d
        }
        return -1
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (visibility != VISIBLE) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false lets touches left of the zone reach the list below.
                if (e.x < width - zone) return false // outside the touch zone
                dragging = true
                // Claim the gesture chain now: the letter drag wins over any
                // RecyclerView scrolling underneath for the rest of the touch.
                parent?.requestDisallowInterceptTouchEvent(true)
                drag(e.y)
                return true
            }
            // MOVE and UP are only consumed when the gesture began inside the zone.
            MotionEvent.ACTION_MOVE -> if (dragging) { drag(e.y); return true }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                active = -1
                invalidate()
                return true
            }
        }
        return false
    }

    private fun drag(y: Float) {
        touchY = y
        val i = nearestPresent(indexAt(y))
        // The tick and scroll fire only when the letter changes, so moving within one cell stays
        // silent.
        if (i >= 0 && i != active) {
            active = i
            haptic(HapticFeedbackConstants.CLOCK_TICK)
            (rv?.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(first[i], 0)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cell = cell()
        if (cell <= 0f) return
        val cx = width - zone / 2f

        if (dragging) {
            fill.color = soft
            canvas.drawRoundRect(
                width - zone + 4 * density, padTop - 4 * density,
                width - 2 * density, height - padBottom + 4 * density,
                zone / 2f, zone / 2f, fill
            )
        }

        // The text is 11sp but capped at 82% of a cell, so letters do not overlap on short rails.
        val base = minOf(scaled * 11f, cell * 0.82f)
        letters.forEachIndexed { i, letter ->
            val hot = if (dragging) i == active else i == current
            val present = first[i] >= 0
            text.textSize = if (hot) base * 1.15f else base
            text.typeface = if (hot) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            text.color = if (hot) red else quiet
            // Letters with no rows stay visible but faint.
            text.alpha = if (present) 255 else 90
            // Subtracting half of ascent plus descent centres the glyph on the cell's middle
            // instead of resting it on the baseline.
            val y = padTop + i * cell + cell / 2f - (text.ascent() + text.descent()) / 2f
            canvas.drawText(letter.toString(), cx, y, text)
        }

        if (dragging && active >= 0) {
            val r = 20 * density
            // Clamped so the whole bubble circle stays between the top and bottom padding.
            val by = (padTop + active * cell + cell / 2f)
                .coerceAtMost(height - padBottom - r).coerceAtLeast(padTop + r)
            // The bubble sits left of the touch zone, so the finger does not cover it.
            val bx = width - zone - 14 * density - r
            fill.color = red
            canvas.drawCircle(bx, by, r, fill)
            text.color = ContextCompat.getColor(context, R.color.on_pill)
            text.alpha = 255
            text.typeface = Typeface.DEFAULT_BOLD
            text.textSize = scaled * 18f
            canvas.drawText(
                letters[active].toString(), bx,
                by - (text.ascent() + text.descent()) / 2f, text
            )
        }
    }

    companion object {
        /** '#' for digits/symbols, otherwise the diacritic-folded upper A–Z. */
        fun keyOf(s: String): Char {
            // A blank or empty string yields '#'.
            val ch = s.trim().firstOrNull() ?: return '#'
            // NFD splits an accented letter into its base plus combining marks, and the first char
            // is the base, so "É" becomes 'E'. Letters outside Latin A–Z, such as 'Ж', still end
            // up as '#'.
            val base = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)
                .firstOrNull() ?: ch
            val up = base.uppercaseChar()
            return if (up in 'A'..'Z') up else '#'
        }

        /**
         * Wraps the list's parent SoftEdgeLayout in a FrameLayout overlay
         * carrying an AlphaScroller. Hidden until [setItems] gives it content.
         * Silently no-ops on screens without the SoftEdgeLayout structure.
         */
        fun attach(list: RecyclerView): AlphaScroller? {
            val soft = list.parent as? SoftEdgeLayout ?: return null
            val parent = soft.parent as? ViewGroup ?: return null
            val i = parent.indexOfChild(soft)
            val lp = soft.layoutParams

            // The frame takes the SoftEdgeLayout's slot and its original layout params, so the
            // surrounding layout is unchanged.
            parent.removeViewAt(i)
            val frame = FrameLayout(list.context)
            frame.addView(soft, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val scroller = AlphaScroller(list.context)
            frame.addView(scroller, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            parent.addView(frame, i, lp)

            scroller.bind(list)
            // Hidden until setItems receives a non-empty key list.
            scroller.visibility = View.GONE
            return scroller
        }
    }
}
