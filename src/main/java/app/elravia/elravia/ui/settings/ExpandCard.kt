/*
 * Drives a collapsible settings card whose header toggles an optional body open and closed with a
 * spring. Every visual follows one progress value. toggle flips the open flag, measures the body's
 * natural height when opening, and aims a shared spring at 1 or 0. The spring feeds each frame to
 * apply, which sets body height and alpha, chevron rotation, header tints, an icon pop and
 * staggered row entry. When the spring settles closed, the body is set to GONE.
 */
package app.elravia.elravia.ui.settings

import android.animation.ArgbEvaluator
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import app.elravia.elravia.R
import app.elravia.elravia.databinding.ItemSettingHeadBinding
import app.elravia.elravia.ui.common.SpringValue
import app.elravia.elravia.ui.common.dockTo
import app.elravia.elravia.ui.common.useDot
import kotlin.math.sin

class ExpandCard(
    private val card: View,
    private val head: ItemSettingHeadBinding,
    private val body: ViewGroup?,
    // внутренние пункты тела: получат стагерный интро-фейд/слайд при раскрытии
    private val rows: List<View>,
    @DrawableRes icon: Int,
    @StringRes title: Int,
) {
    private val ctx = card.context
    private val primary = ContextCompat.getColor(ctx, R.color.text_primary)
    private val secondary = ContextCompat.getColor(ctx, R.color.text_secondary)
    private val accent = ContextCompat.getColor(ctx, R.color.accent)
    private val eval = ArgbEvaluator()
    private val density = ctx.resources.displayMetrics.density

    private var open = false
    private var bodyHeight = 0
    private var spring: SpringValue? = null

    // вызывается при каждом раскрытии
    var onOpen: (() -> Unit)? = null

    init {
        head.headIcon.setImageResource(icon)
        useDot(head.headTitle)
        head.headTitle.isAllCaps = true
        head.headTitle.setText(title)
        // apply only resizes a VISIBLE body, so this pass sets the collapsed header visuals and
        // body alpha but leaves the body's laid-out height alone.
        apply(0f) // свернуто по умолчанию
        // Without a body the header gets no click listener, and toggle also returns early, so such
        // a card stays static.
        if (body != null) head.root.setOnClickListener { toggle() }
    }

    /** Текстовая сводка в голове карточки. */
    fun summary(text: CharSequence) { head.headSummary.text = text }

    /** Свернуть, если раскрыто. */
    fun close() { if (open) toggle() }

    /** Остановить и отдать пружину. */
    fun stop() { spring?.stop(); spring = null }

    private fun toggle() {
        val b = body ?: return
        open = !open
        if (open) {
            onOpen?.invoke()
            // замер целевой высоты тела
            b.visibility = View.INVISIBLE
            // Height is reset to wrap content so the measurement returns the full content height
            // rather than the last animated one.
            b.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            b.measure(
                View.MeasureSpec.makeMeasureSpec(card.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            bodyHeight = b.measuredHeight
            // Made VISIBLE only after bodyHeight is set, because apply resizes only a visible
            // body.
            b.visibility = View.VISIBLE
        }
        // One spring is created lazily and reused by every toggle, so a reversal in mid-motion
        // retargets the same value; after stop() the next toggle builds a new one.
        spring = (spring ?: SpringValue { apply(it) }).also {
            it.dockTo(if (open) 1f else 0f, 380f, 0.66f) {
                // The open flag is read when the callback runs, so a card reopened before the
                // spring settles keeps its body visible.
                if (!open) b.visibility = View.GONE
            }
        }
    }

    private fun apply(p: Float) {
        // Raw p drives height and rotation, so values outside 0..1 pass through there; colors,
        // alpha and the pop use the clamped pc.
        val pc = p.coerceIn(0f, 1f)
        body?.let { b ->
            if (b.visibility == View.VISIBLE) {
                b.layoutParams.height = (bodyHeight * p).toInt().coerceAtLeast(0)
                b.requestLayout()
            }
            // Body alpha leads the motion: pc 0.5 gives 0.8, and it is fully opaque from pc 0.625.
            b.alpha = (1.6f * pc).coerceAtMost(1f)
        }
        // стрелка поворачивается, иконка и стрелка перекрашиваются в акцент
        head.headChevron.rotation = 180f * p
        head.headIcon.tint(eval.evaluate(pc, primary, accent) as Int)
        head.headChevron.tint(eval.evaluate(pc, secondary, accent) as Int)
        // «прыжок» иконки головы при раскрытии
        val pop = 1f + 0.15f * sin(pc * Math.PI).toFloat()
        head.headIcon.scaleX = pop
        head.headIcon.scaleY = pop
        // стагер: строка i отстаёт на 0.07*i
        rows.forEachIndexed { i, row ->
            val q = ((p - 0.07f * i) / (1f - 0.07f * i)).coerceIn(0f, 1f)
            row.alpha = q
            row.translationY = (1f - q) * density * 12f
        }
    }

    private fun ImageView.tint(color: Int) = ImageViewCompat.setImageTintList(
        this, ColorStateList.valueOf(color),
    )
}
