package app.elravia.elravia.ui.common

import android.graphics.drawable.Animatable
import android.view.animation.PathInterpolator
import android.widget.ImageView

import androidx.annotation.DrawableRes

import app.elravia.elravia.R

/** Easing shared by the icon animations below. */
private val SOFT = PathInterpolator(0.4f, 0f, 0.2f, 1f)

fun ImageView.swapIcon(@DrawableRes res: Int) {
    // Treats the pause icon as "playing" and hands over to setPlayPause.
    setPlayPause(res == R.drawable.ic_pause)
}

/**
 * Animate this ImageView's drawable to reflect `playing`. If a previous state
 * is recorded and the view is attached and shown, runs the matching AVD path-morph;
 * otherwise it just sets the static vector without animating.
 */
fun ImageView.setPlayPause(playing: Boolean) {
    // Cancels a running pulse, which can leave alpha at 0.15, before resetting to full opacity and
    // scale.
    animate().cancel()
    alpha = 1f; scaleX = 1f; scaleY = 1f
    val prev = getTag(R.id.pp_state) as? Boolean
    setTag(R.id.pp_state, playing)
    // The same state again restarts no animation.
    if (prev == playing) return
    // With no recorded state, or when the view is not visible, the static frame is shown without a
    // morph.
    if (prev == null || !isAttachedToWindow || !isShown) {
        // First bind or not visible: just set the static frame.
        setImageResource(if (playing) R.drawable.vd_pp_pause else R.drawable.vd_pp_play)
        return
    }
    setImageResource(
        if (playing) R.drawable.avd_play_to_pause else R.drawable.avd_pause_to_play
    )
    (drawable as? Animatable)?.start()
}

/** Brief fade pulse — for non-play/pause state changes. */
fun ImageView.pulse() {
    // The pulse is skipped entirely for a view that is not on screen.
    if (!isAttachedToWindow || !isShown) return
    animate().cancel()
    scaleX = 1f; scaleY = 1f
    // Fades out over 140 ms, then back in over 320 ms.
    animate().alpha(0.15f).setDuration(140).setInterpolator(SOFT).withEndAction {
        animate().alpha(1f).setDuration(320).setInterpolator(SOFT).start()
    }.start()
}
