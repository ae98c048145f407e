package app.elravia.elravia.ui.common

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.SeekBar
import kotlin.math.abs

/**
 * Контейнер горизонтального гортання сторінок: сам веде жест, зсуває
 * поточну сторінку і, якщо є, сусідню ("peek"), а по відпусканні
 * або перегортає, або повертає все на місце.
 *
 * Напрямок: 1 — вперед (палець вліво), -1 — назад (палець вправо).
 */
class SwipePagesLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** Чи можна перейти на сторінку в заданому напрямку. */
    var canSwipe: ((Int) -> Boolean)? = null

    /** Чи можна тягнути в напрямку, куди переходу немає (з пружним опором). */
    var canBounce: ((Int) -> Boolean)? = null

    /** Знижені пороги відстані та швидкості для перегортання в цьому напрямку. */
    var lightSwipe: ((Int) -> Boolean)? = null

    /** Сторінка, яку тягнути для напрямку; null — перша дочірня. */
    var pageFor: ((Int) -> View?)? = null

    /** Сусідній кадр, що виїжджає з краю під час перетягування. */
    var peekFor: ((Int) -> View?)? = null

    /** Під час перетягування: напрямок і частка пройденої ширини. */
    var onDrag: ((dir: Int, peek: Float) -> Unit)? = null

    /** Жест скасовано, сторінка повертається на місце. */
    var onDragCancel: (() -> Unit)? = null

    /** Показаний сусідній кадр прибрано без переходу. */
    var onPeekCancel: ((Int) -> Unit)? = null

    /** Перехід прийнято, анімація ще не завершена. */
    var onSettle: ((Int) -> Unit)? = null

    /** Перейшли на сусідню сторінку. */
    var onSwipe: ((Int) -> Unit)? = null

    private var downX = 0f
    private var downY = 0f
    /** Зсув пальця в момент захоплення жесту; відстань рахується від нього. */
    private var lead = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var dragging = false
    /** Жест цього дотику не перехоплюємо. */
    private var blocked = false

    /** Сторінка, яку зараз тягнемо або анімуємо. */
    private var active: View? = null
    private var tracker: VelocityTracker? = null
    /** Останній визначений напрямок; тримається, поки палець у межах slop. */
    private var lockedDir = 1

    private var peek: View? = null
    private var peekDir = 0

    /** Напрямок, для якого вже запитували сусідній кадр. */
    private var triedDir = 0

    private val page: View? get() = getChildAt(0)

    private fun hardware(v: View?, on: Boolean) {
        v?.setLayerType(if (on) LAYER_TYPE_HARDWARE else LAYER_TYPE_NONE, null)
    }

    private fun targetFor(dir: Int): View? =
        pageFor?.invoke(dir) ?: page

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; dragging = false
                // Не чіпаємо жест, якщо сторінка ще не на місці, йде анімація
                // або під пальцем є щось, що саме гортається горизонтально.
                blocked = (page?.translationX != 0f) ||
                        active != null ||
                        blocksAt(this, e.x, e.y)
                tracker?.recycle()
                tracker = VelocityTracker.obtain().apply { addMovement(e) }
            }

            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(e)
                maybeStartDrag(e)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> if (!dragging) reset()
        }
        return dragging
    }

    private fun maybeStartDrag(e: MotionEvent) {
        if (blocked || dragging) return
        val dx = e.x - downX
        val dy = e.y - downY

        // Лише виразно горизонтальний рух, довший за півтора slop.
        if (abs(dx) <= slop * 1.5f) return
        // Horizontal travel must exceed 1.5× vertical; dx 30 with dy 20 is rejected because 30 is
        // not above 30.
        if (abs(dx) <= abs(dy) * 1.5f) return
        val dir = if (dx < 0) 1 else -1

        if (canSwipe?.invoke(dir) != true &&
            canBounce?.invoke(dir) != true
        ) {
            // With neither a swipe nor a bounce possible, the rest of this touch is left to
            // children and the parent.
            blocked = true
            return
        }

        dragging = true
        // Distance is measured from the capture point, so the page does not jump by the slop
        // already travelled.
        lead = dx
        lockedDir = dir
        parent?.requestDisallowInterceptTouchEvent(true)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!dragging) {
            when (e.actionMasked) {
                // When no child took the DOWN, the stream is claimed here so later MOVEs can start
                // a drag.
                MotionEvent.ACTION_DOWN -> return !blocked
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> { reset(); return false }
                MotionEvent.ACTION_MOVE -> {
                    if (blocked) return false
                    tracker?.addMovement(e)
                    maybeStartDrag(e)
                    if (!dragging) return true
                }
                else -> return false
            }
        }
        tracker?.addMovement(e)

        val dx = e.x - downX - lead
        // The width is floored at 1 so fractions before layout never divide by zero.
        fun w() = width.toFloat().coerceAtLeast(1f)

        // Within ±slop of the capture point the last direction is kept, so jitter near the start
        // cannot flip it.
        var dir = when {
            dx < -slop -> 1
            dx > slop -> -1
            else -> lockedDir
        }
        lockedDir = dir

        val p = targetFor(dir) ?: return false
        // Switching the target page puts the previous one back at 0 and drops its layer.
        if (active !== p) {
            active?.translationX = 0f
            hardware(active, false)
            active = p
            hardware(p, true)
        }

        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val legal = canSwipe?.invoke(dir) == true
                if (legal) {
                    preparePeek(dir)
                    p.translationX = dx
                    // The peek sits just past the page's edge; with dir 1, width 1000 and dx -300
                    // it lands at 700.
                    peek?.translationX = dir * w() + dx
                } else {
                    releasePeek(false)
                    p.translationX = rubber(dx, w())
                }
                onDrag?.invoke(dir, if (legal) (abs(dx) / w()).coerceIn(0f, 1f) else 0f)
            }

            MotionEvent.ACTION_CANCEL -> {
                settleBack(p, bounce = canSwipe?.invoke(dir) != true)
                onDragCancel?.invoke()
                reset()
            }

            MotionEvent.ACTION_UP -> {
                val vx = tracker?.let {
                    it.computeCurrentVelocity(1000)
                    it.xVelocity
                } ?: 0f
                val legal = canSwipe?.invoke(dir) == true
                val light = lightSwipe?.invoke(dir) == true

                // Швидкий кидок у бік зсуву перегортає навіть на малій відстані.
                val flick = abs(vx) > (if (light) 350f else 700f) &&
                        (vx < 0) == (dx < 0)
                // With width 1000 a swipe needs 280 px, or 120 px when light.
                val thr = if (light) 0.12f else 0.28f
                if (legal && (abs(dx) > w() * thr || flick)) {
                    commit(p, dir, dx)
                } else {
                    settleBack(p, bounce = !legal)
                    onDragCancel?.invoke()
                }
                reset()
            }
        }
        return true
    }

    /** Запитує сусідній кадр для напрямку й ставить його за край. */
    private fun preparePeek(dir: Int) {
        // The peek is requested once per direction, even if peekFor returned null.
        if (triedDir == dir) return
        releasePeek(false)
        triedDir = dir
        val v = peekFor?.invoke(dir) ?: return
        peek = v
        peekDir = dir
        v.translationX = dir * width.toFloat()
        hardware(v, true)
    }

    /** Повертає сусідній кадр на місце; без переходу повідомляє [onPeekCancel]. */
    private fun releasePeek(committed: Boolean) {
        val v = peek
        if (v != null) {
            v.translationX = 0f
            hardware(v, false)
            if (!committed) {
                onPeekCancel?.invoke(peekDir)
            }
        }
        peek = null
        peekDir = 0
        triedDir = 0
    }

    private fun commit(p: View, dir: Int, dx: Float) {
        val w = width.toFloat().coerceAtLeast(1f)
        val n: View? = peek
        onSettle?.invoke(dir)
        val start = p.translationX
        // Частка шляху, що лишилася; від неї залежить тривалість анімації.
        val rem = (1f - abs(dx) / w).coerceIn(0.05f, 1f)

        if (n != null) {
            val from = n.translationX
            val anim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = (110f + 150f * rem).toLong()
                interpolator = DecelerateInterpolator(1.5f)
                addUpdateListener { a ->
                    val t = a.animatedValue as Float
                    p.translationX = start + (-dir * w - start) * t
                    n.translationX = from * (1f - t)
                }
            }
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {}
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
                override fun onAnimationEnd(a: Animator) {
                    onSwipe?.invoke(dir)
                    p.translationX = 0f
                    hardware(p, false)
                    // Committed means no onPeekCancel is fired.
                    releasePeek(true)
                    // Clearing active lets the next ACTION_DOWN start a gesture again, since DOWN
                    // is blocked while it is set.
                    active = null
                }
            })
            anim.start()
            return
        }

        // Без сусіднього кадру: сторінка виїжджає, а нова заїжджає з протилежного краю.
        p.animate()
            .translationX(-dir * w)
            .setDuration(110L)
            .setInterpolator(AccelerateInterpolator(1.3f))
            .withEndAction {
                onSwipe?.invoke(dir)
                p.translationX = 0f
                hardware(p, false)
                // This runs after onSwipe, so pageFor may return the new page; p is the fallback.
                val np = targetFor(dir) ?: p
                np.translationX = dir * w
                active = np
                // The slide-in starts from the view's message queue, after this end action has
                // returned.
                np.post {
                    np.animate()
                        .translationX(0f)
                        .setDuration(200L)
                        .setInterpolator(DecelerateInterpolator(1.8f))
                        .withEndAction { active = null }
                        .start()
                }
            }
            .start()
    }

    /** Пружний опір: що далі тягнеш, то менше зсувається сторінка. */
    private fun rubber(dx: Float, w: Float): Float {
        val a = abs(dx)
        // Offset grows toward 0.2025·w but never reaches it. With width 1000 and a 450 px pull it
        // moves 101 px.
        val o = 0.45f * a / (a / (0.45f * w) + 1f)
        return if (dx < 0) -o else o
    }

    private fun settleBack(p: View, bounce: Boolean = false) {
        val n = peek
        val d = peekDir
        val w = width.toFloat()
        n?.animate()?.translationX(d * w)?.setDuration(200L)
            ?.setInterpolator(DecelerateInterpolator(1.8f))?.start()

        p.animate().translationX(0f)
            .setDuration(if (bounce) 420L else 200L)
            .setInterpolator(if (bounce) OvershootInterpolator(2.2f) else DecelerateInterpolator(1.8f))
            .withEndAction {
                releasePeek(false)
                hardware(p, false)
                // active is cleared only if it was not replaced meanwhile.
                if (active === p) active = null
            }
            .start()
    }

    private fun reset() {
        dragging = false
        // While a peek is still animating, triedDir is left for releasePeek to clear.
        if (peek == null) triedDir = 0
        tracker?.recycle()
        tracker = null
    }

    /**
     * Чи є під точкою видима дочірня view, яка сама гортається горизонтально
     * (або SeekBar). Спускається від верхньої дочірньої до найглибшої.
     */
    private fun blocksAt(root: ViewGroup, x: Float, y: Float): Boolean {
        var cur = root
        var cx = x
        var cy = y
        while (true) {
            var next: View? = null
            // Children are checked from last to first, so the topmost drawn child wins.
            for (i in cur.childCount - 1 downTo 0) {
                val c = cur.getChildAt(i)
                if (c.visibility != VISIBLE) continue
                // The point is converted into the child's coordinates, including this group's
                // scroll offset.
                val px = cur.scrollX + cx - c.left
                val py = cur.scrollY + cy - c.top
                if (px >= 0f && py >= 0f && px < c.width && py < c.height) {
                    next = c
                    cx = px
                    cy = py
                    break
                }
            }
            val n = next ?: return false
            if (n is SeekBar || n.canScrollHorizontally(1) || n.canScrollHorizontally(-1)) return true
            // A leaf that cannot scroll horizontally does not block.
            if (n !is ViewGroup) return false
            cur = n
        }
    }
}
