package app.elravia.elravia.ui.common

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.RelativeCornerSize
import com.google.android.material.shape.ShapeAppearanceModel

/**
 * The record-player disc: a vinyl record with the cover as its centre label,
 * spinning like a turntable while music plays.
 *
 * The spin is paused rather than stopped, so it continues from where it
 * stopped instead of snapping back.
 */
class SpinningDisc @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val art = ShapeableImageView(context)
    private val record = FrameLayout(context)
    private var playing = false

    /**
     * Rotating the record turns the label and hole with it. 360° every 4 s, linear and endless, is
     * 15 rpm.
     */
    private val spin = ObjectAnimator.ofFloat(record, View.ROTATION, 0f, 360f).apply {
        duration = 4000
        interpolator = LinearInterpolator()
        repeatCount = ObjectAnimator.INFINITE
    }

    init {
        val dp = resources.displayMetrics.density

        // The vinyl body.
        record.background = VinylDrawable()
        addView(record, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The cover, as the record's label.
        art.shapeAppearanceModel = ShapeAppearanceModel().withCornerSize(RelativeCornerSize(0.5f))
        art.scaleType = ImageView.ScaleType.CENTER_CROP
        // 18dp is only the starting size; onSizeChanged replaces it.
        record.addView(art, LayoutParams(
                (18 * dp).toInt(), (18 * dp).toInt(), Gravity.CENTER
        ))

        // The spindle hole.
        val hole = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#0C0C0D"))
            }
        }
        val hd = (3 * dp).toInt()
        // Added after the label, so the hole draws on top of it, centred.
        record.addView(hole, LayoutParams(hd, hd, Gravity.CENTER))
    }

    /** Spin only when there is a song and it is playing. */
    fun render(hasSong: Boolean, isPlaying: Boolean) {
        // Remembered so a later attach can start the spin.
        playing = hasSong && isPlaying
        sync()
    }

    /** Run the spin only while attached and music plays. A paused
     *  animator holds its angle, so resume continues where it stopped. */
    private fun sync() {
        if (playing && isAttachedToWindow) {
            // A cancelled animator reports not started, so after a detach this path starts again
            // from 0°.
            if (!spin.isStarted) spin.start()
            else if (spin.isPaused) spin.resume()
        } else if (spin.isRunning) {
            // Pausing keeps the current angle for resume.
            spin.pause()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        sync()
    }

    override fun onDetachedFromWindow() {
        // Cancelled outright so a detached disc never keeps animating.
        spin.cancel()
        super.onDetachedFromWindow()
    }

    /** The label tracks the record's size: ~40 % across, whatever the resolution. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 40 % of the shorter side: a 300×320 disc gets a 120 px label.
        val d = (minOf(w, h) * LABEL_SHARE).toInt()
        (art.layoutParams as LayoutParams).apply { width = d; height = d }.also {
            art.layoutParams = it
        }
    }

    private companion object {
        const val LABEL_SHARE = 0.40f
    }
}
