/*
 * A vertical LinearLayout that fills itself with gray placeholder views shaped like one of several
 * pages, then paints a moving highlight over them. show() clears the children, runs the builder
 * for the chosen Kind and starts an endless animator. Each animator frame stores a 0..1 progress
 * and invalidates the view. dispatchDraw then draws the children and paints a gradient rectangle
 * with SRC_ATOP, so the highlight only shows where the placeholders have pixels. Attaching to a
 * window restarts the animator when children exist, and detaching cancels it.
 */
package app.elravia.elravia.ui.common

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import app.elravia.elravia.R

/**
 * Skeleton loading container: renders gray placeholder blocks laid out per page kind, with a
 * highlight band sweeping left→right (the band is only painted over the block pixels via SRC_ATOP).
 */
class SkeletonLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Each value selects one builder in show(); LINE and MORE are built inline there rather than
     * by a dedicated method.
     */
    enum class Kind { HOME, MOOD, RESULTS, PLAYLIST, CHANNEL, DOWNLOAD, DOWNLOAD_PAGE, MORE, LYRICS, LINE }

    /**
     * A non-null animator means the sweep is running: start() uses it as its guard, and
     * dispatchDraw paints no highlight while it is null.
     */
    private var anim: ValueAnimator? = null
    private var progress = 0f
    /**
     * Cached gradient width, kept at 55% of the view width; dispatchDraw compares against it to
     * notice a width change.
     */
    private var band = 0f

    private var shader: LinearGradient? = null
    /**
     * Reused each frame to slide the gradient horizontally without rebuilding the shader.
     */
    private val m = Matrix()

    private val shine = ContextCompat.getColor(context, R.color.skeleton_shine)

    private val paint = Paint().apply {
        // SRC_ATOP keeps the destination alpha, so the transparent gaps between placeholders
        // receive no highlight.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    
    init {
        orientation = VERTICAL
        // The hardware layer gives the view its own offscreen buffer, so SRC_ATOP blends against
        // this view's pixels and not against whatever lies behind it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    /** Render this page's skeleton layout. The animation band starts after all children are added. */
    fun show(kind: Kind) {
        // Clearing first makes a repeated show() replace the skeleton instead of stacking a second
        // one below it.
        removeAllViews()
        when (kind) {
            Kind.HOME -> home()
            Kind.MOOD -> mood()
            Kind.RESULTS -> results()
            Kind.PLAYLIST -> playlist()
            Kind.CHANNEL -> channel()
            // The parent is passed explicitly because downloadPage() reuses the same rows inside a
            // card.
            Kind.DOWNLOAD -> download(this)
            Kind.DOWNLOAD_PAGE -> downloadPage()
            Kind.MORE -> repeat(2) { songRowFlat(this) }
            Kind.LYRICS -> lyrics()
            // A single 120x12 dp bar with a 4 dp top margin.
            Kind.LINE -> block(120, 12, 6).let { add(this, it, 0, 4, 0, 0) }
        }
        // If the animator is already running this is a no-op, so switching kinds keeps the current
        // sweep phase.
        start()
    }

    fun start() {
        if (anim != null) return
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1300
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // Each frame stores the fraction and invalidates, which makes the next dispatchDraw
            // move the band.
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /**
     * Nulling the field lets a later start() build a fresh animator instead of returning early.
     */
    fun stop() { anim?.cancel(); anim = null }

    /**
     * The animator is only restarted when show() has already produced content to sweep over.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (childCount > 0) start() }
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); stop() }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val w = width.toFloat()
        // Nothing is painted before layout (width 0) or while stopped.
        if (w <= 0f || anim == null) return

        // Exact float comparison works because band is always computed with the same expression.
        // For example, a width of 400 gives a band of 220, and a resize to 500 rebuilds the shader
        // with 275.
        if (shader == null || band != w * 0.55f) {
            band = w * 0.55f
            shader = LinearGradient(
                0f, 0f, band, 0f,
                intArrayOf(shine and 0x00FFFFFF, shine, shine and 0x00FFFFFF),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            paint.shader = shader
        }

        // The offset runs from -band at progress 0, where the band is wholly off the left edge, to
        // w at progress 1, where it is wholly past the right edge. With w=400, band=220 and
        // progress 0.5 the offset is -220+620*0.5=90, so the band covers x 90..310.
        m.setTranslate(-band + (band + w) * progress, 0f)
        shader?.setLocalMatrix(m)

        // The rectangle spans the whole view; the transfer mode confines the visible effect to the
        // placeholder pixels.
        canvas.drawRect(0f, 0f, w, height.toFloat(), paint)
    }

    // ── Building blocks ──
    private fun dp(v: Int): Int = dp(context, v)

    /** Gray placeholder block; a negative width is used as a raw layout value (e.g. match_parent). */
    private fun block(w: Int, h: Int, radius: Int, circle: Boolean = false): View = View(context).apply {
        background = GradientDrawable().apply {
            if (circle) shape = GradientDrawable.OVAL else cornerRadius = dp(radius).toFloat()
            setColor(ContextCompat.getColor(context, R.color.placeholder_bg))
        }
        // A negative width such as -1 (MATCH_PARENT) or -2 (WRAP_CONTENT) is passed through
        // unconverted; the height is always converted from dp.
        layoutParams = LinearLayout.LayoutParams(if (w < 0) w else dp(w), dp(h))
    }

    /**
     * The margins are in dp and are applied as left/top/right/bottom. The view must already carry
     * LinearLayout.LayoutParams, which every view built here sets before being passed in.
     */
    private fun add(parent: LinearLayout, v: View, s: Int = 0, t: Int = 0, e: Int = 0, b: Int = 0) {
        (v.layoutParams as LinearLayout.LayoutParams).setMargins(dp(s), dp(t), dp(e), dp(b))
        parent.addView(v)
    }

    /**
     * The header block is added to this layout and also returned to the caller.
     */
    private fun header(top: Int = 20): View = block(96, 12, 6).also { add(this, it, 20, top, 0, 12) }

    /** Card mimicking a rounded card in the app (bg_card). */
    private fun card(top: Int = 4): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        background = ContextCompat.getDrawable(context, R.drawable.bg_card)
        setPadding(0, dp(6), 0, dp(6))
        // The card is full width with wrap-content height, inset 20 dp on both sides.
        layoutParams = LayoutParams(-1, -2).apply { setMargins(dp(20), dp(top), dp(20), 0) }
    }

    /** Track row: thumbnail, 2 lines (title + artist), duration. */
    private fun songRow(parent: LinearLayout, rank: Boolean = false) {
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(8), dp(14), dp(8))
        }
        // The optional leading block stands in for a rank number.
        if (rank) add(row, block(14, 14, 4), 0, 0, 12, 0)
        add(row, block(52, 52, 14), 0, 0, 12, 0)
        val col = LinearLayout(context).apply { orientation = VERTICAL }
        add(col, block(150, 13, 6), 0, 0, 0, 0)
        add(col, block(96, 10, 5), 0, 8, 0, 0)
        // A zero width with weight 1 makes the text column take the leftover space, pushing the
        // duration block to the row's end.
        row.addView(col, LayoutParams(0, -2, 1f))
        add(row, block(28, 10, 5), 10, 0, 0, 0)
        parent.addView(row, LayoutParams(-1, -2))
    }

    /** Card containing [rows] track rows. */
    private fun songCard(rows: Int, top: Int = 4, rank: Boolean = false) {
        // The card is filled with rows before being appended to this layout.
        val c = card(top); repeat(rows) { songRow(c, rank) }; addView(c)
    }

    /** Horizontal row of square thumbnails with labels (carousel). */
    private fun coverRow(count: Int, size: Int) {
        val r = LinearLayout(context).apply { orientation = HORIZONTAL }
        repeat(count) { i ->
            val col = LinearLayout(context).apply {
                orientation = VERTICAL; layoutParams = LayoutParams(-2, -2)
            }
            add(col, block(size, size, 18), 0, 0, 0, 0)
            // The label is 28 dp narrower than its cover, for example 84 dp under a 112 dp cover.
            add(col, block(size - 28, 11, 5), 0, 10, 0, 0)
            // Only the first item gets the 20 dp start inset that matches the headers; later items
            // are spaced 12 dp apart.
            add(r, col, if (i == 0) 20 else 12, 0, 0, 0)
        }
        addView(r, LayoutParams(-1, -2))
    }

    // Home: header + 5 list rows, then two headed carousels.
    private fun home() {
        
        // The five rows go into their own vertical list, which is then appended after the header.
        header(16); val list = LinearLayout(context).apply { orientation = VERTICAL }; repeat(5) { songRowFlat(list) }; addView(list)
        header(22); coverRow(3, 112)
        header(22); coverRow(2, 148)
    }

    // Flat track row: rounded thumbnail, three text lines, duration and two round icons.
    private fun songRowFlat(parent: LinearLayout) {
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(11), dp(14), dp(11))
        }
        add(row, block(54, 54, 14), 0, 0, 12, 0)
        val col = LinearLayout(context).apply { orientation = VERTICAL }
        add(col, block(150, 13, 6), 0, 0, 0, 0)
        add(col, block(100, 10, 5), 0, 7, 0, 0)
        add(col, block(70, 8, 4), 0, 7, 0, 0)
        row.addView(col, LayoutParams(0, -2, 1f))
        add(row, block(26, 9, 5), 8, 0, 0, 0)
        add(row, block(18, 18, 0, circle = true), 12, 0, 0, 0)
        add(row, block(18, 18, 0, circle = true), 12, 0, 0, 0)
        parent.addView(row, LayoutParams(-1, -2))
    }

    private fun mood() {
        
        // A full-width 190 dp banner between 20 dp side margins.
        header(16); add(this, block(-1, 190, 28), 20, 0, 20, 0)
        songCard(4, 12, rank = true)
        header(22); coverRow(3, 112)
    }

    private fun results() {
        
        val list = LinearLayout(context).apply { orientation = VERTICAL }
        repeat(8) { songRowFlat(list) }
        addView(list, LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }

    private fun playlist() {
        
        // The gravity is set before add(), and add() only changes margins, so the centering
        // survives.
        add(this, block(220, 220, 28).apply { (layoutParams as LinearLayout.LayoutParams).gravity = android.view.Gravity.CENTER_HORIZONTAL }, 0, 28, 0, 0)
        add(this, block(180, 18, 8).apply { (layoutParams as LinearLayout.LayoutParams).gravity = android.view.Gravity.CENTER_HORIZONTAL }, 0, 20, 0, 0)
        add(this, block(110, 11, 5).apply { (layoutParams as LinearLayout.LayoutParams).gravity = android.view.Gravity.CENTER_HORIZONTAL }, 0, 10, 0, 0)
        val btns = LinearLayout(context).apply { gravity = android.view.Gravity.CENTER }
        add(btns, block(44, 44, 0, circle = true), 0, 0, 0, 0)
        add(btns, block(120, 44, 22), 14, 0, 14, 0)
        add(btns, block(44, 44, 0, circle = true), 0, 0, 0, 0)
        addView(btns, LayoutParams(-1, -2).apply { topMargin = dp(18) })
        songCard(5, 16)
    }

    private fun download(parent: LinearLayout) {
        repeat(5) {
            val r = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(dp(10), dp(5), dp(10), dp(5)) }
            add(r, block(36, 10, 5), 0, 0, 16, 0)
            val col = LinearLayout(context).apply { orientation = VERTICAL }
            add(col, block(110, 12, 6), 0, 0, 0, 0)
            add(col, block(76, 9, 5), 0, 6, 0, 0)
            r.addView(col, LayoutParams(0, -2, 1f))
            add(r, block(34, 10, 5), 0, 0, 8, 0)
            add(r, block(16, 16, 0, circle = true), 0, 0, 0, 0)
            // Each download row has a fixed 40 dp height regardless of its contents.
            parent.addView(r, LayoutParams(-1, dp(40)))
        }
    }

    // Download page: small top bar, title row, separator, song row, card of download rows, wide bar and a caption line.
    private fun downloadPage() {
        add(this, block(44, 4, 2).apply { (layoutParams as LinearLayout.LayoutParams).gravity = android.view.Gravity.CENTER_HORIZONTAL }, 0, 10, 0, 0)

        // Title row: round block + title bar.
        add(this, LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(-1, -2)
            add(this, block(18, 18, 0, circle = true), 0, 0, 8, 0)
            add(this, block(96, 14, 7), 0, 0, 0, 0)
        }, 18, 12, 18, 0)
        // A width of -1 stretches the 1 dp bar between the 18 dp margins.
        add(this, block(-1, 1, 0), 18, 8, 18, 0) // separator (1dp bar)

        // Song row: 32dp rounded thumbnail + two text lines.
        add(this, LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(-1, -2)
            add(this, block(32, 32, 10), 0, 0, 10, 0)
            val lines = LinearLayout(context).apply { orientation = VERTICAL }
            add(lines, block(150, 12, 6), 0, 0, 0, 0)
            add(lines, block(100, 9, 5), 0, 6, 0, 0)
            addView(lines, LayoutParams(0, -2, 1f))
        }, 18, 8, 18, 0)

        // Card (bg_group) holding the 5 download rows.
        val card = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundResource(R.drawable.bg_group)
            setPadding(dp(5), dp(5), dp(5), dp(5))
            layoutParams = LayoutParams(-1, -2)
        }
        // The rows are built into the card before the card is attached to this layout.
        download(card)
        add(this, card, 18, 8, 18, 0)

        add(this, block(-1, 40, 20), 18, 10, 18, 0)
        add(this, block(150, 10, 5), 18, 9, 18, 14)
    }

    private fun lyrics() {
        

        // The widths vary so the bars resemble lyric lines of uneven length; the first line gets a
        // 24 dp top gap and the rest get 18 dp.
        listOf(220, 170, 250, 140, 210, 180, 240, 150, 200).forEachIndexed { i, w ->
            add(this, block(w, 16, 8).apply { (layoutParams as LinearLayout.LayoutParams).gravity = android.view.Gravity.CENTER_HORIZONTAL }, 0, if (i == 0) 24 else 18, 0, 0)
        }
    }

    private fun channel() {
        

        // A short title bar above a header and a card of seven unranked rows.
        add(this, block(70, 12, 6), 20, 18, 0, 0)
        header(22)
        songCard(7, rank = false)
    }

}
