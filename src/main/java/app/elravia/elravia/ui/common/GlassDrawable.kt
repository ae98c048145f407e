/*
 * Paints a rounded translucent panel behind a host view, with a blurred backdrop when the platform
 * allows it. Corner radii and bounds feed rebuild(), which caches the outer path, the inset rim
 * path and all shaders, so draw() only reads prepared objects. On API 31+ a pre-draw listener is
 * registered while the host is attached, and it invalidates the drawable on alternate frames so
 * the backdrop keeps up with the source view. draw() chooses the blurred or the flat path on each
 * frame, so one instance can switch between them as conditions change.
 */
package app.elravia.elravia.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver

import androidx.core.content.ContextCompat

import app.elravia.elravia.R

/**
 * Rounded glass panel. On Android 12+ (API 31) with hardware acceleration it draws a blur of
 * what [source] shows behind it, tinted and lit by two shine gradients; otherwise it uses a
 * flat translucent fill. Both are finished with a sweep-gradient rim.
 */
class GlassDrawable(
    private val host: View,
    private val source: () -> View?,
) : Drawable() {

    private val ctx = host.context
    private val radii = FloatArray(8)
    private val outer = Path()
    private val rimPath = Path()

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shinePaint1 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shinePaint2 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val tmp = RectF()
    private val rot = Matrix()

    /** Lazily allocated BlurLayer, created on the first blurred draw. */
    private var blur: Any? = null

    /** Re-captures the blur on every other pre-draw pass while the host is shown. */
    private var skipNext = false
    /**
     * Returning true lets every frame proceed; the flag halves the number of forced redraws, so
     * the invalidation raised here does not trigger another one on the very next pass.
     */
    private val pre = ViewTreeObserver.OnPreDrawListener {
        if (skipNext) skipNext = false
        else if (host.isShown) {
            skipNext = true
            invalidateSelf()
        }
        true
    }

    init {
        fillPaint.color = ContextCompat.getColor(ctx, R.color.glass_fill)
        tintPaint.color = ContextCompat.getColor(ctx, R.color.glass_blur_tint)
        rimPaint.strokeWidth = ctx.dp(1) * 1.3f
        // Bounds are usually still empty here, so rebuild() returns early and the paths are filled
        // in by onBoundsChange.
        setCornersDp(30, 30, 30, 30)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    host.viewTreeObserver.addOnPreDrawListener(pre)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    host.viewTreeObserver.removeOnPreDrawListener(pre)
                }
            })
            // If the host is already attached, onViewAttachedToWindow will not fire for the
            // current attachment, so the listener is added directly.
            if (host.isAttachedToWindow) host.viewTreeObserver.addOnPreDrawListener(pre)
        }
    }

    /** Per-corner radius in dp: (topLeft, topRight, bottomRight, bottomLeft). */
    fun setCornersDp(tl: Int, tr: Int, br: Int, bl: Int) {
        // Path.addRoundRect wants an x and y radius per corner in the order TL, TR, BR, BL, so
        // each dp value fills one pair; with s = 3, tl = 30 sets radii[0] and radii[1] to 90.
        val s = ctx.dp(1).toFloat()
        radii[0] = tl * s; radii[1] = tl * s
        radii[2] = tr * s; radii[3] = tr * s
        radii[4] = br * s; radii[5] = br * s
        radii[6] = bl * s; radii[7] = bl * s
        rebuild()
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) = rebuild()

    /**
     * Builds a rounded rect shrunk by inset on every side, with each radius reduced by the same
     * inset so the curves stay concentric; for example, radius 90 with inset 1.95 gives 88.05.
     */
    private fun roundRect(path: Path, inset: Float) {
        path.reset()
        val b = bounds
        tmp.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset)
        // The path stays empty when the inset swallows the bounds, and draw() treats an empty
        // outer path as nothing to paint.
        if (tmp.width() <= 0f || tmp.height() <= 0f) return
        val r = FloatArray(8) { (radii[it] - inset).coerceAtLeast(0f) }
        path.addRoundRect(tmp, r, Path.Direction.CW)
    }

    private fun rebuild() {
        val b = bounds
        if (b.isEmpty) return
        roundRect(outer, 0f)
        // Insetting by half the stroke width keeps the whole rim stroke inside the bounds.
        roundRect(rimPath, rimPaint.strokeWidth / 2f)
        val w = b.width().toFloat()
        val h = b.height().toFloat()

        val shineA = ContextCompat.getColor(ctx, R.color.glass_shine_a)
        val shineB = ContextCompat.getColor(ctx, R.color.glass_shine_b)
        // Highlight centred on the top edge, 12% in from the left, fading to the same colour with
        // alpha cleared; for w = 400 the centre is left + 48 and the radius is 220. RadialGradient
        // rejects a radius of zero or less, hence the floor of 1.
        shinePaint1.shader = RadialGradient(
            b.left + w * 0.12f, b.top.toFloat(), (w * 0.55f).coerceAtLeast(1f),
            intArrayOf(shineA, shineA and 0x00FFFFFF),
            null, Shader.TileMode.CLAMP
        )
        // Second highlight on the bottom edge, 6% in from the right, with a radius of 40% of the
        // width.
        shinePaint2.shader = RadialGradient(
            b.right - w * 0.06f, b.bottom.toFloat(), (w * 0.40f).coerceAtLeast(1f),
            intArrayOf(shineB, shineB and 0x00FFFFFF),
            null, Shader.TileMode.CLAMP
        )

        val rimHi = ContextCompat.getColor(ctx, R.color.glass_rim_hi)
        val rimMid = ContextCompat.getColor(ctx, R.color.glass_rim_mid)
        val rimSoft = ContextCompat.getColor(ctx, R.color.glass_rim_soft)
        // The stops start and end on rimHi, so there is no visible seam where the sweep wraps.
        rimPaint.shader = SweepGradient(
            b.exactCenterX(), b.exactCenterY(),
            intArrayOf(rimHi, rimSoft, rimSoft, rimMid, rimSoft, rimSoft, rimHi),
            floatArrayOf(0f, .18f, .40f, .52f, .66f, .86f, 1f)
        )
        // Rotates the sweep 110 degrees about the centre, so the bright stop sits there instead of
        // at the right edge.
        rot.setRotate(110f, b.exactCenterX(), b.exactCenterY())
        (rimPaint.shader as? SweepGradient)?.setLocalMatrix(rot)
        if (h <= 0f) return
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty || outer.isEmpty) return

        val src = source()
        var blurDrawn = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            canvas.isHardwareAccelerated &&
            src != null && src.width > 0 && src.height > 0 &&
            src.isAttachedToWindow && host.isAttachedToWindow
        ) {
            // A single BlurLayer is created on first use and reused for every later blurred frame.
            val layer = (blur as? BlurLayer) ?: BlurLayer(ctx).also { blur = it }
            layer.draw(
                canvas,
                host,
                src,
                b.width().toFloat(),
                b.height().toFloat(),
                ContextCompat.getColor(ctx, R.color.bg),
                outer,
                maxRadius()
            )
            blurDrawn = true
        }

        // Over a blur, the tint colour is applied; otherwise the flat glass fill is used.
        canvas.drawPath(outer, if (blurDrawn) tintPaint else fillPaint)
        canvas.save()
        // The shine gradients are drawn as full rectangles, so this clip confines them to the
        // rounded shape.
        canvas.clipPath(outer)
        if (blurDrawn) {
            canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), shinePaint1)
            canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), shinePaint2)
        }
        canvas.restore()
        // The rim is drawn after the restore, on top and unclipped, in both modes.
        canvas.drawPath(rimPath, rimPaint)
    }

    /**
     * The largest of the eight radius values; for example, corners 30, 30, 0, 0 give the 30 value
     * scaled by ctx.dp(1).
     */
    private fun maxRadius(): Float {
        var m = 0f
        for (v in radii) if (v > m) m = v
        return m
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
