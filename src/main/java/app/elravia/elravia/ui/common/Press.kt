/*
 * Adds press feedback to activity windows by wrapping each window's callback and watching touch
 * events. On a down event PressCallback has Session.begin hit-test the decor view for the topmost
 * visible, clickable and enabled view, classify it into a Kind, and start a Session. The Session
 * puts an FxDrawable on the view's foreground and springs its scale and tilt. Moving past touch
 * slop, lifting, cancelling or adding a finger releases it: after at least 90 ms the overlay
 * fades, SHINE adds a sweep, and finish puts back the view's saved foreground, clipping, scale,
 * rotation, camera distance and image alphas. Every touch event still reaches the wrapped
 * callback.
 */
package app.elravia.elravia.ui.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.elravia.elravia.R
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/** Press feedback layer installed at window level */
object Press {

    // ------------- Installation -------------
    fun install(app: Application) {
        // Each activity's window is wrapped as the activity is created; the other lifecycle
        // callbacks do nothing.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // The window overload skips windows it has already wrapped, so a repeated call
                // does not stack callbacks.
                install(activity.window)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    // --- Classification ---
    enum class Kind { INK, SHINE, ICON, ROW, CARD, OFF }

    /**
     * A string tag "fx:..." wins first, then inputs and sliders are excluded, then size in dp
     * decides; e.g. a 48x48 dp ImageView becomes ICON, and a 360x56 dp view on a 400 dp wide
     * screen becomes ROW.
     */
    private fun classify(v: View): Kind {
        // Tag override
        when (v.tag) {
            "fx:off" -> return Kind.OFF
            "fx:ink" -> return Kind.INK
            "fx:shine" -> return Kind.SHINE
            "fx:icon" -> return Kind.ICON
            "fx:row" -> return Kind.ROW
            "fx:card" -> return Kind.CARD
        }

        // Never steal from inputs / sliders
        if (v is SeekBar || v is EditText || v is CompoundButton || isSliderLike(v)) return Kind.OFF
        // Pixel sizes are divided by density so the thresholds below are in dp.
        val d = v.resources.displayMetrics.density
        val w = v.width / d
        val h = v.height / d
        // A view not yet measured, or of zero size, gets no effect.
        if (w <= 0f || h <= 0f) return Kind.OFF

        val screenW = v.resources.displayMetrics.widthPixels / d

        val parentIsFloatingNav = v.parent is FloatingNavBar
        // Any direct child of a FloatingNavBar is treated as an icon whatever its size or content.
        if (parentIsFloatingNav) return Kind.ICON
        val isIcon = v is ImageView ||
                (v is ViewGroup && v.childCount in 1..2 && (0 until v.childCount).all { v.getChildAt(it) is ImageView })
        // Icon-like views whose larger side exceeds 84 dp fall through to the width rules.
        val small = max(w, h) <= 84f
        if (isIcon && small) return Kind.ICON

        // Wide buttons / cards
        if (w >= screenW * 0.60f) return when {
            // Reached only for views at least 60% of screen width: up to 110 dp tall gives ROW, up
            // to 260 dp gives CARD, and taller views get nothing; e.g. a full-width 200 dp panel
            // is CARD.
            h <= 110f -> Kind.ROW
            h <= 260f -> Kind.CARD
            else -> Kind.OFF
        }

        // Large non-text surfaces: CARD when tall enough, otherwise INK
        if (v !is TextView && h > 64f && w >= 90f) {
            // For non-text views over 64 dp tall and at least 90 dp wide, a 120x80 dp view gets
            // INK and a 120x100 dp view gets CARD.
            return if (h >= 90f) Kind.CARD else Kind.INK
        }

        // An unknown background (null) counts as not dark, so SHINE needs a known dark color and
        // at least 60x28 dp.
        return if (backgroundDark(v) == true && w >= 60f && h >= 28f) Kind.SHINE else Kind.INK
    }

    /** Whether the control is a slider-like widget, judged by its class name */
    private fun isSliderLike(v: View): Boolean {
        val n = v.javaClass.name
        // Any class name containing "Slider" matches, so the VerticalSlider suffix check is
        // already covered by the last test.
        return n.endsWith("VerticalSlider") ||
                n.endsWith("AlphaScroller") ||
                n.endsWith("DotsSwipeRefreshLayout") ||
                n.contains("Slider")
    }

    /** Night mode */
    private fun isNight(v: View) =
        (v.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

    /** Estimate whether the background is dark (high transparency is treated as unknown -> null) */
    private fun backgroundDark(v: View): Boolean? {
        // Only a GradientDrawable's default color or a ColorDrawable's color is read; any other
        // background gives null.
        val bg = v.background
        val c = when (bg) {
            is GradientDrawable -> bg.color?.defaultColor
            is ColorDrawable -> bg.color
            else -> null
        }
        // Alpha below 40 out of 255 is treated as unknown rather than as light or dark.
        if (c == null || Color.alpha(c) < 40) return null
        // Luminance runs 0..1; e.g. grey #808080 is about 0.22, so it counts as dark.
        return ColorUtils.calculateLuminance(c) < 0.45
    }

    // ------------- Window-level interception -------------
    private val wrapped = Collections.newSetFromMap(WeakHashMap<Window, Boolean>())

    fun install(window: Window?) {
        val win = window ?: return
        val base = win.callback ?: return
        // The set holds windows weakly, so wrapped windows are not kept alive by it; add returns
        // false for a window already wrapped.
        if (!wrapped.add(win)) return
        win.callback = PressCallback(base, win)
    }

    /**
     * Every Window.Callback method is delegated to base except dispatchTouchEvent.
     */
    private class PressCallback(
        private val base: Window.Callback,
        private val window: Window
    ) : Window.Callback by base {
        /**
         * At most one session is live per window.
         */
        private var current: Session? = null

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            try {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // A leftover session is released before a new one starts; begin returns
                        // null when there is no target or the kind is OFF.
                        current?.release(); current = null
                        current = Session.begin(window.decorView, ev)
                    }
                    MotionEvent.ACTION_MOVE -> current?.move(ev)
                    // A second finger going down ends the effect just like up or cancel.
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        current?.release(); current = null
                    }
                }
            } catch (_: Throwable) {
                // On any error from the effect code the session reference is dropped, and the
                // event is still delivered below.
                current = null
            }
            // The wrapped callback's result is returned, so the effect never alters touch
            // handling.
            return base.dispatchTouchEvent(ev)
        }
    }

    // ------------- Hit-testing -------------
    private val loc = IntArray(2)
    /**
     * Children are tried from last to first, the ones drawn on top, so the topmost match wins; a
     * group is returned only if no child matched and it is clickable and enabled.
     */
    private fun find(v: View, x: Int, y: Int): View? {
        if (v.visibility != View.VISIBLE) return null
        // loc is a shared scratch array overwritten on each call; the bounds test uses the
        // unscaled width and height.
        v.getLocationOnScreen(loc)
        if (x < loc[0] || x >= loc[0] + v.width || y < loc[1] || y >= loc[1] + v.height) return null
        // Inputs and sliders are hit targets themselves; never traverse into them
        if (v is SeekBar || v is EditText || v is CompoundButton || isSliderLike(v)) return v
        if (v is ViewGroup) {
            for (i in v.childCount - 1 downTo 0) {
                find(v.getChildAt(i), x, y)?.let { return it }
            }
        }
        return if (v.isClickable && v.isEnabled) v else null
    }

    // ------------- FxDrawable: base feedback (INK / SHINE / ICON) + enhanced feedback (ROW / CARD) -------------
    private class FxDrawable(
        private val kind: Kind, private val dark: Boolean, private val density: Float
    ) : Drawable() {
        /**
         * One paint serves every kind; its shader is set back to null after each shaded draw so
         * later solid fills are not tinted.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Base feedback
        var inkTime = 0f
        /**
         * progress (0..1, driven by Session.animateP) scales each kind's alpha; inkTime (0..1)
         * grows the ink radius; touchX and touchY are in view-local pixels.
         */
        var progress = 0f
        var touchX = 0f;
        var touchY = 0f
        /**
         * A negative shine means no sweep; runShine drives it from 0 to 1.
         */
        var shine = -1f
        private var shineShader: LinearGradient? = null
        /**
         * shineW records the band width the cached shader was built for, so the gradient is
         * rebuilt only when the width changes.
         */
        private var shineW = 0f

        // Enhanced feedback (ROW/CARD)
        private var radial: RadialGradient? = null
        /**
         * The matrix maps the unit-radius gradient onto the touch point.
         */
        private val matrix = Matrix()

        override fun draw(c: Canvas) {
            val w = bounds.width().toFloat();
            val h = bounds.height().toFloat()
            if (w <= 0f || h <= 0f) return
            // White overlay on dark surfaces, black on light ones.
            val base = if (dark) Color.WHITE else Color.BLACK

            when (kind) {
                Kind.INK, Kind.SHINE -> {
                    if (progress > 0f && inkTime > 0f) {
                        paint.shader = null
                        paint.color = base
                        paint.alpha = (255 * (if (dark) 0.28f else 0.12f) * progress).toInt()
                        // The radius grows to 1.1 times the larger side; e.g. a 200x48 px view at
                        // inkTime 0.5 gets a 110 px circle, and on a light surface at full
                        // progress the alpha is about 30.
                        c.drawCircle(touchX, touchY, max(w, h) * 1.1f * inkTime, paint)
                    }
                    // The sweep is drawn even at zero progress, which is the case during runShine
                    // since it starts after the fade.
                    if (kind == Kind.SHINE && shine >= 0f) drawShine(c, w, h)
                }
                Kind.ICON -> {
                    if (progress > 0f) {
                        paint.shader = null
                        paint.color = base
                        paint.alpha = (255 * (if (dark) 0.20f else 0.08f) * progress).toInt()
                        // A fixed circle inscribed in the bounds; e.g. a 48 px view gets radius 24
                        // at its centre.
                        c.drawCircle(w / 2, h / 2, min(w, h) / 2f, paint)
                    }
                }
                Kind.ROW -> {
                    if (progress > 0f) {
                        if (radial == null) {
                            // Built once at radius 1 around the origin and reused; the local
                            // matrix below scales and moves it.
                            radial = RadialGradient(
                                0f,
                                0f,
                                1f,
                                intArrayOf(
                                    base,
                                    ColorUtils.setAlphaComponent(base, 60)
                                ),
                                null,
                                Shader.TileMode.CLAMP
                            )
                        }
                        val sh = radial!!
                        // Scale then translate centres the gradient on the touch point with radius
                        // 0.9 times the larger side; beyond that CLAMP fills the rest of the rect
                        // with base at alpha 60.
                        matrix.setScale(max(w, h) * 0.90f, max(w, h) * 0.90f)
                        matrix.postTranslate(touchX, touchY); sh.setLocalMatrix(matrix)
                        paint.shader = sh;
                        // Paint alpha multiplies the gradient's colors; on a light surface at full
                        // progress it is about 25 of 255.
                        paint.alpha = (255 * (if (dark) 0.09f else 0.10f) * progress).toInt()
                        c.drawRect(0f, 0f, w, h, paint);
                        paint.shader = null
                    }
                }
                Kind.CARD -> {
                    if (progress > 0f) {
                        if (radial == null) {
                            radial = RadialGradient(
                                0f, 0f, 1f, intArrayOf(Color.WHITE, Color.TRANSPARENT), null,
                                Shader.TileMode.CLAMP
                            )
                        }
                        val sh = radial!!
                        // The card glow is white on any surface and fades to transparent at 0.6
                        // times the larger side; e.g. 300x200 px gives a 180 px radius.
                        matrix.setScale(max(w, h) * 0.60f, max(w, h) * 0.60f)
                        matrix.postTranslate(touchX, touchY); sh.setLocalMatrix(matrix)
                        paint.shader = sh;
                        // About 102 of 255 at full progress.
                        paint.alpha = (255f * 0.40f * progress).toInt()
                        c.drawRect(0f, 0f, w, h, paint);
                        paint.shader = null
                    }
                }
                // Session.begin never creates a session for OFF, so nothing is drawn.
                Kind.OFF -> {
                }
            }
        }

        private fun drawShine(c: Canvas, w: Float, h: Float) {
            // The band is 45% of the width.
            val sw = w * 0.45f
            val sh = if (shineShader != null && shineW == sw) shineShader!! else {
                LinearGradient(
                    0f, 0f, sw, 0f,
                    intArrayOf(0, 0x59FFFFFF, 0),
                    floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP
                ).also {
                    shineShader = it; shineW = sw
                }
            }
            // The band slides from 1.3 widths left of the view to 1.3 widths past its right edge;
            // e.g. w=200 gives sw=90 and dx from -117 to 317.
            val dx = -sw * 1.3f + (w + sw * 2.6f) * shine
            val save = c.save()
            c.translate(dx, 0f);
            // The skew slants the band, moving each row left by 0.3 times its y.
            c.skew(-0.3f, 0f)
            paint.shader = sh;
            paint.alpha = 255
            c.drawRect(0f, 0f, sw, h, paint);
            paint.shader = null
            c.restoreToCount(save)
        }

        /**
         * Alpha and color filter requests are ignored; opacity is always reported as translucent.
         */
        override fun setAlpha(a: Int) {}
        override fun setColorFilter(cf: ColorFilter?) {}

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    // ------------- Effect session -------------
    private class Session private constructor(val view: View, val kind: Kind, e: MotionEvent) {
        private val density = view.resources.displayMetrics.density
        /**
         * Touch slop in pixels; moving farther than this from the down point releases the session.
         */
        private val slop = ViewConfiguration.get(view.context).scaledTouchSlop
        /**
         * Raw screen coordinates, so later moves are compared in the same space.
         */
        private val startX = e.rawX;
        private val startY = e.rawY
        private val startTime = SystemClock.uptimeMillis()

        /**
         * Prior values are saved so finish can put them back.
         */
        private val origFg: Drawable? = view.foreground
        private val origClip = view.clipToOutline
        private val origCam = view.cameraDistance

        /**
         * A known background color decides; otherwise night mode does.
         */
        private val dark = backgroundDark(view) ?: isNight(view)
        private val fx = FxDrawable(kind, dark, density)

        /**
         * Only ICON sessions dim images: the view itself if it is an ImageView, or its direct
         * ImageView children.
         */
        private val imgs: List<ImageView> = when (kind) {
            Kind.ICON -> when (view) {
                is ImageView -> listOf(view)
                is ViewGroup -> (0 until view.childCount).mapNotNull { view.getChildAt(it) as? ImageView }
                else -> emptyList()
            }
            else -> emptyList()
        }

        /**
         * Saved in the same order as imgs so finish can restore them by index.
         */
        private val origAlpha = imgs.map { it.imageAlpha }

        /**
         * Mirrors fx.progress and is the start value of each animateP, so a new animation
         * continues from the current value.
         */
        private var progress = 0f;
        private var pAnim: ValueAnimator? = null
        private var inkAnim: ValueAnimator? = null
        private var shineAnim: ValueAnimator? = null

        /**
         * released marks that release ran, finished that cleanup ran; both stop repeated calls.
         */
        private var finished = false
        private var released = false

        /**
         * lastScale is the scale the spring last wrote, compared by hijacked.
         */
        private var lastScale = 1f
        private val scaleSp = SpringValue { s -> lastScale = s; view.scaleX = s; view.scaleY = s }
        private val rxSp = SpringValue { view.rotationX = it }
        private val rySp = SpringValue { view.rotationY = it }

        /**
         * Only INK, SHINE and CARD shrink; ICON and ROW keep scale 1.
         */
        private val scaleTarget = when (kind) {
            Kind.INK, Kind.SHINE -> 0.94f
            Kind.CARD -> 0.965f
            else -> 1f
        }

        private fun touch(e: MotionEvent) {
            view.getLocationOnScreen(loc)
            // Raw coordinates minus the view's screen origin give view-local pixels.
            fx.touchX = e.rawX - loc[0]; fx.touchY = e.rawY - loc[1]
        }

        /** Tilt with a spring */
        private fun tilt(sp: SpringValue, to: Float) {
            sp.animateTo(to, 300f, 0.8f)
        }

        /**
         * The tag is set first so a later press on this view can find and finish this session.
         */
        fun start(e: MotionEvent) {
            view.setTag(R.id.fx_state, this)
            touch(e);
            view.foreground = fx
            // Clipping keeps the overlay inside the view's outline; ICON views are left unclipped.
            if (kind != Kind.ICON) view.clipToOutline = true

            if (scaleTarget != 1f) {
                // The spring starts from the current scale so a view already mid-animation does
                // not jump.
                scaleSp.set(view.scaleX); scaleSp.animateTo(scaleTarget, 600f, 0.9f)
            }
            if (kind == Kind.CARD) {
                // A larger camera distance flattens the perspective of the tilt.
                view.cameraDistance = density * 9000f
                rxSp.set(view.rotationX); rySp.set(view.rotationY); aimTilt()
            }

            if (kind == Kind.INK || kind == Kind.SHINE) {
                inkAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 520
                    interpolator = DecelerateInterpolator(1.8f)
                    addUpdateListener { fx.inkTime = it.animatedValue as Float; fx.invalidateSelf() }
                }.also { it.start() }
            }
            // The overlay reaches full strength in 110 ms.
            animateP(1f, 110)
        }

        private fun aimTilt() {
            // Coercing to at least 1 avoids dividing by zero.
            val w = view.width.coerceAtLeast(1).toFloat();
            val h = view.height.coerceAtLeast(1).toFloat()
            // Touch position maps to ±7 degrees: the right edge gives rotationY 7, the top edge
            // rotationX 7, the centre zero.
            tilt(rySp,  ((fx.touchX / w) - 0.5f) * 14f)
            tilt(rxSp, -((fx.touchY / h) - 0.5f) * 14f)
        }

        private fun animateP(to: Float, ms: Long, onEnd: (() -> Unit)? = null) {
            // Cancelling also fires onAnimationEnd on the old animator's listener, so an onEnd
            // callback can run after finish; runShine and finish both check finished.
            pAnim?.cancel()
            pAnim = ValueAnimator.ofFloat(progress, to).apply {
                duration = ms
                interpolator = LinearInterpolator()
                addUpdateListener {
                    progress = it.animatedValue as Float
                    fx.progress = progress
                    if (imgs.isNotEmpty()) {
                        // At full progress the images drop to alpha 140, i.e. 45% dimmer.
                        val a = (255 * (1f - progress * 0.45f)).toInt()
                        imgs.forEach { it.imageAlpha = a }
                    }
                    fx.invalidateSelf()
                }
                onEnd?.let { cb ->
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            cb()
                        }
                    })
                }
                start()
            }
        }

        fun move(e: MotionEvent) {
            // Moves after release or finish are ignored.
            if (released || finished) return
            val dx = e.rawX - startX;
            val dy = e.rawY - startY
            // Distance from the down point in pixels; e.g. with slop 24, a move of (20, 15) is 25
            // and releases.
            if (hypot(dx, dy) > slop) {
                release(); return
            }
            // Only ROW and CARD follow the finger; INK keeps its down point.
            if (kind == Kind.ROW || kind == Kind.CARD) {
                touch(e)
                if (kind == Kind.CARD) aimTilt()
                fx.invalidateSelf()
            }
        }

        fun release() {
            if (released || finished) return
            released = true
            val elapsed = SystemClock.uptimeMillis() - startTime
            // The pressed state shows for at least 90 ms; e.g. lifting after 30 ms delays the fade
            // by 60 ms.
            val remain = 90 - elapsed
            if (remain > 0) view.postDelayed({ fadeOut() }, remain) else fadeOut()
        }

        /**
         * True when something else has moved the scale more than 0.02 from what the spring wrote,
         * and then the session leaves scale alone.
         */
        private fun hijacked() = kotlin.math.abs(view.scaleX - lastScale) > 0.02f

        private fun fadeOut() {
            // A posted fadeOut can run after finish, e.g. when the view was pressed again.
            if (finished) return

            if (scaleTarget != 1f && !hijacked()) {
                scaleSp.animateTo(1f, 320f, 0.5f)
            }
            if (kind == Kind.CARD) {
                rxSp.animateTo(0f, 260f, 0.45f)
                rySp.animateTo(0f, 260f, 0.45f)
            }

            val ms = when (kind) {
                // Fade durations in milliseconds.
                Kind.ROW -> 450; Kind.CARD -> 400; else -> 500
            }

            // After the fade, SHINE runs its sweep and finishes afterwards; other kinds finish at
            // once.
            animateP(0f, ms.toLong()) {
                if (kind == Kind.SHINE) runShine() else finish()
            }
        }

        private fun runShine() {
            if (finished) return
            shineAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 650
                addUpdateListener { fx.shine = it.animatedValue as Float; fx.invalidateSelf() }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) = finish()
                })
            }.also { it.start() }
        }

        /**
         * Runs once, from the end of the fade or sweep, or from begin when the same view is
         * pressed again.
         */
        fun finish() {
            if (finished) return
            finished = true

            pAnim?.cancel(); inkAnim?.cancel()
            shineAnim?.let {
                // Listeners are removed before cancelling so the end callback does not call finish
                // again.
                it.removeAllListeners();
                it.cancel()
            }
            // Springs are stopped before the final values are written so they cannot overwrite
            // them.
            scaleSp.stop();
            rxSp.stop();
            rySp.stop()

            if (scaleTarget != 1f && !hijacked()) {
                view.scaleX = 1f; view.scaleY = 1f
            }
            if (kind == Kind.CARD) {
                view.rotationX = 0f; view.rotationY = 0f
                view.cameraDistance = origCam
            }
            imgs.forEachIndexed { i, im -> im.imageAlpha = origAlpha[i] }

            view.foreground = origFg;
            view.clipToOutline = origClip
            // The tag is cleared only if it still points to this session.
            if (view.getTag(R.id.fx_state) === this) view.setTag(R.id.fx_state, null)
        }

        companion object {
            /**
             * Hit-tests at the raw coordinates truncated to ints, finishes any session still on
             * the target even if it is now OFF, and returns a started session or null.
             */
            fun begin(root: View, e: MotionEvent): Session? {
                val target = find(root, e.rawX.toInt(), e.rawY.toInt()) ?: return null
                (target.getTag(R.id.fx_state) as? Session)?.finish()
                val kind = classify(target); if (kind == Kind.OFF) return null
                return Session(target, kind, e).also { it.start(e) }
            }
        }
    }
}
