/*
 * Builds and shows an equalizer bottom sheet whose controls read from and write to the shared
 * EqualizerManager state. show() inflates the layout and adds one column per band with a vertical
 * slider, one chip per preset, and three enhancement seek bars. Each listener calls the matching
 * EqualizerManager setter and repaints its own label. Chips and sliders stay in step through the
 * local boundPreset: moving a band repaints the chips only when the manager's preset index
 * changes, and tapping a chip animates every slider to the new levels. The master switch updates
 * the manager and then dims and disables the controls through applyEnabledLook, which also runs
 * once after the sheet is presented.
 */
package app.elravia.elravia.ui.player

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.elravia.elravia.R
import app.elravia.elravia.databinding.SheetEqualizerBinding
import app.elravia.elravia.playback.EqualizerManager
import app.elravia.elravia.ui.common.VerticalSlider
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.useDot
import java.util.Locale

/** Equalizer bottom sheet. */
class EqualizerSheet(private val activity: AppCompatActivity) {

    fun show() {
        val b = SheetEqualizerBinding.inflate(LayoutInflater.from(activity))
        val dialog = Sheets.create(activity)

        val textPrimary = ContextCompat.getColor(activity, R.color.text_primary)
        val textSecondary = ContextCompat.getColor(activity, R.color.text_secondary)
        val onAccent = ContextCompat.getColor(activity, R.color.on_pill)
        val accent = ContextCompat.getColor(activity, R.color.accent)

        // Clamp the system's legal range to the ±12 dB window.
        val sliderMin = maxOf(EqualizerManager.minLevel, -1200)
        val sliderMax = minOf(EqualizerManager.maxLevel, 1200)
        // Levels are treated as hundredths of a dB, so dbSpan is the top of the range in whole dB,
        // and it is never below 1. For example, a maxLevel of 1500 is clamped to 1200, which gives
        // 12 in the bands heading.
        val dbSpan = maxOf(sliderMax / 100, 1)

        // Headings — every section label gets the same leading dot.
        b.eqTitle.useDot()
        b.eqTitle.text = Sheets.dotted(activity, b.eqTitle.text.toString())
        b.presetsLabel.text = Sheets.dotted(activity, activity.getString(R.string.eq_presets))
        b.bandsLabel.text = Sheets.dotted(activity, activity.getString(R.string.eq_bands, dbSpan))
        b.enhLabel.text = Sheets.dotted(activity, activity.getString(R.string.eq_enh))

        val presetChips = mutableListOf<TextView>()
        // Holds the preset index the chips were last painted for, so that band drags repaint the
        // chips only when that index actually changes.
        var boundPreset = EqualizerManager.presetIndex

        // Highlights the chip whose position equals the manager's current presetIndex and returns
        // that index for storing in boundPreset. If no position matches, every chip is painted
        // inactive.
        fun paintChips(animate: Boolean): Int {
            presetChips.forEachIndexed { i, chip ->
                val active = i == EqualizerManager.presetIndex
                chip.setBackgroundResource(if (active) R.drawable.bg_pill else R.drawable.bg_seg)
                chip.setTextColor(if (active) onAccent else textPrimary)
                if (active && animate) Sheets.pop(chip)
            }
            return EqualizerManager.presetIndex
        }

        // — Band sliders ————————————————————————————————————————————
        val sliders = mutableListOf<VerticalSlider>()
        val dbLabels = mutableListOf<TextView>()
        repeat(EqualizerManager.bandCount) { band ->
            val column = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            // Stored levels outside the slider window are pulled to its edge, so -1500 shows as
            // -1200.
            val level = EqualizerManager.bandLevel(band).coerceIn(sliderMin, sliderMax)

            val db = TextView(activity).apply {
                textSize = 9f
                gravity = Gravity.CENTER
            }
            fun paintDb(value: Int) {
                // Integer division truncates toward zero: 250 shows "+2 dB" and -250 shows "-2
                // dB". 50 shows "0 dB" in the secondary colour. Only positive amounts get an
                // explicit plus sign.
                val amount = value / 100
                db.text = (if (amount > 0) "+" else "") + "$amount dB"
                db.setTextColor(if (amount != 0) accent else textSecondary)
            }
            paintDb(level)

            val slider = VerticalSlider(activity).apply {
                min = sliderMin
                max = sliderMax
                // One step is 100 level units, so each notch on the slider is one dB.
                step = 100
                value = level
                layoutParams = LinearLayout.LayoutParams(
                    activity.dp(44), activity.dp(120)
                ).apply { topMargin = activity.dp(4); bottomMargin = activity.dp(4) }
                onChange = { v ->
                    EqualizerManager.setBand(band, v)
                    paintDb(v)
                    // Moving a band can change the active preset; repaint the chips.
                    if (boundPreset != EqualizerManager.presetIndex) {
                        // The stored index is refreshed here, so the pop animation plays once per
                        // preset change and not on every drag event.
                        boundPreset = paintChips(animate = true)
                    }
                }
            }
            sliders += slider
            dbLabels += db

            val hz = TextView(activity).apply {
                text = EqualizerManager.bandLabel(band)
                textSize = 10f
                gravity = Gravity.CENTER
                setTextColor(textPrimary)
            }
            column.addView(db)
            column.addView(slider)
            column.addView(hz)
            b.bandsCard.addView(column)
        }

        // — Preset chips ————————————————————————————————————————————
        EqualizerManager.presets.forEachIndexed { index, preset ->
            val chip = TextView(activity).apply {
                text = preset.name
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(activity.dp(14), 0, activity.dp(14), 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, activity.dp(32)
                ).apply { marginEnd = activity.dp(6) }
                setOnClickListener {
                    // applyEnabledLook never disables the chips, so taps are ignored here while
                    // the equalizer is off.
                    if (!EqualizerManager.enabled) return@setOnClickListener
                    EqualizerManager.applyPreset(index)
                    boundPreset = paintChips(animate = true)
                    // Scrolls so the chip's centre lines up with the centre of the scroll
                    // viewport, never going below 0. For example, left 400, width 100, viewport
                    // 300 and padding 0 give 400 + 50 - 150 = 300.
                    b.presetScroll.smoothScrollTo(
                        (b.presetScroll.paddingLeft + left + width / 2 - b.presetScroll.width / 2).coerceAtLeast(0),
                        0
                    )
                    // Slide the bands to the preset shape.
                    sliders.forEachIndexed { band, s ->
                        val level = EqualizerManager.bandLevel(band).coerceIn(sliderMin, sliderMax)
                        // paintDb belongs to each band's column and cannot be reached here, so the
                        // label formatting is repeated inline. Change both places together.
                        s.animateTo(level)
                        val amount = level / 100
                        dbLabels[band].text = (if (amount > 0) "+" else "") + "$amount dB"
                        dbLabels[band].setTextColor(if (amount != 0) accent else textSecondary)
                    }
                }
            }
            b.presetRow.addView(chip)
            presetChips += chip
        }
        // The first paint runs only after every chip has been added, and it does not animate.
        boundPreset = paintChips(animate = false)

        // Centre the active chip once laid out.
        presetChips.getOrNull(EqualizerManager.presetIndex)?.let { chip ->
            b.presetScroll.postDelayed({
                // The 320 ms delay gives layout time to set the chip's left and width. getOrNull
                // skips this step when presetIndex matches no chip.
                b.presetScroll.smoothScrollTo(
                    (b.presetScroll.paddingLeft + chip.left + chip.width / 2 - b.presetScroll.width / 2).coerceAtLeast(0),
                    0
                )
            }, 320)
        }

        // — Enhancements ————————————————————————————————————————————
        b.bassSeek.progress = EqualizerManager.bass / 10
        // The seek bar progress is one tenth of the stored bass strength, and percent divides by
        // 10 again. A strength of 1000 gives progress 100 and "100%".
        b.bassValue.text = percent(EqualizerManager.bass)
        b.bassSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are written back, so setting progress in code does not loop back
                // into EqualizerManager.
                if (!fromUser) return
                EqualizerManager.setBass(progress * 10)
                b.bassValue.text = percent(progress * 10)
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        // Returns the unsupported text when there is no virtualizer, on/off when it only works as
        // a switch, and otherwise the percentage.
        fun virtText(progress: Int): String = when {
            !EqualizerManager.virtualizerSupported -> activity.getString(R.string.eq_unsupported)
            EqualizerManager.virtualizerSwitchOnly ->
                activity.getString(if (progress > 0) R.string.settings_on else R.string.settings_off)
            else -> percent(progress * 10)
        }
        b.virtSeek.progress = EqualizerManager.virtualizer / 10
        b.virtValue.text = virtText(b.virtSeek.progress)
        b.virtSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                EqualizerManager.setVirtualizer(progress * 10)
                b.virtValue.text = virtText(progress)
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        // Each progress step counts as 0.08 dB, so progress 25 shows "+2.0 dB". Locale.US keeps
        // the decimal point regardless of the device locale.
        fun loudText(progress: Int): String = when {
            !EqualizerManager.loudnessSupported -> activity.getString(R.string.eq_unsupported)
            progress == 0 -> activity.getString(R.string.settings_off)
            else -> String.format(Locale.US, "+%.1f dB", progress * 0.08)
        }
        // Loudness is used directly as progress, unlike bass and virtualizer, which are divided by
        // 10.
        b.loudSeek.progress = EqualizerManager.loudness
        b.loudValue.text = loudText(EqualizerManager.loudness)
        b.loudSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                EqualizerManager.setLoudness(progress)
                b.loudValue.text = loudText(progress)
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        // — Master switch ———————————————————————————————————————————
        b.eqSwitch.isChecked = EqualizerManager.enabled
        // The look is updated after setEnabled, because applyEnabledLook reads
        // EqualizerManager.enabled and not the switch state.
        b.eqSwitch.setOnCheckedChangeListener { _, on ->
            EqualizerManager.setEnabled(on)
            applyEnabledLook(b, sliders, animate = true)
        }

        Sheets.present(dialog, b.root, stagger = b.eqContent)
        // The initial dim state is applied without animation after the sheet is presented, so the
        // content appears at its final alpha.
        applyEnabledLook(b, sliders, animate = false)
    }

    /** Grey the whole control block out while the master switch is off. */
    private fun applyEnabledLook(
        b: SheetEqualizerBinding,
        sliders: List<VerticalSlider>,
        animate: Boolean
    ) {
        val enabled = EqualizerManager.enabled
        // While the equalizer is off, the content block stays visible at 0.4 alpha, but its
        // sliders and seek bars do not respond.
        val target = if (enabled) 1f else 0.4f
        if (animate) {
            b.eqContent.animate().alpha(target).setDuration(260).start()
        } else {
            b.eqContent.alpha = target
        }
        sliders.forEach { it.isEnabled = enabled }
        // Each enhancement seek bar needs the master switch on and the effect supported, so an
        // unsupported effect stays disabled even when the equalizer is on.
        b.bassSeek.isEnabled = enabled && EqualizerManager.bassSupported
        b.virtSeek.isEnabled = enabled && EqualizerManager.virtualizerSupported
        b.loudSeek.isEnabled = enabled && EqualizerManager.loudnessSupported
    }

    /**
     * Integer division drops the remainder, so a strength of 995 shows "99%".
     */
    private fun percent(strength: Int): String = "${strength / 10}%"
}
