package app.elravia.elravia.ui.common

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Turns [view] like a record while music plays, at the same 15 rpm as [SpinningDisc]. A pause
 * keeps the angle, so spinning again continues from there instead of snapping back.
 */
class DiscSpinner(private val view: View) {

    /** 360° every 4 s, linear and endless. The start angle is set when a spin starts. */
    private val spin = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f).apply {
        duration = 4000
        interpolator = LinearInterpolator()
        repeatCount = ObjectAnimator.INFINITE
    }

    /** Spins when [on], otherwise holds the current angle. Repeated calls are cheap no-ops. */
    fun setSpinning(on: Boolean) {
        if (on) {
            if (!spin.isStarted) {
                // Starts from wherever the view already stands (an earlier spinner may have left
                // it turned), so a fresh spinner on the same view does not jump.
                val from = view.rotation % 360f
                spin.setFloatValues(from, from + 360f)
                spin.start()
            } else if (spin.isPaused) {
                spin.resume()
            }
        } else if (spin.isStarted) {
            spin.pause()
        }
    }

    /**
     * Stops the animator for good, so nothing keeps turning a view whose screen has gone. A later
     * [setSpinning] (true) starts a new spin from the view's current angle.
     */
    fun release() {
        spin.cancel()
    }
}
