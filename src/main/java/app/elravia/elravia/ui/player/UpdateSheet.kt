/*
 * Shows a sheet comparing the running version with info.version, with an optional size and one
 * bullet row per release note, all built as views in code. "Later" only dismisses the sheet. "Now"
 * opens info.link with ACTION_VIEW when the link is non-empty, ignores any failure to launch it,
 * and then dismisses the sheet.
 */
package app.elravia.elravia.ui.player

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.elravia.elravia.R
import app.elravia.elravia.data.UpdateChecker
import app.elravia.elravia.databinding.SheetUpdateBinding
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.useDot

/** Sheet announcing a newer app version, with its size and release notes. */
class UpdateSheet(private val activity: AppCompatActivity) {

    fun show(info: UpdateChecker.Info, current: String) {
        // No sheet is shown for a finishing or destroyed activity, since a window cannot be
        // attached to it.
        if (activity.isFinishing || activity.isDestroyed) return
        val b = SheetUpdateBinding.inflate(LayoutInflater.from(activity))
        val sheet = Sheets.create(activity)

        useDot(b.updTitle)
        b.updVersion.text = "v$current → v${info.version}"
        b.updSize.text = info.size
        // An empty size string hides both the size text and the dot beside it.
        val hasSize = info.size.isNotEmpty()
        b.updSize.visibility = if (hasSize) View.VISIBLE else View.GONE
        b.updDot.visibility = if (hasSize) View.VISIBLE else View.GONE

        // One row per release note, separated by hairlines.
        val ink = ContextCompat.getColor(activity, R.color.text_primary)
        val hair = ContextCompat.getColor(activity, R.color.stroke)
        val accentC = ContextCompat.getColor(activity, R.color.accent)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the list width at its
        // natural height.
        val matchWrap = LinearLayout.LayoutParams(-1, -2)
        // With no notes the list is hidden and no rows or dividers are built.
        if (info.notes.isEmpty()) {
            b.updList.visibility = View.GONE
        } else info.notes.forEachIndexed { i, note ->
            if (i > 0) b.updList.addView(View(activity).apply { setBackgroundColor(hair) }, LinearLayout.LayoutParams(-1, 1).apply {
                marginStart = dp(activity, 12); marginEnd = dp(activity, 12)
            })
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(activity, 14), dp(activity, 11), dp(activity, 14), dp(activity, 11))
            }
            // A 6dp accent-filled oval serves as the bullet.
            row.addView(View(activity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accentC) }
            }, LinearLayout.LayoutParams(dp(activity, 6), dp(activity, 6)).apply { marginEnd = dp(activity, 12) })
            row.addView(TextView(activity).apply { text = note; setTextColor(ink); textSize = 13.5f },
                LinearLayout.LayoutParams(0, -2, 1f))
            b.updList.addView(row, matchWrap)
        }

        b.updLater.setOnClickListener { sheet.dismiss() }
        b.updNow.setOnClickListener {
            // runCatching absorbs a failed launch, such as no app handling the link, and the sheet
            // is dismissed either way.
            if (info.link.isNotEmpty()) runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.link)))
            }
            sheet.dismiss()
        }

        Sheets.present(sheet, b.root, stagger = b.root)
    }
}
