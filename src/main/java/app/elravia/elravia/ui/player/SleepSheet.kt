/*
 * Builds the sleep-timer picker: a bottom sheet with one radio row per option (off, each preset
 * minute count, custom, end of track), whose clicks write to PlayerState, show a toast and close
 * the sheet after a short delay. The custom row opens a floating dialog built in code, with a
 * numeric field, −/+ steppers, preset chips and Cancel/Set actions, all kept in step by one
 * refresh routine that validates the field. Both surfaces share the same rows list, so Set or any
 * dismissal of the custom dialog re-marks the radios from PlayerState through currentIndex. The
 * custom dialog needs the rows, binding and sheet that show creates, so it is only opened from the
 * sheet.
 */
package app.elravia.elravia.ui.player

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.doAfterTextChanged

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.databinding.ItemRadioRowBinding
import app.elravia.elravia.databinding.SheetSleepBinding
import app.elravia.elravia.ui.common.Overlays
import app.elravia.elravia.ui.common.Press
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.useDot

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.DateFormat
import java.util.Date

/**
 * Sleep-timer picker: a bottom sheet of preset durations, plus a floating
 * "custom duration" dialog with chips, +/- buttons and an IME-aware layout.
 */
class SleepSheet(private val activity: AppCompatActivity) {

    /**
     * Minute values for the fixed rows; sheet row i in 1..presets.size maps to presets[i - 1], and
     * row 0 is the turn-off row.
     */
    private val presets = intArrayOf(15, 30, 45, 60)
    /**
     * With four presets the rows are 0 off, 1–4 presets, 5 custom and 6 end of track.
     */
    private val customRow = presets.size + 1
    private val endRow = customRow + 1

    /**
     * Marks the row at index as on and every other row off; an index outside the list leaves all
     * rows off. Only the selected row gets the pop animation, and only when animate is true.
     */
    private fun select(rows: ArrayList<ItemRadioRowBinding>, index: Int, animate: Boolean) {
        rows.forEachIndexed { i, r ->
            val on = i == index
            r.radio.setImageResource(if (on) R.drawable.ic_radio_on else R.drawable.ic_radio_off)
            if (on && animate) Sheets.pop(r.radio)
        }
    }

    /**
     * Dismisses the sheet 320 ms later so the new radio mark is seen first; the isShowing check
     * skips a sheet that was already closed in the meantime.
     */
    private fun closeSoon(b: SheetSleepBinding, dialog: BottomSheetDialog) {
        b.root.postDelayed({ if (dialog.isShowing) dialog.dismiss() }, 320)
    }

    private fun toast(text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    /** Row matching the current timer state — drives the initial selection
     *  and the custom-dialog's dismiss listener. */
    private fun currentIndex(): Int = when {
        // End-of-track is checked first, so it takes priority over any minute value.
        PlayerState.sleepEndOfTrack -> endRow
        // Zero minutes means no timer and maps to the turn-off row 0.
        PlayerState.sleepMinutes == 0 -> 0
        // For example, sleepMinutes 45 gives indexOf 2, plus 1 gives row 3, the 45-minute row. Any
        // other positive value, such as 90, falls through to customRow.
        PlayerState.sleepMinutes in presets -> presets.indexOf(PlayerState.sleepMinutes) + 1
        else -> customRow   // a custom duration is active
    }

    /**
     * Inflates the sheet and builds one row per option, in the order that the index arithmetic of
     * presets, customRow and endRow expects. It then marks the row for the current timer without
     * animation and presents the sheet.
     */
    fun show() {
        val b = SheetSleepBinding.inflate(LayoutInflater.from(activity))
        val dialog = Sheets.create(activity)
        val rows = arrayListOf<ItemRadioRowBinding>()

        b.sleepTitle.useDot()
        b.sleepTitle.text = Sheets.dotted(activity, b.sleepTitle.text.toString())
        // The order of this list defines the row indices: off, presets, custom, end of track.
        val items = buildList {
            add(activity.getString(R.string.sleep_turn_off))
            presets.forEach { add(activity.getString(R.string.sleep_minutes, it)) }
            add(activity.getString(R.string.sleep_custom))
            add(activity.getString(R.string.sleep_end_track))
        }
        items.forEachIndexed { i, label ->
            val row = ItemRadioRowBinding.inflate(LayoutInflater.from(activity), b.sleepList, false)
            row.title.text = label
            row.root.setOnClickListener {
                when (i) {
                    0 -> { PlayerState.setSleepTimer(0); toast(activity.getString(R.string.sleep_cancelled)) }
                    // The custom row returns early, so the radio mark stays put and the sheet
                    // stays open. The custom dialog updates both itself, on Set or on dismiss.
                    customRow -> { showAskCustom(rows, b, dialog); return@setOnClickListener }
                    endRow -> { PlayerState.setSleepEndOfTrack(); toast(activity.getString(R.string.sleep_end_set)) }
                    else -> {
                        // Reaching else means i lies in 1..presets.size, so i - 1 is a valid
                        // preset index.
                        val minutes = presets[i - 1]
                        PlayerState.setSleepTimer(minutes)
                        toast(activity.getString(R.string.sleep_set, minutes))
                    }
                }
                select(rows, i, animate = true)
                closeSoon(b, dialog)
            }
            // A 1-pixel divider is added before every row except the first, so dividers sit only
            // between rows.
            if (i > 0) b.sleepList.addView(View(activity).apply {
                setBackgroundColor(ContextCompat.getColor(activity, R.color.stroke))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
            })
            b.sleepList.addView(row.root)
            rows.add(row)
        }
        // The rows list is complete at this point, and the click listeners hold the same list, so
        // later select calls see every row.
        select(rows, currentIndex(), animate = false)
        Sheets.present(dialog, b.root, stagger = b.root)
    }

    /**
     * The rows, binding and sheet from show are passed in so that Set can update the radio marks
     * and close the sheet as well as this dialog.
     */
    private fun showAskCustom(
        rows: ArrayList<ItemRadioRowBinding>,
        b: SheetSleepBinding,
        dialog: BottomSheetDialog,
    ) {
        val dlg = Sheets.softDialog(activity)
        Press.install(dlg.window)
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)

        // These local presets shadow the class field and add 120; they drive only the chips, while
        // the sheet rows keep the four-entry field.
        val presets = intArrayOf(15, 30, 45, 60, 120)
        fun col(c: Int) = ContextCompat.getColor(activity, c)
        fun dp(v: Int) = activity.dp(v)

        // ---- Build the UI programmatically (single file, zero extra XML). ----
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_dialog_c)
            setPadding(dp(14), dp(14), dp(14), dp(6))
        }

        // -- Header: dotted title + a live "ends at …" on the right.
        val title = TextView(activity).apply {
            setTextColor(col(R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f)
            useDot()
            text = Sheets.dotted(activity, activity.getString(R.string.sheet_sleep_title))
        }
        val ends = TextView(activity).apply {
            setTextColor(col(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        }
        card.addView(
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ends)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        // -- The minutes field: one flat, centered numeral and a single
        //    underline that turns accent on focus. No outlined box.
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // The length filter allows at most three digits (0–999), and value() then narrows the
            // accepted range to 1..720.
            filters = arrayOf(InputFilter.LengthFilter(3))
            gravity = Gravity.CENTER
            background = null
            includeFontPadding = false
            setPadding(0, dp(2), 0, dp(4))
            setTextColor(col(R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            useDot()
            // Prefills the field with the active minute count, or with 30 when sleepMinutes is not
            // positive.
            setText((if (PlayerState.sleepMinutes > 0) PlayerState.sleepMinutes else 30).toString())
            // Selecting all on focus lets a typed number replace the prefilled one.
            setSelectAllOnFocus(true)
        }
        val underline = View(activity).apply { setBackgroundColor(col(R.color.stroke)) }
        val fieldStack = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(input, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(underline, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
        }

        // -- − [ field ] +
        fun stepBtn(icon: Int, cd: Int) = ImageView(activity).apply {
            setImageResource(icon)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(col(R.color.text_primary)))
            setBackgroundResource(R.drawable.bg_sleep_btn)
            setPadding(dp(6), dp(6), dp(6), dp(6))
            contentDescription = activity.getString(cd)
        }
        val minus = stepBtn(R.drawable.ic_minus_s, R.string.cd_sleep_minus)
        val plus = stepBtn(R.drawable.ic_add_s, R.string.cd_sleep_plus)
        card.addView(
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(minus, LinearLayout.LayoutParams(dp(28), dp(28)))
                addView(fieldStack, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(8); marginEnd = dp(8)
                })
                addView(plus, LinearLayout.LayoutParams(dp(28), dp(28)))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            }
        )

        // -- Range hint (error turns it accent) + preset jump chips.
        val hint = TextView(activity).apply {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        }
        card.addView(hint, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(4)
        })

        val chipViews = presets.map { m ->
            TextView(activity).apply {
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                // 120 is the only chip with a text label; the others show their bare number.
                text = if (m == 120) activity.getString(R.string.sleep_two_hours) else m.toString()
            }
        }
        card.addView(
            LinearLayout(activity).apply {
                chipViews.forEachIndexed { i, chip ->
                    addView(chip, LinearLayout.LayoutParams(0, dp(30), 1f).apply {
                        if (i > 0) marginStart = dp(6)
                    })
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            }
        )

        // -- Actions: a quiet Cancel + a borderless accent Set.
        val cancel = TextView(activity).apply {
            gravity = Gravity.CENTER
            setText(R.string.sleep_cancel)
            setTextColor(col(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(dp(10), 0, dp(10), 0)
        }
        val set = TextView(activity).apply {
            gravity = Gravity.CENTER
            setTextColor(col(R.color.accent))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(dp(10), 0, dp(10), 0)
        }
        card.addView(
            LinearLayout(activity).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                addView(cancel, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)))
                addView(set, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            }
        )

        // ---- Helpers bound to the live widgets. ----
        fun value(): Int? = input.text.toString().toIntOrNull()?.takeIf { it in 1..720 }
        // Recomputes the chip highlights, the end-time label, the Set label and the hint from the
        // field. It runs on every text change and once before the dialog is shown.
        fun refresh() {
            val v = value()
            presets.forEachIndexed { i, m ->
                val sel = v == m
                chipViews[i].setBackgroundResource(if (sel) R.drawable.bg_sleep_btn_on else R.drawable.bg_sleep_btn)
                chipViews[i].setTextColor(col(if (sel) R.color.accent else R.color.text_secondary))
            }
            if (v != null) {
                // For example, v = 90 adds 5,400,000 ms to now; the Long literal makes the product
                // a Long.
                val end = Date(System.currentTimeMillis() + v * 60_000L)
                ends.text = activity.getString(R.string.sleep_ends,
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(end))
                set.text = activity.getString(R.string.sleep_set_btn, v)
                hint.setText(R.string.sleep_range_hint)
                hint.setTextColor(col(R.color.text_secondary))
            } else {   // empty or out of range
                ends.text = ""
                set.setText(R.string.sleep_ok)
            }
        }
        // Clamps to 1..720 and writes the field, which triggers refresh through the text watcher,
        // then moves the cursor to the end.
        fun put(n: Int) {
            val c = n.coerceIn(1, 720)
            input.setText(c.toString())
            input.setSelection(input.text.length)
        }

        input.doAfterTextChanged { refresh() }
        input.setOnFocusChangeListener { _, focused ->
            underline.setBackgroundColor(col(if (focused) R.color.accent else R.color.stroke))
        }
        presets.forEachIndexed { i, m -> chipViews[i].setOnClickListener { put(m) } }
        // An invalid field steps from 30, so minus gives 25 and plus gives 35. At 3, minus gives
        // -2, which is clamped to 1; at 720, plus clamps back to 720.
        minus.setOnClickListener { put((value() ?: 30) - 5) }
        plus.setOnClickListener { put((value() ?: 30) + 5) }
        cancel.setOnClickListener { dlg.dismiss() }
        // The timer is written before currentIndex() is read, so the radio mark reflects the new
        // value: 90 marks the custom row, and 45 marks the 45-minute row.
        set.setOnClickListener {
            val v = value()
            if (v == null) {   // show the range error in the hint instead of a toast
                hint.setText(R.string.sleep_range_error)
                hint.setTextColor(col(R.color.accent))
                return@setOnClickListener
            }
            PlayerState.setSleepTimer(v)
            toast(activity.getString(R.string.sleep_set, v))
            select(rows, currentIndex(), animate = true)
            dlg.dismiss()
            // The sheet is also closed after its short delay, so both surfaces go away on a
            // successful Set.
            closeSoon(b, dialog)
        }
        // The initial refresh makes the labels and chips match the prefilled value before the
        // dialog first appears.
        refresh()

        dlg.setContentView(card)
        val w = dlg.window
        if (w != null) {
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setDimAmount(0f)   // dimming is done by Sheets.dimIn
            // The window resizes for the keyboard and asks for it as soon as the dialog shows.
            w.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            // The width is the screen width less 72 dp, capped at 300 dp; for example, a 1080 px
            // screen at 3x density gives min(864, 900) = 864 px.
            val screen = activity.resources.displayMetrics.widthPixels
            w.setLayout(
                minOf(screen - dp(72), dp(300)),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Enter by scaling up from slightly smaller while fading in.
        card.alpha = 0f
        card.scaleX = 0.92f
        card.scaleY = 0.92f
        dlg.setOnShowListener {
            Sheets.dimIn(dlg.window)
            card.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(220)
                .setInterpolator(DecelerateInterpolator(1.6f))
                .start()
            // Focus is requested after show, so select-all-on-focus applies to the prefilled
            // number.
            input.requestFocus()
        }
        // Any dismissal (Cancel, Set or back) re-marks the radios from PlayerState without
        // animation. After Set, this repeats the selection already made, without the pop.
        dlg.setOnDismissListener { select(rows, currentIndex(), animate = false) }
        // Overlays.show is responsible for displaying the dialog.
        Overlays.show(dlg)
    }
}
