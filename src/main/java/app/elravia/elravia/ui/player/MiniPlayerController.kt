/*
 * Binds a mini player bar to the shared PlayerState: it shows the current song, play state and a
 * progress bar, and sends play, next and previous taps back to PlayerState. attach registers a
 * PlayerState listener and a SettingsStore style listener and starts a 500 ms ticker, and detach
 * undoes all three, so the two calls must be paired. Touches take one of three routes: a tap opens
 * NowPlayingActivity, an upward drag opens it in follow mode and feeds it the finger fraction, and
 * a ScrubLinearLayout scrub seeks relative to the position at scrub start. The shown* fields cache
 * what is on screen so work is redone only when state changes, and lastOpen debounces both open
 * paths to 800 ms.
 */
package app.elravia.elravia.ui.player

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.databinding.ViewMiniPlayerBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.DiscSpinner
import app.elravia.elravia.ui.common.ScrubLinearLayout
import app.elravia.elravia.ui.common.VinylDrawable
import app.elravia.elravia.ui.common.dockMs
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.haptic
import app.elravia.elravia.ui.common.useDot
import com.google.android.material.shape.RelativeCornerSize
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class MiniPlayerController(private val binding: ViewMiniPlayerBinding) {

    var onVisibility: ((Boolean) -> Unit)? = null

    private val listener: () -> Unit = { render() }
    /**
     * The style work is posted to the main looper, so the view changes run there whatever thread
     * the settings callback comes from.
     */
    private val styleListener: () -> Unit = {
        main.post {
            applyArtStyle()
            spinner.setSpinning(PlayerState.isPlaying() && shownVinyl == true)
        }
    }
    private val main = Handler(Looper.getMainLooper())
    private var shownSongId: Long? = null
    /**
     * The shown* caches start as null, so the first render and the first applyArtStyle always see
     * a change and apply it.
     */
    private var shownPlaying: Boolean? = null
    private var shownVinyl: Boolean? = null
    /**
     * The layout's original shape is captured once, so the square style can restore it after the
     * vinyl style has rounded it.
     */
    private val artShape = binding.art.shapeAppearanceModel
    private val spinner = DiscSpinner(binding.art)
    private var scrubbing = false
    private var scrubStart = 0L
    private var scrubTarget = 0L
    private var downX = 0f
    private var downY = 0f
    private var lifting = false
    private var liftOrigin = 0f
    private var tracker: VelocityTracker? = null
    /**
     * followRange is the distance in pixels that maps a lift drag onto 0..1. It starts at 1 so the
     * division never hits zero.
     */
    private var followRange = 1f
    private var followValue = 0f
    /**
     * lastOpen holds the uptime in ms of the last page start, and it is shared by the tap and lift
     * paths.
     */
    private var lastOpen = 0L

    /**
     * The ticker reschedules itself every 500 ms until detach removes it. Each tick refreshes the
     * play state, the art style and the progress.
     */
    private val ticker = object : Runnable {
        override fun run() {
            PlayerState.syncPlayState()
            applyArtStyle()
            updateProgress()
            main.postDelayed(this, 500L)
        }
    }

    init {
        binding.title.isSelected = true
        binding.btnPlay.setOnClickListener { it.haptic(HapticFeedbackConstants.CONTEXT_CLICK); PlayerState.toggle() }
        binding.btnNext.setOnClickListener { it.haptic(HapticFeedbackConstants.CONTEXT_CLICK); PlayerState.next() }
        binding.btnPrev.setOnClickListener { it.haptic(HapticFeedbackConstants.CONTEXT_CLICK); PlayerState.previous() }
        // The progress bar counts per mille, which matches the 0..1000 value computed in
        // updateProgress.
        binding.progress.max = 1000
        binding.root.setOnClickListener { open() }
        setupSwipe()
        setupScrub()
        followRange = 1f
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupSwipe() {
        binding.root.setOnTouchListener { v, e -> onLiftTouch(v, e) }
    }

    /**
     * This handler sees the gesture alongside the click listener. It returns true only while a
     * lift is active, so taps and scrubs still pass through.
     */
    private fun onLiftTouch(v: View, e: MotionEvent): Boolean {
        val ctx = v.context
        val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        return when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX; downY = e.rawY; lifting = false
                tracker?.recycle()
                // Any old tracker is recycled first, so an unfinished gesture cannot leak one.
                tracker = VelocityTracker.obtain().also { it.addMovement(e) }
                false
            }
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(e)
                val dy = e.rawY - downY
                val dx = e.rawX - downX
                // A lift starts after an upward move of more than twice the touch slop that is
                // also 1.5x steeper than horizontal. For example, with a slop of 8 px, dy=-30 and
                // dx=15 qualify because 30>16 and 30>22.5.
                if (!lifting && !scrubbing && -dy > slop * 2 && -dy > 1.5f * abs(dx)) {
                    if (SystemClock.uptimeMillis() - lastOpen >= 800) {
                        lifting = true
                        // Claiming the gesture stops a scrolling parent from stealing it and
                        // cancels the pressed state, so no click fires.
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                        v.isPressed = false
                        v.cancelLongPress()
                        v.animate().cancel()
                        // Recording dy at the moment the lift starts means follow begins at 0
                        // rather than jumping by the slop distance.
                        liftOrigin = dy
                        val loc = IntArray(2)
                        v.getLocationOnScreen(loc)
                        // The range is the view's distance from the top of the screen, at least
                        // 200 dp. For a bar at y=1800, a 540 px drag gives 0.3.
                        followRange = loc[1].toFloat().coerceAtLeast(ctx.dp(200).toFloat())
                        followValue = 0f
                        startPage(follow = true)
                    }
                }
                if (lifting) {
                    followValue = ((liftOrigin - dy) / followRange).coerceIn(0f, 1f)
                    NowPlayingActivity.follow(followValue)
                    true
                } else false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker?.addMovement(e)
                val moved = lifting
                lifting = false
                // The velocity is computed in pixels per second, and a negative value means
                // upward.
                tracker?.computeCurrentVelocity(1000)
                val vy = tracker?.yVelocity ?: 0f
                tracker?.recycle(); tracker = null
                if (!moved) {
                    // finger lifted without the vertical lift gesture: let the tap go through
                    false
                } else {
                    // A downward fling faster than 900 px/s always closes. Otherwise the page
                    // opens past 30% or on an upward fling faster than 900. For example,
                    // followValue 0.2 with vy -1200 opens.
                    val open = !(vy > 900f) && (followValue > 0.30f || vy < -900f)
                    // The velocity becomes screen fractions per second, positive upward and
                    // clamped to ±8. For example, vy -1800 over a 900 px range gives 2.
                    val pxv = (-vy / followRange).coerceIn(-8f, 8f)
                    NowPlayingActivity.release(open, pxv)
                    true
                }
            }
            else -> false
        }
    }

    private fun setupScrub() {
        useDot(binding.scrubDelta)
        binding.root.listener = object : ScrubLinearLayout.Listener {
            override fun onScrubStart() {
                // With no known duration the scrub is ignored, and because scrubbing stays false,
                // the later onScrub and onScrubEnd calls return early.
                if (PlayerState.durationMs() <= 0) return
                scrubbing = true
                scrubStart = PlayerState.positionMs()
                scrubTarget = scrubStart
                binding.root.haptic(HapticFeedbackConstants.CLOCK_TICK)
                showScrub(0)
                binding.row.animate().cancel()
                binding.row.animate().alpha(0.12f).setDuration(150).start()
                binding.scrubBox.animate().cancel()
                binding.scrubBox.alpha = 0f
                binding.scrubBox.visibility = View.VISIBLE
                binding.scrubBox.animate().alpha(1f).setDuration(150).start()
            }

            override fun onScrub(fraction: Float) {
                if (!scrubbing) return
                // A fraction of 1 equals 100 seconds, so a fraction of 0.25 gives +25000 ms.
                val deltaMs = (fraction * 100_000f).toLong()
                // The target is clamped to 0..duration, so the shown delta is the clamped delta
                // and not the raw finger delta.
                scrubTarget = (scrubStart + deltaMs).coerceIn(0L, PlayerState.durationMs())
                showScrub(scrubTarget - scrubStart)
            }

            override fun onScrubEnd(commit: Boolean) {
                if (!scrubbing) return
                scrubbing = false
                // Only a commit seeks. A cancelled scrub just restores the row.
                if (commit) PlayerState.seekTo(scrubTarget)
                binding.row.animate().cancel()
                binding.row.animate().alpha(1f).setDuration(180).start()
                binding.scrubBox.animate().cancel()
                binding.scrubBox.animate().alpha(0f).setDuration(150).withEndAction {
                    // Visibility is rechecked because a new scrub may start during the fade, and
                    // hiding the box then would blank it.
                    if (!scrubbing) binding.scrubBox.visibility = View.GONE
                }.start()
            }
        }
    }

    private fun showScrub(deltaMs: Long) {
        // roundToInt rounds halves upward, so 2400 ms shows "+2s" and -1500 ms shows "-1s".
        val sec = (deltaMs / 1000f).roundToInt()
        binding.scrubIcon.setImageResource(
            if (deltaMs < 0) R.drawable.ic_rewind else R.drawable.ic_forward,
        )
        // Negative values already carry their own minus sign.
        binding.scrubDelta.text = (if (sec >= 0) "+" else "") + "${sec}s"
        // The clock shows the absolute target and not the delta. For example, 125000 ms shows
        // "02:05".
        val total = scrubTarget / 1000
        binding.scrubTime.text =
            String.format(Locale.US, "%02d:%02d", total / 60, total % 60)
    }

    private fun open() {
        if (scrubbing) return
        val now = SystemClock.uptimeMillis()
        if (now - lastOpen < 800) return
        startPage(follow = false)
    }

    /**
     * The bar's and the art's screen bounds are passed as left, top, right, bottom arrays. The two
     * callbacks let the activity hide the bar or reset its offset.
     */
    private fun startPage(follow: Boolean) {
        lastOpen = SystemClock.uptimeMillis()
        val ctx = binding.root.context
        val intent = Intent(ctx, NowPlayingActivity::class.java)
        val loc = IntArray(2)
        binding.root.getLocationOnScreen(loc)
        intent.putExtra("mini_rect", intArrayOf(loc[0], loc[1], loc[0] + binding.root.width, loc[1] + binding.root.height))
        val al = IntArray(2)
        binding.art.getLocationOnScreen(al)
        intent.putExtra("mini_art_rect", intArrayOf(al[0], al[1], al[0] + binding.art.width, al[1] + binding.art.height))
        // This is true only when the tag is the Boolean false. A null tag gives false.
        intent.putExtra("mini_alone", binding.root.tag == false)
        NowPlayingActivity.miniHide = { hide ->
            binding.root.animate().cancel(); binding.root.alpha = if (hide) 0f else 1f
        }
        if (follow) {
            NowPlayingActivity.beginFollow()
            intent.putExtra("follow_finger", true)
        }
        NowPlayingActivity.coverCallback = {
            binding.root.animate().cancel()
            binding.root.translationY = 0f
        }
        // The Activity is looked up before starting the page, so the default transition can be
        // switched off with (0, 0).
        val act = findActivity(ctx)
        ctx.startActivity(intent)
        @Suppress("DEPRECATION")
        act?.overridePendingTransition(0, 0)
    }

    /**
     * The ContextWrapper chain is unwrapped until an Activity turns up. It returns null if none
     * does.
     */
    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    fun attach() {
        // This clears any offset left over from an earlier lift.
        binding.root.translationY = 0f
        PlayerState.addListener(listener)
        SettingsStore.miniStyleListeners.add(styleListener)
        render()
        // Removing before posting keeps a single ticker loop even if attach runs twice.
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    fun detach() {
        PlayerState.removeListener(listener)
        SettingsStore.miniStyleListeners.remove(styleListener)
        main.removeCallbacks(ticker)
    }

    private fun updateProgress() {
        val dur = PlayerState.durationMs()
        // Multiplying before dividing keeps integer precision. For example, position 90000 and
        // duration 180000 give 500, and a zero duration shows 0.
        val p = if (dur > 0) ((PlayerState.positionMs() * 1000 / dur).toInt()).coerceIn(0, 1000) else 0
        binding.progress.setProgressCompat(p, false)
    }

    private fun render() {
        val song = PlayerState.current
        val show = song != null
        if (show && binding.root.visibility != View.VISIBLE) {
            // Enter animation: slide up 14dp and fade in. Runs only when the
            // view turns visible, not on every render() (which also fires for
            // play-state updates).
            binding.root.alpha = 0f
            binding.root.translationY = binding.root.context.dp(14).toFloat()
            binding.root.visibility = View.VISIBLE
            binding.root.animate().cancel()
            binding.root.animate().alpha(1f).translationY(0f)
                .setDuration(dockMs(280L))
                .setInterpolator(DecelerateInterpolator(2f))
                .start()
        } else if (!show) {
            // Hiding resets alpha and translation so the next enter animation starts from a known
            // state.
            binding.root.animate().cancel()
            binding.root.alpha = 1f
            binding.root.translationY = 0f
            binding.root.visibility = View.GONE
        }
        // This fires on every render, even when the visibility has not changed.
        onVisibility?.invoke(show)
        if (song == null) return
        binding.title.text = song.title
        binding.artist.text = song.artist
        applyArtStyle()
        ArtLoader.load(binding.art, song, 128)

        val playing = PlayerState.isPlaying()
        spinner.setSpinning(playing && shownVinyl == true)
        // The play icon is swapped only when the play state actually changes.
        if (shownPlaying != playing) {
            shownPlaying = playing
            spinner.setSpinning(playing && shownVinyl == true)
            binding.btnPlay.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        }
        shownSongId = song.id
    }

    private fun applyArtStyle() {
        val vinyl = SettingsStore.miniVinyl
        // Returning early when nothing changed stops the 500 ms ticker from rebuilding the layout
        // params each time.
        if (shownVinyl == vinyl) return
        shownVinyl = vinyl
        val lp = binding.art.layoutParams as FrameLayout.LayoutParams
        if (vinyl) {
            binding.disc.background = VinylDrawable()
            binding.art.rotation = 0f
            // In vinyl mode the art shrinks to a 24 dp circle centred on the disc, because a
            // corner size of 0.5 of the height gives a full circle.
            val size = binding.root.context.dp(24)
            lp.width = size
            lp.height = size
            lp.gravity = Gravity.CENTER
            binding.art.shapeAppearanceModel = artShape.toBuilder()
                .setAllCornerSizes(RelativeCornerSize(0.5f)).build()
        } else {
            // Leaving vinyl mode stops the spinner and resets the rotation and scale it may have
            // left behind.
            spinner.release()
            binding.art.animate().cancel()
            binding.art.rotation = 0f
            binding.art.scaleX = 1f; binding.art.scaleY = 1f
            binding.disc.background = null
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT
            binding.art.shapeAppearanceModel = artShape
        }
        // Reassigning the params requests a new layout, so the size and gravity changes take
        // effect.
        binding.art.layoutParams = lp
    }
}
