/*
 * Builds and shows a sort/filter bottom sheet whose selection lives in local variables captured by
 * its click handlers. One inflated row is added per option, with a one-pixel divider before each
 * row after the first, and each row binding is kept so the radio icons can be repainted later.
 * Tapping a row or the direction card updates the local state, repaints, and calls onChange at
 * once; Done only dismisses the sheet. The first paint runs after all rows exist, then the sheet
 * is presented.
 */
package app.elravia.elravia.ui.common

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.elravia.elravia.R
import app.elravia.elravia.databinding.ItemFilterRowBinding
import app.elravia.elravia.databinding.SheetFilterBinding
import app.elravia.elravia.ui.player.Sheets

/**
 * The Sort/Filter bottom sheet. Presents the radio list of the options you pass,
 * an ascending/descending toggle, and a live "apply on change" result: any tap
 * immediately calls [onChange], which the caller uses to re-filter its adapter.
 */
class SongFilterSheet(private val activity: AppCompatActivity) {

    fun show(
            options: List<SongSort>,
            sort: SongSort,
            ascending: Boolean,
            onChange: (SongSort, Boolean) -> Unit
    ) {
        // Local copies of the selection; the row and direction click lambdas mutate them, so later
        // taps report the latest pair.
        var key = sort
        var asc = ascending
        val b = SheetFilterBinding.inflate(LayoutInflater.from(activity))
        val dialog = Sheets.create(activity)

        b.filterTitle.useDot()
        b.filterTitle.text = Sheets.dotted(activity, b.filterTitle.text.toString())
        b.dirTitle.useDot()
        val rows = mutableListOf<ItemFilterRowBinding>()

        fun paintDirection() {
            b.dirTitle.setText(if (asc) R.string.filter_ascending else R.string.filter_descending)
            b.dirSub.setText(if (asc) R.string.filter_asc_sub else R.string.filter_desc_sub)
            b.dirChip.setText(if (asc) R.string.filter_chip_asc else R.string.filter_chip_desc)
        }

        fun paintRows(animate: Boolean = false) {
            // Rows were appended in option order, so index i of rows matches options[i].
            rows.forEachIndexed { i, r ->
                val on = options[i] == key
                r.radio.setImageResource(
                        if (on) R.drawable.ic_radio_on else R.drawable.ic_radio_off
                )
                // Only the selected row pops, and only on a tap; the initial paint passes animate
                // = false.
                if (on && animate) Sheets.pop(r.radio)
            }
        }

        options.forEachIndexed { i, opt ->
            val ir = ItemFilterRowBinding.inflate(
                    LayoutInflater.from(activity), b.filterList, false
            )
            ir.title.setText(opt.labelRes)
            ir.root.setOnClickListener {
                key = opt
                paintRows(animate = true)
                onChange(key, asc)
            }
            if (i > 0) b.filterList.addView(View(activity).apply {
                setBackgroundColor(ContextCompat.getColor(activity, R.color.stroke))
                layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
            })
            b.filterList.addView(ir.root)
            rows += ir
        }

        b.dirCard.setOnClickListener {
            // Flipping direction keeps the current key and reports both values.
            asc = !asc
            paintDirection(); Sheets.pop(b.dirChip); onChange(key, asc)
        }
        b.btnDone.setOnClickListener { dialog.dismiss() }

        paintDirection(); paintRows()
        Sheets.present(dialog, b.root, stagger = b.root)
    }
}
