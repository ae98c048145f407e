/*
 * A horizontal tab bar that paints a glass pill behind the selected tab and a small accent bar
 * under it, and tints and scales each icon by how selected it is. setTabs builds one clickable
 * cell per tab. select, drag and endDrag move the pill's left and right edges through two spring
 * values, whose callbacks write curL and curR and redraw. onDraw paints the pill and dispatchDraw
 * paints the bar from those edges. Touch interception lets the user grab the pill over the active
 * tab and slide it; the bar reports a fractional position and leaves the selection to the caller.
 */
package app.elravia.elravia.ui.common

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.elravia.elravia.R
import kotlin.math.abs
import kotlin.math.roundToInt

class FloatingNavBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * icon is a drawable resource id given to setImageResource; label becomes the icon's content
     * description.
     */
    data class Tab(val icon: Int, val label: String)

    /** Content sampled by the glass background. */
    var backdrop: View? = null

    /** Called when the user taps a tab other than the selected one. */
    var onSelected: ((Int) -> Unit)? = null

    /**
     * One entry per child cell, in the same index order; setTabs rebuilds the list.
     */
    private val items = mutableListOf<Item>()
    /**
     * -1 means nothing is selected, so every getOrNull(selected) lookup yields null and drawing
     * and grabbing stop.
     */
    private var selected = -1
    // When joined, the first two corners of the glass go square so the bar
    // reads as one continuous shape with its neighbour.
    private var joinedNow: Boolean? = null
    fun setJoined(joined: Boolean) {
        // joinedNow starts as null, so the first call always applies corners and later calls with
        // the same value do nothing.
        if (joinedNow == joined) return
        joinedNow = joined
        glass.setCornersDp(
            if (joined) 0 else 30, if (joined) 0 else 30,
            30, 30,
        )
    }

    // Liquid pill — two springs (left / right edge) trail the selection.
    private var curL = 0f
    private var curR = 0f
    /**
     * NaN never compares equal, so a NaN target makes the next retarget treat any tab bounds as
     * new.
     */
    private var tgtL = Float.NaN
    private var tgtR = 0f
    /**
     * Stays false until retarget first snaps the edges; until then the pill is not drawn, cannot
     * be grabbed, and an animated retarget snaps instead.
     */
    private var placed = false
    /**
     * Each spring writes only its own edge, then redraws.
     */
    private val sL = SpringValue { curL = it; invalidate() }
    private val sR = SpringValue { curR = it; invalidate() }

    // Accent bar beneath the active tab.
    private val barPaint: Paint
    /**
     * Scratch rectangle shared by onDraw and dispatchDraw.
     */
    private val rect = RectF()

    // Glass pill: gradient fill, top shine, rim and contact shadow.
    private val glass = GlassDrawable(this) { backdrop }
    private val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pillRim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(1) * 0.75f
        color = ContextCompat.getColor(context, R.color.pill_glass_rim)
    }
    private val pillShine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pillShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.pill_glass_shadow)
    }
    private val shineRect = RectF()
    /**
     * NaN makes the first draw build the gradient shaders.
     */
    private var glassTop = Float.NaN
    private var glassBottom = Float.NaN

    // Pill drag: this view only reports the pill position while dragging and
    // on release; the caller decides what happens.
    var onPillDragStart: (() -> Boolean)? = null
    var onPillDrag: ((Float) -> Unit)? = null
    /**
     * Receives the fractional tab position and the horizontal velocity in pixels per second.
     */
    var onPillRelease: ((Float, Float) -> Unit)? = null
    private var pillDragging = false
    private var grabbed = false
    private var downX = 0f
    private var downY = 0f
    private var grabOffset = 0f
    private var pillW = 0f
    /**
     * Fractional tab index, e.g. 1.5 is halfway between tabs 1 and 2.
     */
    private var pillPos = 0f
    /**
     * -1 until a drag starts and again after release.
     */
    private var lastTick = -1
    private val slop = android.view.ViewConfiguration.get(context).scaledTouchSlop
    private var tracker: android.view.VelocityTracker? = null

    init {
        orientation = HORIZONTAL
        background = glass
        glass.setCornersDp(30, 30, 30, 30)
        setPadding(context.dp(6), context.dp(6), context.dp(6), context.dp(6))
        // ViewGroups skip onDraw by default; the pill is painted there.
        setWillNotDraw(false)
        barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.accent)
        }
    }

    fun setTabs(tabs: List<Tab>) {
        removeAllViews()
        items.clear()
        selected = -1
        // With placed false, the next retarget snaps rather than animates.
        placed = false
        tgtL = Float.NaN
        tabs.forEachIndexed { i, tab ->
            val icon = ImageView(context).apply {
                setImageResource(tab.icon)
                contentDescription = tab.label
                layoutParams = FrameLayout.LayoutParams(context.dp(26), context.dp(26), Gravity.CENTER)
            }
            val root = FrameLayout(context).apply {
                // Zero width with weight 1 gives every tab an equal share.
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                isClickable = true
                isFocusable = true
                tag = "fx:off"
                setOnClickListener {
                    haptic(HapticFeedbackConstants.CONTEXT_CLICK)
                    // Tapping the already selected tab only gives haptic feedback.
                    if (i != selected) {
                        select(i)
                        onSelected?.invoke(i)
                    }
                }
                addView(icon)
            }
            addView(root)
            items += Item(root, icon)
        }
    }

    /** Select a tab; icons and pill animate when [animate] is set. */
    fun select(index: Int, animate: Boolean = true) {
        // Out-of-range indices, including any index on an empty bar, are ignored.
        if (index !in items.indices) return
        selected = index
        items.forEachIndexed { i, it -> apply(it, i == index, animate) }
        // The pill animates only if it was already placed; otherwise it snaps.
        retarget(settle = animate && placed)
    }

    /**
     * Live interpolation between the [selected] tab and the one [dir] steps
     * away. Icons cross-fade with their neighbours; the glass pill moves
     * through the gap. [f] in 0..1.
     */
    fun drag(dir: Int, f: Float) {
        val a = items.getOrNull(selected) ?: return
        // Returns unchanged when there is no neighbour in that direction.
        val b = items.getOrNull(selected + dir) ?: return
        a.anim?.cancel(); b.anim?.cancel()
        // Cleared so the later retarget docks again, even back onto the same tab.
        tgtL = Float.NaN
        // With tab a spanning 0..100, tab b spanning 100..200 and f 0.25, the edges become 25 and
        // 125.
        sL.set(a.root.left + (b.root.left - a.root.left) * f)
        sR.set(a.root.right + (b.root.right - a.root.right) * f)
        render(a, 1f - f)
        render(b, f)
    }

    /** End a live drag: settle the icons and spring the pill to the selected tab. */
    fun endDrag() {
        // Animates every icon from wherever the drag left it.
        items.forEachIndexed { i, it -> apply(it, i == selected, true) }
        tgtL = Float.NaN
        retarget(settle = true)
    }

    // --- pill drag ---------------------------------------------------------

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; pillDragging = false
                val active = items.getOrNull(selected)
                // Grabbing needs more than one tab, a placed pill and a touch within the active
                // tab's horizontal span.
                grabbed = active != null && items.size > 1 && placed &&
                    e.x >= active.root.left && e.x <= active.root.right
                tracker?.recycle()
                tracker = android.view.VelocityTracker.obtain().also { it.addMovement(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(e)
                if (grabbed && !pillDragging) {
                    val dx = e.x - downX; val dy = e.y - downY
                    // Starts only for movement past the touch slop that is more horizontal than
                    // vertical.
                    if (abs(dx) > slop && abs(dx) > abs(dy)) {
                        if (onPillDragStart?.invoke() == true) startPillDrag(e)
                        else grabbed = false      // declined
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // While dragging, onTouchEvent owns cleanup instead.
                if (!pillDragging) { tracker?.recycle(); tracker = null; grabbed = false }
            }
        }
        // Returning true steals the rest of the gesture from the tab cells.
        return pillDragging
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!pillDragging) return super.onTouchEvent(e)
        tracker?.addMovement(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> movePill(e.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture reports zero velocity.
                val vx = if (e.actionMasked == MotionEvent.ACTION_UP) {
                    tracker?.computeCurrentVelocity(1000); tracker?.xVelocity ?: 0f
                } else 0f
                pillDragging = false; grabbed = false; lastTick = -1
                tracker?.recycle(); tracker = null
                onPillRelease?.invoke(pillPos, vx)
            }
        }
        return true
    }

    private fun startPillDrag(e: MotionEvent) {
        pillDragging = true
        // Stops scrolling ancestors from taking the gesture mid-drag.
        parent?.requestDisallowInterceptTouchEvent(true)
        items.forEach { it.anim?.cancel() }
        sL.stop(); sR.stop()
        tgtL = Float.NaN
        // The pill keeps its current width for the whole drag.
        pillW = curR - curL
        // Keeps the finger's offset from the pill centre, so the pill does not jump under the
        // finger.
        grabOffset = e.x - ((curL + curR) / 2f)
        lastTick = selected
        movePill(e.x)
    }

    private fun movePill(x: Float) {
        val firstRoot = items.first().root
        val lastRoot = items.last().root
        val firstCx = (firstRoot.left + firstRoot.right) / 2f
        val lastCx = (lastRoot.left + lastRoot.right) / 2f
        // The pill centre is clamped between the first and last tab centres.
        val cx = (x - grabOffset).coerceIn(firstCx, lastCx)
        sL.set(cx - pillW / 2f)
        sR.set(cx + pillW / 2f)
        // Grabbing requires more than one tab, and the step > 0 check covers zero spacing. With
        // centres 50 and 250 over three tabs, step is 100 and cx 175 gives pillPos 1.25.
        val step = (lastCx - firstCx) / (items.size - 1)
        pillPos = if (step > 0) (cx - firstCx) / step else 0f
        // For pillPos 1.25, tab 1 renders at 0.75, tab 2 at 0.25 and tab 0 at 0.
        items.forEachIndexed { i, it -> render(it, (1f - abs(pillPos - i)).coerceIn(0f, 1f)) }
        val near = pillPos.roundToInt()
        // 1.25 rounds to 1; a tick fires only when the nearest tab changes.
        if (near != lastTick) { lastTick = near; haptic(HapticFeedbackConstants.CLOCK_TICK) }   // one tick per stop
        onPillDrag?.invoke(pillPos)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Snaps to the selected tab's new bounds; does nothing if they are unchanged.
        retarget(settle = false)
    }

    private fun retarget(settle: Boolean) {
        val item = items.getOrNull(selected) ?: return
        // Before layout the cell has zero width; onLayout calls again later.
        if (item.root.width <= 0) return
        val l = item.root.left.toFloat()
        val r = item.root.right.toFloat()
        if (tgtL == l && tgtR == r) return
        tgtL = l; tgtR = r
        if (settle && placed) {
            sL.dockTo(l, 520f, 0.82f)
            sR.dockTo(r, 520f, 0.82f)
        } else {
            sL.set(l); sR.set(r); placed = true
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val item = items.getOrNull(selected) ?: return
        if (!placed || curR <= curL) return
        // Gradients are rebuilt only when the pill's vertical extent changes.
        rect.set(curL, item.root.top.toFloat(), curR, item.root.bottom.toFloat())
        val rad = rect.height() / 2f
        if (glassTop != rect.top || glassBottom != rect.bottom) {
            glassTop = rect.top; glassBottom = rect.bottom
            pillPaint.shader = LinearGradient(
                0f, rect.top, 0f, rect.bottom,
                ContextCompat.getColor(context, R.color.pill_glass_top),
                ContextCompat.getColor(context, R.color.pill_glass_bottom),
                Shader.TileMode.CLAMP,
            )
            pillShine.shader = LinearGradient(
                0f, rect.top, 0f, rect.top + rect.height() * 0.42f,
                ContextCompat.getColor(context, R.color.pill_glass_shine), 0x00FFFFFF,
                Shader.TileMode.CLAMP,
            )
        }
        run {            // contact shadow
            val dy = context.dp(2)
            // The shadow is the pill shape moved 2dp down and drawn first, so the pill covers all
            // but its lower edge.
            canvas.drawRoundRect(curL, rect.top + dy, curR, rect.bottom + dy, rad, rad, pillShadow)
        }
        canvas.drawRoundRect(rect, rad, rad, pillPaint)
        run {            // specular shine along the top, then the rim
            // The shine is inset horizontally by 22% of the height, keeping it inside the rounded
            // ends.
            val ix = rect.height() * 0.22f
            shineRect.set(rect.left + ix, rect.top + context.dp(2), rect.right - ix, rect.top + rect.height() * 0.42f)
            if (shineRect.width() > 0) {
                canvas.drawRoundRect(shineRect, shineRect.height() / 2f,
                    shineRect.height() / 2f, pillShine)
            }
            // Inset by half the stroke so the rim lies fully inside the pill.
            val k = pillRim.strokeWidth / 2f
            canvas.drawRoundRect(rect.left + k, rect.top + k, rect.right - k, rect.bottom - k,
                rad, rad, pillRim)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)           // icons draw above the pill
        val item = items.getOrNull(selected) ?: return
        if (!placed || curR <= curL) return
        // The bar follows the pill centre, not the tab, so it slides during drags. It is 22dp
        // wide, 3dp tall, and ends 5dp above the cell bottom.
        val cx = (curL + curR) / 2f
        val w = context.dp(11).toFloat()
        val barY = (item.root.bottom - context.dp(5)).toFloat()
        rect.set(cx - w, barY - context.dp(3), cx + w, barY)
        canvas.drawRoundRect(rect, context.dp(2).toFloat(), context.dp(2).toFloat(), barPaint)
    }

    private fun apply(item: Item, on: Boolean, animate: Boolean) {
        val target = if (on) 1f else 0f
        item.anim?.cancel()
        if (!animate) {
            render(item, target)
            return
        }
        // Starting from the current progress lets an interrupted animation continue without a
        // jump.
        val a = ValueAnimator.ofFloat(item.progress, target)
        a.duration = 260L
        a.interpolator = DecelerateInterpolator(1.6f)
        a.addUpdateListener { render(item, it.animatedValue as Float) }
        a.start()
        item.anim = a
    }

    /**
     * p runs 0..1: the tint blends from the nav icon colour to the primary text colour, and the
     * scale goes from 1 to 1.12, e.g. p 0.5 gives 1.06.
     */
    private fun render(item: Item, p: Float) {
        item.progress = p
        val off = ContextCompat.getColor(context, R.color.nav_icon)
        val on = ContextCompat.getColor(context, R.color.text_primary)
        item.icon.imageTintList = ColorStateList.valueOf(
            ArgbEvaluator().evaluate(p, off, on) as Int
        )
        val s = 1f + 0.12f * p
        item.icon.scaleX = s
        item.icon.scaleY = s
    }

    /**
     * progress holds the last rendered value; anim is the running animator, cancelled before any
     * new render source takes over.
     */
    private class Item(val root: FrameLayout, val icon: ImageView) {
        var progress = 0f
        var anim: ValueAnimator? = null
    }
}
