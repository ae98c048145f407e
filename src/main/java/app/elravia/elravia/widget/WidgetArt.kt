package app.elravia.elravia.widget

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

/** Art preparation for RemoteViews (which only works with bitmaps). */
object WidgetArt {

    /** Center-crop: the image is scaled to fill the box, what doesn't fit is cropped. */
    private fun coverPaint(src: Bitmap, dst: RectF): Paint {
        // maxOf makes the image cover the box. A 100x200 source in a 300x300 box scales by 3 to
        // 300x600, and 150px is cropped at the top and bottom.
        val scale = maxOf(dst.width() / src.width, dst.height() / src.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            // The offsets use the scaled size, so the scaled image is centered in the box.
            postTranslate(
                dst.centerX() - src.width * scale / 2f,
                dst.centerY() - src.height * scale / 2f,
            )
        }
        val shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(matrix)
        }
        return Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { this.shader = shader }
    }

    /**
     * The cover scaled for its widget display size, with rounded corners
     * baked into the bitmap. Size is capped at ~480px on the longer side.
     */
    fun rounded(src: Bitmap, widthDp: Int, heightDp: Int, radiusDp: Int): Bitmap {
        // Pixels per dp, capped at 2.5 and lowered so the longer side is at most 480. For example,
        // 300x100dp gives k=1.6 and a 480x160 bitmap, while 120x120dp gives k=2.5 and a 300x300
        // bitmap.
        val k = minOf(2.5f, 480f / maxOf(widthDp, heightDp))
        val w = (widthDp * k).toInt().coerceAtLeast(1)
        // A zero or tiny size still yields at least a 1x1 bitmap.
        val h = (heightDp * k).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        // The corner radius uses the same k, so it stays in proportion to the bitmap.
        Canvas(out).drawRoundRect(rect, radiusDp * k, radiusDp * k, coverPaint(src, rect))
        return out
    }

    /**
     * Card: art at "cover"-crop filling the whole card, plus a bottom scrim
     * (gradient to ~90% opaque) so text drawn over it by RemoteViews reads.
     */
    fun card(src: Bitmap, widthDp: Int, heightDp: Int, radiusDp: Int): Bitmap {
        val k = minOf(2.5f, 480f / maxOf(widthDp, heightDp))
        val w = (widthDp * k).toInt().coerceAtLeast(1)
        val h = (heightDp * k).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        val canvas = Canvas(out)
        canvas.drawRoundRect(rect, radiusDp * k, radiusDp * k, coverPaint(src, rect))
        // Scrim: light shade at the top, transparent at ~30% of card height, ~90% opaque at the bottom.
        val scrim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs top to bottom over the bitmap height. A stop at 62% is already
            // about 60% opaque, so most of the darkening sits in the lower part.
            shader = LinearGradient(
                0f, 0f, 0f, h.toFloat(),
                intArrayOf(
                    0x33000000,
                    0x00000000,
                    0x99000000.toInt(),
                    0xE6000000.toInt(),
                ),
                floatArrayOf(0f, 0.30f, 0.62f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        // The same rounded rect is used, so the scrim leaves the corners transparent.
        canvas.drawRoundRect(rect, radiusDp * k, radiusDp * k, scrim)
        return out
    }
}
