package app.elravia.elravia.ui.common

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

import app.elravia.elravia.R
import app.elravia.elravia.data.Song

/** Shared song-action helpers, so each screen doesn't reimplement copy-link /
 *  open-in-app. Uses the song's page URL ([Song.getPageUrl]). */
object SongLink {

    /** Copy the song's link to the clipboard; below API 33 a toast confirms it.
     *  ([ctx] is any Context — nothing here needs an Activity.) */
    fun copy(ctx: Context, song: Song) {
        // A song without a page URL makes this a silent no-op.
        val url = song.pageUrl ?: return
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(song.title, url))
        // From API 33 the system shows its own copy confirmation, so the toast would duplicate it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(ctx, R.string.osheet_link_copied, Toast.LENGTH_SHORT).show()
        }
    }

    /** Open the song's link in whichever app handles it. NEW_TASK so it works
     *  with a plain app context, not just an Activity. */
    fun open(ctx: Context, song: Song) {
        // No page URL means nothing opens.
        val url = song.pageUrl ?: return
        try {
            ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: ActivityNotFoundException) {
            // With no app able to open the link, a toast is shown instead of failing.
            Toast.makeText(ctx, R.string.osheet_no_app, Toast.LENGTH_SHORT).show()
        }
    }

}
