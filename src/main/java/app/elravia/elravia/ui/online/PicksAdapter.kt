/*
 * Shows songs as horizontally sized pages, each holding a vertical stack of song rows. submit
 * replaces every page and redraws everything, while setState records the current song id, the play
 * flag and the favourites count, and redraws all pages only when one of the three has changed.
 * Every bind throws away the page's old rows and inflates fresh ones, and the highlight, bars and
 * heart are read from that shared state.
 */
package app.elravia.elravia.ui.online

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import app.elravia.elravia.R
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.databinding.ItemPickPageBinding
import app.elravia.elravia.databinding.ItemPickRowBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.listDuration

/**
 * Pages of song rows. Each item is one page wide and holds a page of songs.
 * Tapping a row hands the song to [onTap]. The playing row gets the accent
 * highlight + live equalizer bars.
 */
class PicksAdapter(
    /** Full pixel width of one page. */
    private val pageWidth: Int,
    private val onTap: (Song) -> Unit
) : RecyclerView.Adapter<PicksAdapter.VH>() {

    /**
     * Each inner list holds the songs of one page, in row order.
     */
    private var pages: List<List<Song>> = emptyList()
    /**
     * Stays -1 until setState is called, so no row is highlighted unless a song's id is -1.
     */
    private var currentId: Long = -1L
    private var playing = false
    // Keying the refresh on the favourites count too, so a Like repaints the
    // hearts even when the current song and play state haven't changed.
    private var favCount = -1

    fun submit(list: List<List<Song>>) { pages = list; notifyDataSetChanged() }
    fun setState(id: Long, isPlaying: Boolean) {
        val fc = FavoritesStore.list().size
        // favCount starts at -1 and a list size is never negative, so the first call always gets
        // past this check.
        if (id == currentId && isPlaying == playing && fc == favCount) return
        currentId = id; playing = isPlaying; favCount = fc
        // This rebinds every page, and each bind rebuilds all of that page's rows.
        notifyItemRangeChanged(0, pages.size)
    }

    class VH(val b: ItemPickPageBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = ItemPickPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Exactly one page wide.
        v.root.layoutParams = RecyclerView.LayoutParams(pageWidth, RecyclerView.LayoutParams.WRAP_CONTENT)
        return VH(v)
    }

    override fun getItemCount() = pages.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val ctx = h.b.rows.context
        // Holders are recycled, so without this each bind would add its rows after the rows left
        // from the last bind.
        h.b.rows.removeAllViews()
        pages[position].forEach { song ->
            val r = ItemPickRowBinding.inflate(LayoutInflater.from(ctx), h.b.rows, false)
            val on = song.id == currentId

            r.title.text = song.title
            r.title.setTextColor(ContextCompat.getColor(ctx, if (on) R.color.accent else R.color.text_primary))
            r.artist.text = song.artist
            r.meta.text = buildString {
                append(ctx.getString(R.string.online_stream_meta))
                // For example, when specs are shown a bitrate of 320 adds " • 320 kbps", while a
                // bitrate of 0 adds nothing.
                if (SettingsStore.showSpecs && song.bitrateKbps > 0) append(" • ${song.bitrateKbps} kbps")
            }
            r.duration.text = song.listDuration()
            r.duration.visibility = if (on) View.GONE else View.VISIBLE
            r.playing.visibility = if (on) View.VISIBLE else View.GONE
            // The current row shows the bars even when paused, but they only animate while playing
            // is also true.
            r.playing.playing = on && playing

            // Like heart + download + overflow menu.
            fun paintHeart() {
                val fav = PlayerState.isFavorite(song)
                r.btnFav.setImageResource(if (fav) R.drawable.ic_heart_filled else R.drawable.ic_heart)
                ImageViewCompat.setImageTintList(r.btnFav, ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, if (fav) R.color.accent else R.color.text_secondary)))
            }
            paintHeart()
            // This repaints only this heart; other rows pick up the change when setState next sees
            // a different favourites count.
            r.btnFav.setOnClickListener { PlayerState.toggleFavorite(song); paintHeart() }
            r.btnDownload.setOnClickListener { SongMenu.download(it, song) }
            r.btnMore.setOnClickListener { SongMenu.show(it, song) }

            // A value of 0 clears the highlight that a recycled row may still carry.
            r.root.setBackgroundResource(if (on) R.drawable.bg_lib_row_on else 0)
            ArtLoader.load(r.art, song, 128)
            r.root.setOnClickListener { onTap(song) }
            h.b.rows.addView(r.root)
        }
    }
}
