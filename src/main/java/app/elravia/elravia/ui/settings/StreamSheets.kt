/*
 * Builds two pickers for streaming options: a bottom sheet through quality and a small centered
 * dialog through choice. Both use fill, which inflates one row per StreamOption into a
 * LinearLayout and wires its click. They also use mark, which restyles every row so that only the
 * row at the given index looks selected. A click first restyles the rows and pops the check mark,
 * then reports the index through onPick. The caller's handler then dismisses the dialog after a
 * short delay, so the new selection stays visible briefly first.
 */
package app.elravia.elravia.ui.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.elravia.elravia.R
import app.elravia.elravia.databinding.ItemStreamOptionBinding
import app.elravia.elravia.databinding.SheetStreamQualityBinding
import app.elravia.elravia.ui.common.Overlays
import app.elravia.elravia.ui.common.Press
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.player.Sheets

object StreamSheets {

    // заполнение списка опций «заголовок + описание + бейдж»
    private fun fill(
        activity: AppCompatActivity,
        list: LinearLayout,
        options: List<StreamOption>,
        selected: Int,
        onPick: (Int) -> Unit,
    ) {
        // The click lambdas capture this list, and it is complete by the time any row is clicked,
        // so mark sees every row.
        val items = ArrayList<ItemStreamOptionBinding>()
        options.forEachIndexed { i, o ->
            val ob = ItemStreamOptionBinding.inflate(LayoutInflater.from(activity), list, false)
            ob.optTitle.text = o.title
            // Badge and description are filled and shown only when non-empty; otherwise the
            // layout's own visibility stands.
            if (o.badge.isNotEmpty()) { ob.optBadge.text = o.badge; ob.optBadge.visibility = View.VISIBLE }
            if (o.desc.isNotEmpty()) { ob.optDesc.text = o.desc; ob.optDesc.visibility = View.VISIBLE }
            ob.root.setOnClickListener {
                // Restyling comes before onPick, so the new selection is drawn before the handler
                // runs.
                mark(items, activity, i, animate = true)
                onPick(i)
            }
            list.addView(ob.root)
            items.add(ob)
        }
        // The initial state is drawn without animation; a selected index outside the list leaves
        // every row unselected.
        mark(items, activity, selected, animate = false)
    }

    private fun mark(
        items: ArrayList<ItemStreamOptionBinding>,
        activity: AppCompatActivity,
        index: Int,
        animate: Boolean,
    ) {
        // Every row is restyled, not just the old and new ones, so no previous selection has to be
        // tracked.
        items.forEachIndexed { i, o ->
            val on = i == index
            o.root.setBackgroundResource(if (on) R.drawable.bg_opt_on else R.drawable.bg_opt)
            o.optTitle.setTextColor(
                ContextCompat.getColor(activity, if (on) R.color.accent else R.color.text_primary),
            )
            o.optCheck.visibility = if (on) View.VISIBLE else View.INVISIBLE
            // A selected badge gets an accent fill with white text; the others lose the tint and
            // use the secondary text color.
            o.optBadge.backgroundTintList =
                if (on) ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.accent)) else null
            o.optBadge.setTextColor(
                if (on) 0xFFFFFFFF.toInt()
                else ContextCompat.getColor(activity, R.color.text_secondary),
            )
            // The check pop plays only on a user click.
            if (on && animate) Sheets.pop(o.optCheck)
        }
    }

    // нижний лист качества стриминга (радио-список)
    fun quality(
        activity: AppCompatActivity,
        icon: Int,
        title: Int,
        sub: Int,
        options: List<StreamOption>,
        selected: Int,
        onPick: (Int) -> Unit,
    ) {
        val b = SheetStreamQualityBinding.inflate(LayoutInflater.from(activity))
        val dialog = Sheets.create(activity)

        b.qIcon.setImageResource(icon)
        useDot(b.qTitle)
        b.qTitle.text = Sheets.dotted(activity, activity.getString(title))
        b.qSub.setText(sub)

        // The isShowing check skips dismissal if the user already closed the sheet within the 320
        // ms delay.
        fill(activity, b.qList, options, selected) { i ->
            onPick(i)
            // маленькая пауза, затем закрыть
            b.root.postDelayed({ if (dialog.isShowing) dialog.dismiss() }, 320)
        }

        Sheets.present(dialog, b.root, stagger = b.root)
    }

    // мягкий не-нижний диалог выбора
    fun choice(
        activity: AppCompatActivity,
        title: Int,
        options: List<StreamOption>,
        selected: Int,
        onPick: (Int) -> Unit,
    ) {
        val dialog = Sheets.softDialog(activity)
        Press.install(dialog.window)
        // Window features must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val M = ViewGroup.LayoutParams.MATCH_PARENT
        val W = ViewGroup.LayoutParams.WRAP_CONTENT
        val dp = { v: Int -> app.elravia.elravia.ui.common.dp(activity, v) }

        // The dialog is built in code: a padded container holding the title, the option list and a
        // right-aligned close action, in that order.
        val wrap = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_dialog_c)
            setPadding(dp(14), dp(14), dp(14), dp(6))
        }
        wrap.addView(TextView(activity).apply {
            setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f)
            useDot(this)
            text = Sheets.dotted(activity, activity.getString(title))
        }, LinearLayout.LayoutParams(W, W))

        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(4))
        }
        wrap.addView(list, LinearLayout.LayoutParams(M, W).apply { topMargin = dp(4) })

        // Same pick flow as the sheet, but with a 280 ms delay posted on the container.
        fill(activity, list, options, selected) { i ->
            onPick(i)
            wrap.postDelayed({ if (dialog.isShowing) dialog.dismiss() }, 280)
        }

        wrap.addView(TextView(activity).apply {
            setText(R.string.stream_close)
            setTextColor(ContextCompat.getColor(activity, R.color.accent))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            gravity = Gravity.END
            setPadding(dp(8), dp(8), dp(8), dp(8))
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(M, W))

        dialog.setContentView(wrap)
        // A transparent window background leaves only the container's drawable visible, and the
        // width is the smaller of screen width minus dp(56) and dp(320).
        dialog.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window's own dim is zeroed here; Sheets.dimIn is called from the show listener
            // instead.
            w.setDimAmount(0f)
            val sw = activity.resources.displayMetrics.widthPixels
            w.setLayout(minOf(sw - dp(56), dp(320)), W)
        }

        // The container starts transparent at 92% scale, and the show listener animates it to full
        // over 220 ms, so these values must be set before showing.
        wrap.alpha = 0f; wrap.scaleX = 0.92f; wrap.scaleY = 0.92f
        dialog.setOnShowListener {
            Sheets.dimIn(dialog.window)
            wrap.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220)
                .setInterpolator(DecelerateInterpolator(1.6f)).start()
        }
        Overlays.show(dialog)
    }
}
