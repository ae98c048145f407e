package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.view.View

import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi

/**
 * The blurred backdrop of [GlassDrawable] on API 31+: what the source view shows behind the host
 * is recorded into a RenderNode and drawn through a blur RenderEffect, clipped to the panel.
 * One instance is reused for every frame of one drawable.
 */
@RequiresApi(Build.VERSION_CODES.S)
class BlurLayer(ctx: Context) {

    private val node = RenderNode("glassBlur")
    private val hostAt = IntArray(2)
    private val sourceAt = IntArray(2)

    init {
        // 24dp blurs text and art behind the glass past reading while keeping their colours.
        val r = 24f * ctx.resources.displayMetrics.density
        // CLAMP repeats the edge pixels, so the blur does not darken toward the panel's edges.
        node.setRenderEffect(RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP))
    }

    /**
     * Draws the blurred part of [source] that lies under [host] onto [canvas], in a [width] x
     * [height] panel whose origin is the host's. [bg] fills first, so transparent parts of the
     * source blur into the app background rather than into black. [clip] is the panel outline and
     * [radius] its largest corner radius; with no rounded corner a plain rect clip is enough.
     * [host] must not be inside [source], or drawing the source would draw this glass again.
     */
    fun draw(
        canvas: Canvas,
        host: View,
        source: View,
        width: Float,
        height: Float,
        @ColorInt bg: Int,
        clip: Path,
        radius: Float,
    ) {
        val w = width.toInt()
        val h = height.toInt()
        if (w <= 0 || h <= 0) return
        node.setPosition(0, 0, w, h)
        // Window positions include translations, so the backdrop follows a host that slides.
        host.getLocationInWindow(hostAt)
        source.getLocationInWindow(sourceAt)
        val rec = node.beginRecording(w, h)
        try {
            rec.drawColor(bg)
            rec.translate((sourceAt[0] - hostAt[0]).toFloat(), (sourceAt[1] - hostAt[1]).toFloat())
            source.draw(rec)
        } finally {
            // A recording left open would make the next beginRecording throw.
            node.endRecording()
        }
        canvas.save()
        if (radius > 0f) canvas.clipPath(clip) else canvas.clipRect(0f, 0f, width, height)
        canvas.drawRenderNode(node)
        canvas.restore()
    }
}
