/*
 * Builds and shows a sheet that sets playback speed and an A-B loop through PlayerState. A seek
 * bar maps progress 0–30 to speeds 0.5–2.0 in 0.05 steps, and preset chips set exact speeds. Each
 * path updates the other's display and repaints the chips, so only the preset matching the current
 * speed is highlighted. The loop section treats a negative loopA or loopB as unset and repaints
 * after every mark or clear.
 */
package app.elravia.elravia.ui.player

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.databinding.SheetPlaybackBinding
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.useDot

import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Playback: fine speed (0.5–2.0, 0.05 steps), presets, and A-B loop.
 */
class PlaybackSheet(private val activity: AppCompatActivity) {

    /**
     * Chips are created in this order, and paintChips relies on chip i matching presets[i].
     */
    private val presets = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

    fun show() {
        val b = SheetPlaybackBinding.inflate(LayoutInflater.from(activity))
        val dialog = Sheets.create(activity)
        useDot(b.pbTitle)
        b.pbTitle.text = Sheets.dotted(activity, b.pbTitle.text.toString())

        val textPrimary = ContextCompat.getColor(activity, R.color.text_primary)
        val accent = ContextCompat.getColor(activity, R.color.accent)
        val onPill = ContextCompat.getColor(activity, R.color.on_pill)

        lateinit var paintLoop: () -> Unit
        val chips = ArrayList<TextView>()

        // Whole speeds get a ".0x" suffix, so 1f gives "1.0x", while others use the float's text,
        // so 0.75f gives "0.75x".
        fun label(s: Float): String =
            if (s == s.toInt().toFloat()) "${s.toInt()}.0x" else "${s}x"
        // Always shows two decimals in the US locale, so 1.5f shows as "1.50x" on any device.
        fun fine(s: Float): String = String.format(Locale.US, "%.2fx", s)
        // Truncates to whole seconds and clamps negatives to zero: 75500 ms gives "01:15", and
        // 3720000 ms gives "62:00" because minutes never roll into hours.
        fun fmt(ms: Long): String {
            val s = (ms / 1000).coerceAtLeast(0)
            return String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
        }
        fun paintChips(animate: Boolean = false) {
            for ((i, chip) in chips.withIndex()) {
                // The tolerance absorbs float drift, so a seek-bar speed of 1.25 still lights the
                // 1.25 preset.
                val on = abs(PlayerState.speed - presets[i]) < 0.01f
                chip.setBackgroundResource(if (on) R.drawable.bg_chip_sq_on else R.drawable.bg_chip_sq)
                chip.setTextColor(if (on) onPill else textPrimary)
                if (on && animate) Sheets.pop(chip)
            }
        }
        // Inverts the seek-bar mapping: 1.25f gives 0.75/0.05 = 15, and speeds outside 0.5–2.0
        // clamp to 0 or 30.
        fun progressOf(s: Float) = ((s - 0.5f) / 0.05f).roundToInt().coerceIn(0, 30)

        b.fineSeek.progress = progressOf(PlayerState.speed)
        b.fineValue.text = fine(PlayerState.speed)
        presets.forEachIndexed { i, p ->
            val cell = TextView(activity).apply {
                text = label(p)
                textSize = 12f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, dp(activity, 32), 1f).apply {
                    if (i < presets.lastIndex) marginEnd = dp(activity, 4)
                }
                setOnClickListener {
                    PlayerState.setSpeed(p)
                    // This animated change is not from the user, so the seek-bar listener ignores
                    // it and speed is not set twice.
                    b.fineSeek.setProgress(progressOf(p), true)
                    b.fineValue.text = fine(p)
                    paintChips(animate = true)
                }
            }
            b.chipRow.addView(cell)
            chips.add(cell)
        }
        paintChips()

        b.fineSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                // Skips programmatic changes, such as those made by preset taps.
                if (!fromUser) return
                // Rounds to two decimals to drop float drift: progress 15 gives 0.5 + 0.75 = 1.25.
                val v = (((0.5f + p * 0.05f) * 100).roundToInt()) / 100f
                PlayerState.setSpeed(v)
                b.fineValue.text = fine(v)
                paintChips()
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            // While dragging, chips repaint without animation, and the pop plays once when the
            // finger lifts.
            override fun onStopTrackingTouch(s: SeekBar) = paintChips(animate = true)
        })

        paintLoop = {
            val a = PlayerState.loopA
            val e = PlayerState.loopB
            b.pointAValue.text = if (a >= 0) fmt(a) else "00:00"
            b.pointBValue.text = if (e >= 0) fmt(e) else "00:00"
            b.pointAValue.visibility = if (a >= 0) View.VISIBLE else View.INVISIBLE
            b.pointBValue.visibility = if (e >= 0) View.VISIBLE else View.INVISIBLE
            fun paintPoint(card: LinearLayout, set: Boolean) {
                // Expects the card's first child to be a TextView, because the cast throws
                // otherwise.
                card.setBackgroundResource(if (set) R.drawable.bg_tile_c_on else R.drawable.bg_tile_c)
                (card.getChildAt(0) as TextView).setTextColor(
                    ContextCompat.getColor(activity, if (set) R.color.accent else R.color.text_secondary)
                )
            }
            paintPoint(b.pointA, a >= 0)
            paintPoint(b.pointB, e >= 0)
            b.btnClearLoop.visibility = if (a >= 0 && e >= 0) View.VISIBLE else View.INVISIBLE
        }
        paintLoop()
        b.pointA.setOnClickListener {
            PlayerState.markLoopStart(); Sheets.press(b.pointA); paintLoop()
        }
        b.pointB.setOnClickListener {
            Sheets.press(b.pointB)
            // A false result shows one of two messages, chosen by whether loopA is still unset.
            if (PlayerState.markLoopEnd()) {
                paintLoop()
            } else {
                Toast.makeText(
                    activity,
                    if (PlayerState.loopA < 0) R.string.pb_set_a_first else R.string.pb_b_after,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        b.btnClearLoop.setOnClickListener {
            Sheets.press(b.btnClearLoop); PlayerState.clearLoop(); paintLoop()
        }

        Sheets.present(dialog, b.root, stagger = b.pbBody)
    }
}
