package app.elravia.elravia.ui.library

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.ui.common.Overlays
import app.elravia.elravia.ui.common.Press
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.player.Sheets

/**
 * Menus and confirm dialogs for playlists: the action sheet of a user playlist or of a smart
 * card, and the small confirm dialog that the Library, Online and Settings screens share. The
 * callers keep the work itself; these only draw the choices and hand back which one was made.
 */
class PlaylistActions(private val activity: AppCompatActivity) {

    /** What the menu of a user playlist runs, one callback per row, in the order shown. */
    class Handlers(
        val play: () -> Unit,
        val shuffle: () -> Unit,
        val queue: () -> Unit,
        val open: () -> Unit,
        val rename: () -> Unit,
        val cover: () -> Unit,
        val exportM3u: () -> Unit,
        val exportJson: () -> Unit,
        val delete: () -> Unit,
    )

    /** What the menu of a smart card runs; smart playlists can't be renamed, exported or deleted. */
    class SmartHandlers(
        val play: () -> Unit,
        val shuffle: () -> Unit,
        val queue: () -> Unit,
        val open: () -> Unit,
    )

    private fun color(res: Int) = ContextCompat.getColor(activity, res)
    private fun dp(v: Int) = dp(activity, v)

    /**
     * Opens the action sheet of playlist [p]. Every row closes the sheet before its handler
     * runs, so a handler that opens another sheet or a picker is not stacked on this one.
     */
    fun showMenu(p: PlaylistStore.Playlist, handlers: Handlers) {
        val dlg = Sheets.create(activity)
        val root = sheetRoot()
        root.addView(header(p.name, count(p.songs.size)))
        // The play handler toggles a playlist that is already playing, so the row says so.
        val playing = PlayerState.isListPlaying(p.songs)
        root.addView(row(dlg, if (playing) R.drawable.ic_pause else R.drawable.ic_play,
            if (playing) R.string.opt_pause else R.string.pl_menu_play, R.color.accent, handlers.play))
        root.addView(row(dlg, R.drawable.ic_shuffle, R.string.pl_menu_shuffle, R.color.text_secondary, handlers.shuffle))
        root.addView(row(dlg, R.drawable.ic_queue, R.string.pl_menu_queue, R.color.text_secondary, handlers.queue))
        root.addView(row(dlg, R.drawable.ic_playlist_list, R.string.pl_menu_view, R.color.text_secondary, handlers.open))
        root.addView(row(dlg, R.drawable.ic_edit, R.string.pl_rename, R.color.text_secondary, handlers.rename))
        root.addView(row(dlg, R.drawable.ic_image, R.string.pl_change_cover, R.color.text_secondary, handlers.cover))
        root.addView(row(dlg, R.drawable.ic_export, R.string.pl_export_m3u, R.color.text_secondary, handlers.exportM3u))
        root.addView(row(dlg, R.drawable.ic_json, R.string.pl_export_json, R.color.text_secondary, handlers.exportJson))
        root.addView(row(dlg, R.drawable.ic_delete, R.string.pl_delete, R.color.text_secondary, handlers.delete))
        Sheets.present(dlg, root)
    }

    /** Opens the action sheet of a smart card: play, shuffle, queue and open. */
    fun showSmartMenu(smart: PlaylistsAdapter.Smart, handlers: SmartHandlers) {
        val dlg = Sheets.create(activity)
        val root = sheetRoot()
        val title = when (smart.kind) {
            PlaylistsAdapter.SmartKind.MOST -> R.string.pl_smart_most
            PlaylistsAdapter.SmartKind.NEW -> R.string.pl_smart_new
            PlaylistsAdapter.SmartKind.FAV -> R.string.pl_smart_fav
        }
        root.addView(header(activity.getString(title), count(smart.songs.size)))
        val playing = PlayerState.isListPlaying(smart.songs)
        root.addView(row(dlg, if (playing) R.drawable.ic_pause else R.drawable.ic_play,
            if (playing) R.string.opt_pause else R.string.pl_menu_play, R.color.accent, handlers.play))
        root.addView(row(dlg, R.drawable.ic_shuffle, R.string.pl_menu_shuffle, R.color.text_secondary, handlers.shuffle))
        root.addView(row(dlg, R.drawable.ic_queue, R.string.pl_menu_queue, R.color.text_secondary, handlers.queue))
        root.addView(row(dlg, R.drawable.ic_playlist_list, R.string.pl_menu_view, R.color.text_secondary, handlers.open))
        Sheets.present(dlg, root)
    }

    /** Asks before playlist [name] is deleted; [onConfirm] does the deleting. */
    fun confirmDelete(name: String, onConfirm: () -> Unit) {
        // The fixed message doesn't name the playlist, so the name leads it.
        confirm(R.string.pl_delete_title, name + "\n" + activity.getString(R.string.pl_delete_msg),
            R.string.pl_delete, R.drawable.ic_delete, onConfirm)
    }

    /**
     * A small centred confirm dialog: optional [icon] (0 for none), dotted [title], [message], a
     * cancel button and the [button] that runs [onConfirm] after the dialog closes.
     */
    fun confirm(
        @StringRes title: Int,
        message: String,
        @StringRes button: Int,
        @DrawableRes icon: Int = 0,
        onConfirm: () -> Unit,
    ) {
        // Built like the app's other soft dialogs (SleepSheet, StreamSheets): a card on a
        // transparent window, dimmed by Sheets.dimIn instead of the window's own dim.
        val dlg = Sheets.softDialog(activity)
        Press.install(dlg.window)
        // Must come before setContentView, or Android throws.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_dialog_c)
            setPadding(dp(18), dp(18), dp(18), dp(8))
        }
        if (icon != 0) card.addView(ImageView(activity).apply {
            setImageResource(icon)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color(R.color.accent)))
        }, LinearLayout.LayoutParams(dp(26), dp(26)).apply { bottomMargin = dp(12) })
        card.addView(TextView(activity).apply {
            setTextColor(color(R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            useDot(this)
            text = Sheets.dotted(activity, activity.getString(title))
        }, LinearLayout.LayoutParams(wrap, wrap))
        card.addView(TextView(activity).apply {
            text = message
            setTextColor(color(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
        }, LinearLayout.LayoutParams(-1, wrap).apply { topMargin = dp(8) })
        card.addView(LinearLayout(activity).apply {
            gravity = Gravity.END
            addView(dialogButton(android.R.string.cancel, R.color.text_secondary, bold = false) { dlg.dismiss() })
            addView(dialogButton(button, R.color.accent, bold = true) { dlg.dismiss(); onConfirm() })
        }, LinearLayout.LayoutParams(-1, wrap).apply { topMargin = dp(10) })

        dlg.setContentView(card)
        dlg.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setDimAmount(0f)
            // 320dp wide, narrowed to keep 28dp per side on small screens.
            w.setLayout(minOf(activity.resources.displayMetrics.widthPixels - dp(56), dp(320)), wrap)
        }
        card.alpha = 0f; card.scaleX = 0.92f; card.scaleY = 0.92f
        dlg.setOnShowListener {
            Sheets.dimIn(dlg.window)
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220)
                .setInterpolator(DecelerateInterpolator(1.6f)).start()
        }
        Overlays.show(dlg)
    }

    /** Text button of the confirm dialog. */
    private fun dialogButton(label: Int, colorId: Int, bold: Boolean, click: () -> Unit) = TextView(activity).apply {
        setText(label)
        setTextColor(color(colorId))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(dp(12), dp(10), dp(12), dp(10))
        setOnClickListener { click() }
    }

    /** "N songs", from the same plural the playlist cards use. */
    private fun count(n: Int) = activity.resources.getQuantityString(R.plurals.pl_songs, n, n)

    /** Vertical sheet body with the 40×4dp handle bar on top, as in SongMenu. */
    private fun sheetRoot() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, dp(14))
        addView(View(activity).apply { setBackgroundResource(R.drawable.bg_soft) },
            LinearLayout.LayoutParams(dp(40), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(10) })
    }

    /** Sheet header: the playlist's name over its song count. */
    private fun header(title: String, sub: String): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(12), dp(18), dp(10))
        addView(text(title, 14.5f, R.color.text_primary, bold = true))
        addView(text(sub, 12f, R.color.text_secondary).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(2) })
    }

    /** One line of text, ellipsized, full width. */
    private fun text(t: String, sp: Float, colorId: Int, bold: Boolean = false) = TextView(activity).apply {
        text = t; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color(colorId))
        if (bold) typeface = Typeface.DEFAULT_BOLD; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    /** Menu row: tinted icon and label; a tap closes [dlg], then runs [click]. */
    private fun row(dlg: android.app.Dialog, icon: Int, label: Int, tint: Int, click: () -> Unit): View =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(22), 0, dp(18), 0)
            isClickable = true; isFocusable = true; setOnClickListener { dlg.dismiss(); click() }
            addView(ImageView(activity).apply {
                setImageResource(icon)
                ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color(tint)))
            }, LinearLayout.LayoutParams(dp(20), dp(20)))
            addView(text(activity.getString(label), 14f, R.color.text_primary),
                LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(16) })
            layoutParams = LinearLayout.LayoutParams(-1, dp(46))
        }
}
