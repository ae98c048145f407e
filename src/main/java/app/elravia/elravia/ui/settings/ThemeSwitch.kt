package app.elravia.elravia.ui.settings

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

/**
 * Плавная смена темы: уменьшенный снимок окна «до» кладётся поверх
 * перекрашенного окна и плавно растворяется.
 */
object ThemeSwitch {

    private var shot: Bitmap? = null
    private var shotAt = 0L

    /**
     * Запомнить уменьшенный вдвое снимок текущего окна (если оно уже
     * отрисовано) и применить выбранную тему. Ошибки снимка игнорируются.
     */
    fun change(activity: Activity, choice: Int) {
        val decor = activity.window?.decorView
        if (decor != null && decor.width > 0 && decor.height > 0) {
            runCatching {
                val scale = 0.5f
                // Half width and half height is a quarter of the pixels. The 0.5 scale fits the
                // whole window in. Odd sizes lose a pixel: 1081 wide gives 540.
                val bmp = Bitmap.createBitmap(
                    decor.width / 2,
                    decor.height / 2,
                    Bitmap.Config.ARGB_8888,
                )
                val canvas = Canvas(bmp)
                canvas.scale(scale, scale)
                decor.draw(canvas)
                // This replaces any earlier snapshot that was never revealed.
                shot = bmp
                shotAt = SystemClock.uptimeMillis()
            }
        }
        // The theme is applied even when no snapshot could be taken.
        ThemeMode.apply(choice)
    }

    /**
     * Показать сохранённый снимок поверх окна и плавно его убрать.
     */
    fun reveal(activity: Activity) {
        val bmp = shot ?: return
        // The snapshot is cleared before the age check, so it is shown at most once.
        shot = null
        // Старый снимок годится недолго — иначе он не от этого перехода.
        if (SystemClock.uptimeMillis() - shotAt > 4000) return
        val decor = activity.window?.decorView as? ViewGroup ?: return
        val veil = ImageView(activity).apply {
            setImageBitmap(bmp)
            // FIT_XY stretches the half-size snapshot back over the full window.
            scaleType = ImageView.ScaleType.FIT_XY
            // Пока снимок виден, касания не проходят к экрану под ним.
            isClickable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        decor.addView(veil, ViewGroup.LayoutParams(-1, -1))
        decor.post {
            veil.animate().alpha(0f).setStartDelay(0).setDuration(220)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    // The overlay stays, and keeps blocking touches, until the fade ends.
                    decor.removeView(veil)
                }
                .start()
        }
    }

}
