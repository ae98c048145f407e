/*
 * Fills the meta line and favourite heart of an offline song row. The heart reads its state from
 * PlayerState, and a click toggles it there and then repaints, so the icon and the tint always
 * match what PlayerState reports.
 */
package app.elravia.elravia.ui.common

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.databinding.ItemOfflineSongBinding

/** The secondary line and the heart button of an offline song row. */
object OfflineRow {

    fun bindExtras(row: ItemOfflineSongBinding, song: Song) {
        val ctx = row.root.context

        // An empty meta string hides the line altogether.
        row.meta.showMeta(songMetaLine(ctx, song))

        paintHeart(song, row, ctx)
        // The listener is replaced on every bind, so a recycled row toggles only the song it was
        // last bound to.
        row.btnFav.setOnClickListener {
            PlayerState.toggleFavorite(song)
            paintHeart(song, row, ctx)
        }
    }

    private fun paintHeart(song: Song, row: ItemOfflineSongBinding, ctx: Context) {
        val fav = PlayerState.isFavorite(song)
        row.btnFav.setImageResource(
            if (fav) R.drawable.ic_heart_filled else R.drawable.ic_heart
        )
        ImageViewCompat.setImageTintList(
            row.btnFav,
            ColorStateList.valueOf(
                ContextCompat.getColor(ctx, if (fav) R.color.accent else R.color.text_secondary)
            )
        )
    }
}
