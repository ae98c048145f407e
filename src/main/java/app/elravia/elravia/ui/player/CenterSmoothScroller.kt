package app.elravia.elravia.ui.player

import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearSmoothScroller

/** Scrolls the target line to about a third from the top of the list instead of the top. */
internal class CenterSmoothScroller(activity: NowPlayingActivity) : LinearSmoothScroller(activity) {
    override fun getVerticalSnapPreference() = SNAP_TO_START
    /**
     * Returns how far to move the view so its top sits a third down the box. With box 0..900 and
     * view top 600, this is 300 - 600 = -300, which moves it up 300 px.
     */
    override fun calculateDtToFit(
        viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int,
    ): Int = (boxStart + (boxEnd - boxStart) / 3) - viewStart

    // Scroll time per inch, scaled by screen density.
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
        MAX_SCROLL_MS_PER_INCH / displayMetrics.densityDpi
}

const val MAX_SCROLL_MS_PER_INCH = 70f
