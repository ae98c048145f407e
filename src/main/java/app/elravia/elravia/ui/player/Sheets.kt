/*
 * Builds the player's bottom sheets and dialogs with their own enter and exit motion, and replaces
 * the window's built-in dim with a black layer whose alpha is animated. create makes a
 * BackSquishDialog with window animations and dim turned off. present fills it, parks it
 * off-screen through startHidden, and on show runs enter and fades child views in one after
 * another. Every BackSquishDialog that is showing sits in a shared live list, so a sheet opening
 * over another takes over the dim at once. SoftDialog and dimIn share one overlay view added to
 * the activity decor and faded by fadeOverlay.
 */
package app.elravia.elravia.ui.player

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import app.elravia.elravia.R
import app.elravia.elravia.ui.common.Overlays
import app.elravia.elravia.ui.common.Press
import app.elravia.elravia.ui.common.dockMs
import app.elravia.elravia.ui.common.dp

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/** Shared look for player bottom sheets. */
object Sheets {
    /**
     * Delays the real dismiss behind a 180 ms fade of the decor view; leaving makes any further
     * dismiss calls during the fade do nothing.
     */
    private class SoftDialog(a: Activity) : Dialog(a) {
        private var leaving = false
        override fun dismiss() {
            val w = window
            if (leaving) return
            // With no window or nothing showing there is nothing to fade, so the dialog closes at
            // once.
            if (w == null || !isShowing) { super.dismiss(); return }
            leaving = true
            val d = w.decorView
            // When no activity decor is found, the update listener fades the window dim instead of
            // the shared overlay.
            val host = activityDecor(w)
            if (host != null) Sheets.fadeOverlay(host, 0f, 180L, android.view.animation.PathInterpolator(0.4f, 0f, 1f, 1f))
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 180L
                interpolator = android.view.animation.PathInterpolator(0.4f, 0f, 1f, 1f)
                addUpdateListener {
                    val p = it.animatedValue as Float
                    d.alpha = 1f - p
                    if (host == null) w.setDimAmount(DIM * (1f - p))
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) { finishDismiss() }
                })
            }.start()
        }
        /**
         * Calls Dialog.dismiss directly, so the fading override is not entered again from the end
         * listener.
         */
        private fun finishDismiss() { super.dismiss() }
    }

    /**
     * NoWindowAnim leaves the fade in dismiss as the only visible exit motion.
     */
    fun softDialog(activity: Activity): Dialog {
        val d = SoftDialog(activity)
        d.window?.setWindowAnimations(R.style.NoWindowAnim)
        return d
    }

    // Crossfaded backdrop overlay, added once to the activity decor and animated by alpha.
    private var overlayRef: java.lang.ref.WeakReference<View>? = null
    /**
     * Holds the overlay's current alpha, so a new fade starts from wherever the last one stopped.
     */
    private var overlayLevel = 0f
    private var overlayAnim: ValueAnimator? = null

    /**
     * Walks the ContextWrapper chain from the window's context up to the Activity; returns null if
     * no Activity is found or its decor is not a ViewGroup.
     */
    private fun activityDecor(window: Window?): ViewGroup? {
        var c: android.content.Context? = window?.context
        while (c is android.content.ContextWrapper) {
            if (c is Activity) return c.window?.decorView as? ViewGroup
            c = c.baseContext
        }
        return null
    }

    /**
     * Reuses the overlay only while it is attached to this host; otherwise detaches the stale one
     * and adds a new full-size view last, so it draws above the activity content, starting at
     * overlayLevel.
     */
    private fun overlayView(host: ViewGroup): View {
        overlayRef?.get()?.let { if (it.parent === host) return it }
        overlayRef?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val v = View(host.context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            alpha = overlayLevel
            isClickable = false
            isFocusable = false
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        host.addView(v, FrameLayout.LayoutParams(-1, -1))
        overlayRef = java.lang.ref.WeakReference(v)
        return v
    }

    private fun fadeOverlay(host: ViewGroup, target: Float, ms: Long, ease: android.animation.TimeInterpolator) {
        val v = overlayView(host)
        // Cancelling first marks the old fade as cancelled, so an interrupted fade-out never
        // removes the view the new fade is using.
        overlayAnim?.cancel()
        overlayAnim = ValueAnimator.ofFloat(overlayLevel, target).apply {
            duration = ms
            interpolator = ease
            addUpdateListener { overlayLevel = it.animatedValue as Float; v.alpha = overlayLevel }
            addListener(object : AnimatorListenerAdapter() {
                var cancelled = false
                override fun onAnimationCancel(a: android.animation.Animator) { cancelled = true }
                override fun onAnimationEnd(a: android.animation.Animator) {
                    // Only a fade that completes at 0 removes the overlay and resets state; a
                    // finished fade to DIM leaves it attached at 0.7.
                    if (cancelled || target != 0f) return
                    (v.parent as? ViewGroup)?.removeView(v)
                    overlayRef = null; overlayLevel = 0f
                }
            })
        }.also { it.start() }
    }

    /** Skips the window's own dim animation; backdrop comes from a single crossfaded overlay. */
    fun dimIn(window: Window?) {
        // Window dim drops to 0 so only the overlay darkens; without an activity decor the window
        // dim itself animates from 0 to DIM over 320 ms.
        if (window == null) return
        window.setDimAmount(0f)
        val host = activityDecor(window)
        if (host != null) fadeOverlay(host, DIM, 320L, android.view.animation.PathInterpolator(0.2f, 0f, 0f, 1f))
        else ValueAnimator.ofFloat(0f, DIM).apply { duration = 320; interpolator = android.view.animation.PathInterpolator(0.2f, 0f, 0f, 1f); addUpdateListener { window.setDimAmount(it.animatedValue as Float) } }.start()
    }

    /**
     * entered becomes true after the enter dim finishes, a handoff or a back start, and until then
     * onSlide leaves the dim alone; exiting makes leave run only once.
     */
    private class BackSquishDialog(a: Activity) : BottomSheetDialog(a) {
        private var hooked = false
        private var nativeBack: Any? = null
        private var entered = false
        private var exiting = false
        private var dimAnim: ValueAnimator? = null
        private var leaveAnim: ValueAnimator? = null
        private var dim = DIM
        private var dimLayer: View? = null // touch_outside view, tinted black and used as the dim

        private fun sheet(): View? = findViewById(com.google.android.material.R.id.design_bottom_sheet)

        /**
         * Tints the sheet's touch_outside view black once and caches it; that view's alpha is the
         * backdrop.
         */
        private fun layer(): View? {
            dimLayer?.let { return it }
            val v = findViewById<View>(com.google.android.material.R.id.touch_outside) ?: return null
            v.setBackgroundColor(android.graphics.Color.BLACK)
            dimLayer = v
            return v
        }

        /**
         * Ignored while dimLocked; prefers the layer and falls back to the window dim, and
         * if the window rejects the value the running animators are cancelled.
         */
        private fun setDim(v: Float) {
            if (dimLocked) return
            dim = v
            val l = layer()
            if (l != null) { l.alpha = v; return }
            try { window?.setDimAmount(v) } catch (e: IllegalArgumentException) { dimAnim?.cancel(); leaveAnim?.cancel() }
        }

        private var dimLocked = false
        // true when this sheet opens over another showing sheet; enter() then takes over the dim at once
        private var handoff = false

        /**
         * Run on the sheets underneath when a new one hands off, so two 0.7 layers do not stack;
         * the lock keeps later slides and animations from raising it until the sheet above leaves.
         */
        private fun dropDim() { dimAnim?.cancel(); setDim(0f); dimLocked = true }

        private fun liftDim() {
            dimLocked = false
            dimAnim?.cancel()
            dimAnim = ValueAnimator.ofFloat(dim, DIM).apply {
                duration = dockMs(340L)
                addUpdateListener { setDim(it.animatedValue as Float) }
            }
            dimAnim?.start()
        }

        /**
         * Removing the sheet from live here keeps a detached sheet from triggering a handoff.
         */
        override fun onDetachedFromWindow() {
            dropNativeBack(); dimAnim?.cancel(); leaveAnim?.cancel(); live.remove(this); super.onDetachedFromWindow()
        }

        override fun onStart() {
            super.onStart()
            // onStart can run more than once, and the callbacks must be registered only once.
            if (hooked) return
            hooked = true
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(b: View, s: Int) {}
                override fun onSlide(b: View, f: Float) {
                    if (!entered || exiting) return
                    // Offsets from 0 up count as fully open; below that the dim scales with the
                    // offset, e.g. -0.4 gives 0.6 × 0.7 = 0.42.
                    setDim(((f.coerceAtMost(0f) + 1f).coerceIn(0f, 1f)) * DIM)
                }
            })
            // On API 34 and later the callback goes straight to the window's back dispatcher at
            // overlay priority; older versions use the androidx dispatcher with the same four
            // hooks.
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                val cb = object : android.window.OnBackAnimationCallback {
                    override fun onBackStarted(e: android.window.BackEvent) = backStart()
                    override fun onBackProgressed(e: android.window.BackEvent) = backProgress(e.progress)
                    override fun onBackCancelled() = restore()
                    override fun onBackInvoked() = leave(true)
                }
                window?.onBackInvokedDispatcher?.registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_OVERLAY, cb)
                nativeBack = cb
            } else {
                onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
                    override fun handleOnBackStarted(e: androidx.activity.BackEventCompat) = backStart()
                    override fun handleOnBackProgressed(e: androidx.activity.BackEventCompat) = backProgress(e.progress)
                    override fun handleOnBackCancelled() = restore()
                    override fun handleOnBackPressed() = leave(true)
                })
            }
        }

        /**
         * Only the API 34 callback is removed here; the androidx one was added with this dialog as
         * its lifecycle owner.
         */
        private fun dropNativeBack() {
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                (nativeBack as? android.window.OnBackAnimationCallback)
                    ?.let { window?.onBackInvokedDispatcher?.unregisterOnBackInvokedCallback(it) }
            }
            nativeBack = null
        }

        /**
         * Stops the enter animations and puts the pivot at the bottom centre, so the squish
         * shrinks toward the bottom edge.
         */
        private fun backStart() {
            val v = sheet() ?: return
            v.animate().cancel()
            dimAnim?.cancel()
            entered = true
            v.pivotX = v.width / 2f
            v.pivotY = v.height.toFloat()
        }

        /**
         * At p = 0.5: scaleX 0.93, scaleY 0.96, a drop of 11% of the height, dim 0.75 × 0.7 =
         * 0.525.
         */
        private fun backProgress(p: Float) {
            val v = sheet() ?: return
            val t = p.coerceIn(0f, 1f)
            v.scaleX = 1f - 0.14f * t
            v.scaleY = 1f - 0.08f * t
            v.translationY = v.height * 0.22f * t
            setDim((1f - 0.5f * t) * DIM)
        }

        private fun restore() {
            val v = sheet() ?: return
            // Captures where the cancelled gesture left off, so the spring back starts from there
            // rather than jumping.
            val sx = v.scaleX; val sy = v.scaleY; val ty = v.translationY; val d0 = dim
            dimAnim?.cancel()
            dimAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = dockMs(260L)
                interpolator = android.view.animation.PathInterpolator(0.2f, 0.9f, 0.25f, 1f)
                addUpdateListener {
                    val t = it.animatedValue as Float
                    v.scaleX = lerpF(sx, 1f, t); v.scaleY = lerpF(sy, 1f, t)
                    v.translationY = lerpF(ty, 0f, t)
                    setDim(lerpF(d0, DIM, t))
                }
            }
            dimAnim?.start()
        }

        /**
         * Every dismiss goes through leave, so the slide-out always plays; the real dismiss comes
         * in finishDismiss.
         */
        override fun dismiss() {
            leave(false)
        }

        // Slides the sheet out (squished first when leaving by back gesture), then dismisses for real.
        private fun leave(squish: Boolean) {
            if (exiting) return
            val v = sheet()
            val w = window
            // With no sheet, no window or nothing showing there is nothing to animate, so the
            // dialog closes at once.
            if (v == null || w == null || !isShowing) { finishDismiss(); return }
            exiting = true
            v.animate().cancel()
            dimAnim?.cancel()
            v.pivotX = v.width / 2f
            v.pivotY = v.height.toFloat()
            val sx0 = v.scaleX; val sy0 = v.scaleY; val ty0 = v.translationY; val d0 = dim
            val squishPhase = 0.5f
            val endS = 0.84f
            val endY = v.height * 1.08f
            leaveAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = dockMs(if (squish) 230L else 260L)
                interpolator = LinearInterpolator()
                addUpdateListener {
                    val t = it.animatedValue as Float
                    if (squish) {
                        // The squish runs in the first half only: at t = 0.25, f = 0.5 and s =
                        // 0.75, so scaleX goes from 1 to 0.88; from t = 0.5 on it stays at 0.84.
                        val f = 1f - (t / squishPhase).coerceAtMost(1f)
                        val s = 1f - f * f
                        v.scaleX = lerpF(sx0, endS, s); v.scaleY = lerpF(sy0, 0.93f, s)
                    }
                    // At t = 0.5 only a quarter of the way is covered; 1.08 × height takes the
                    // sheet fully below its resting place.
                    v.translationY = lerpF(ty0, endY, t * t * 1f) // accelerating exit
                    setDim((1f - t) * d0)
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(a: android.animation.Animator) = finishDismiss()
                })
            }
            leaveAnim?.start()
        }

        /**
         * Leaves live before the real dismiss, so later sheets do not count this one as showing.
         */
        private fun finishDismiss() {
            live.remove(this)
            live.lastOrNull { it.isShowing }?.let { if (it.dimLocked) it.liftDim() }
            super.dismiss()
        }

        /**
         * Called by present before show: handoff is set if another live sheet is showing, and the
         * sheet is moved down by the screen height so the first frame shows nothing.
         */
        fun startHidden() {
            handoff = live.any { it !== this && it.isShowing }
            if (!live.contains(this)) live.add(this)
            setDim(0f)
            sheet()?.let { it.translationY = context.resources.displayMetrics.heightPixels.toFloat() }
        }

        /**
         * Run from the show listener; on a handoff the sheets below drop their dim and this one
         * takes full DIM at once, so the backdrop never dips, and otherwise the dim animates from
         * its current value.
         */
        fun enter() {
            val v = sheet() ?: return
            v.animate().cancel()
            v.animate().translationY(0f).setDuration(dockMs(380L))
                .setInterpolator(android.view.animation.PathInterpolator(0.22f, 1f, 0.36f, 1f)).start()
            dimAnim?.cancel()
            if (handoff) {
                handoff = false
                live.filter { it !== this }.forEach { it.dropDim() }
                setDim(DIM)
                entered = true
            } else {
                dimAnim = ValueAnimator.ofFloat(dim, DIM).apply {
                    duration = dockMs(340L)
                    interpolator = android.view.animation.PathInterpolator(0.2f, 0f, 0f, 1f)
                    addUpdateListener { setDim(it.animatedValue as Float) }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(a: android.animation.Animator) { entered = true }
                    })
                }
                dimAnim?.start()
            }
        }

        /**
         * Shared by every instance; the handoff check and dropDim depend on it.
         */
        private companion object {
            // sheets that have been presented and not yet dismissed
            val live = ArrayList<BackSquishDialog>()
        }
    }


    /**
     * Linear interpolation: t = 0 gives a, t = 1 gives b.
     */
    private fun lerpF(a: Float, b: Float, t: Float) = a + (b - a) * t

    /**
     * Backdrop alpha used by the overlay, the dim layer and the window-dim fallback.
     */
    const val DIM = 0.7f

    /** Lightweight bottom-sheet style popup. */
    fun create(activity: Activity): BottomSheetDialog = BackSquishDialog(activity).also {
        // FLAG_DIM_BEHIND stays on at amount 0, so the window-dim fallback in setDim has something
        // to raise.
        Press.install(it.window)
        it.window?.apply {
            setWindowAnimations(R.style.NoWindowAnim)
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0f) // own dim layer handles the backdrop
        }
    }

    /** Puts sheet content in and styles the bottom-sheet surface. */
    fun present(
        dialog: BottomSheetDialog,
        root: View,
        heightFraction: Float = 0f,
        stagger: android.view.ViewGroup? = null,
        onDismiss: (() -> Unit)? = null,
    ) {
        // A positive fraction fixes the height, e.g. 0.6 of 2400 px gives 1440 px; 0 keeps root's
        // own layout params.
        if (heightFraction > 0f) root.layoutParams = android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            (dialog.context.resources.displayMetrics.heightPixels * heightFraction).toInt(),
        )
        stagger?.let { hideChildren(it) }
        dialog.setContentView(root)
        dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let {
            it.setBackgroundResource(R.drawable.bg_sheet)
            it.backgroundTintList = null
        }
        // Skipping the collapsed state makes the sheet open fully, and dragging it down hides it
        // instead of stopping at the peek height.
        dialog.behavior.skipCollapsed = true
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        (dialog as? BackSquishDialog)?.startHidden()
        dialog.setOnShowListener {
            (dialog as? BackSquishDialog)?.enter()
            stagger?.let { staggerIn(it) }
        }
        // Runs after finishDismiss's real dismiss, not when the exit animation begins.
        dialog.setOnDismissListener { onDismiss?.invoke() }
        Overlays.show(dialog)
    }

    /**
     * Children tagged "nostagger" stay as they are; the rest are made transparent and moved 26dp
     * down.
     */
    private fun hideChildren(group: android.view.ViewGroup) {
        val dy = dp(group.context, 26)
        for (i in 0 until group.childCount) {
            val c = group.getChildAt(i)
            if (c.tag != "nostagger") { c.alpha = 0f; c.translationY = dy.toFloat() }
        }
    }

    /**
     * order counts only the animated children, so the delays are 140, 195, 250 ms and so on, with
     * no gaps left by skipped views.
     */
    private fun staggerIn(group: android.view.ViewGroup) {
        var order = 0
        for (i in 0 until group.childCount) {
            val c = group.getChildAt(i)
            if (c.tag == "nostagger") continue
            c.animate().alpha(1f).translationY(0f)
                .setStartDelay(140L + order * 55L).setDuration(380L)
                .setInterpolator(android.view.animation.DecelerateInterpolator(1.8f)).start()
            order++
        }
    }

    /** Subtle spring-in entrance. */
    fun pop(view: View) {
        // Snapping to 0.6 after the cancel makes a repeated call restart the pop from the
        // beginning.
        view.animate().cancel()
        view.scaleX = 0.6f; view.scaleY = 0.6f
        view.animate().scaleX(1f).scaleY(1f).setDuration(320)
            .setInterpolator(android.view.animation.OvershootInterpolator(2.4f)).start()
    }

    /** Brief scale-down press feedback with a springy release. */
    fun press(view: View) {
        view.animate().cancel()
        // Shrinks to 0.95 in 80 ms, then the end action springs back over 260 ms; the cancel drops
        // any press still running.
        view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80)
            .withEndAction {
                view.animate().scaleX(1f).scaleY(1f).setDuration(260)
                    .setInterpolator(android.view.animation.OvershootInterpolator(2.5f)).start()
            }.start()
    }

    /** Uppercase text followed by a round accent dot. */
    fun dotted(context: android.content.Context, text: String): CharSequence {
        // The trailing space is the character that the dot span replaces.
        val s = android.text.SpannableString(text.uppercase() + " ")
        val color = androidx.core.content.ContextCompat.getColor(context, R.color.accent)
        s.setSpan(RoundDotSpan(color), s.length - 1, s.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return s
    }

    /**
     * With textSize 40 the dot is 20 px wide, centred 15 px after x with a radius of 5; the paint
     * colour is restored because the rest of the line shares that paint.
     */
    private class RoundDotSpan(private val color: Int) : android.text.style.ReplacementSpan() {
        override fun getSize(paint: android.graphics.Paint, text: CharSequence, start: Int, end: Int, fm: android.graphics.Paint.FontMetricsInt?) =
            (paint.textSize * 0.5f).toInt()
        override fun draw(
            canvas: android.graphics.Canvas, text: CharSequence, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: android.graphics.Paint,
        ) {
            val old = paint.color
            paint.color = color
            canvas.drawCircle(x + paint.textSize * 0.375f, (top + bottom) / 2f, paint.textSize * 0.125f, paint)
            paint.color = old
        }
    }

    fun bold(): android.graphics.Typeface = android.graphics.Typeface.DEFAULT
}
