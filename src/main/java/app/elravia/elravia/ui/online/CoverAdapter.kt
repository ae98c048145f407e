package app.elravia.elravia.ui.online

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.databinding.ItemCoverBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.setPlayPause

/** Card adapter for cover items (song cards, or browse and playlist cards). */
class CoverAdapter(
    private val onTap: (CoverItem) -> Unit,
    private val onMore: ((CoverItem, View) -> Unit)? = null,
    private val onPlayList: ((CoverItem) -> Unit)? = null,   // direct ▶ play a playlist
    private val songsOf: ((CoverItem) -> List<Song>?)? = null // loaded songs of a playlist
) : RecyclerView.Adapter<CoverAdapter.VH>() {

    private var items: List<CoverItem> = emptyList()
    private var currentId = -1L
    private var playing = false

    /** Marks the current song and whether playback runs; re-binds all cards on change. */
    fun setState(id: Long, isPlaying: Boolean) {
        // Skips the full re-bind when neither the current song nor the play state changed.
        if (id == currentId && isPlaying == playing) return
        currentId = id; playing = isPlaying
        // All cards are re-bound because the old and the new current card both change, and
        // playlist ▶ buttons read player state too.
        notifyItemRangeChanged(0, items.size)
    }

    class VH(val b: ItemCoverBinding) : RecyclerView.ViewHolder(b.root)

    fun submit(list: List<CoverItem>) { items = list; notifyDataSetChanged() }

    /** Replaces the sub line of the card with the given key and re-binds that card only. */
    fun setPlaylistInfo(key: Long, sub: String) {
        // An unknown key leaves the list untouched.
        val idx = items.indexOfFirst { it.key == key }
        if (idx >= 0) {
            val list = items.toMutableList()
            // The hit's sub is replaced as well so both stay in step; a null hit stays null.
            list[idx] = items[idx].let { CoverItem(it.key, it.title, sub, it.artUrl, it.badge, it.song, it.hit?.copy(subtitle = sub)) }
            items = list
            notifyItemChanged(idx)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemCoverBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val b = holder.b
        val item = items[position]
        // Only song cards can be the current one (accent title).
        val isCur = item.song != null && item.key == currentId
        b.title.text = item.title
        b.title.setTextColor(ContextCompat.getColor(b.root.context, if (isCur) R.color.accent else R.color.white))
        // Play button: song cards, and playlist cards when a playlist handler is set; browse cards hide it.
        val isSong = item.song != null
        val isList = !isSong && onPlayList != null
        b.btnPlay.visibility = if (isSong || isList) View.VISIBLE else View.GONE
        // False when songsOf is unset or the player is not on this playlist's songs.
        val listPlaying = isList && songsOf?.invoke(item)?.let { sg -> PlayerState.isListPlaying(sg) } == true
        b.btnPlay.setPlayPause(if (isList) listPlaying else isCur && playing)
        // Set on every bind so a recycled holder never keeps the previous card's item.
        b.btnMore.setOnClickListener { v ->
            when {
                item.song != null -> SongMenu.show(v, item.song)
                onMore != null -> onMore(item, v)
                else -> SongMenu.comingSoon(v)
            }
        }
        // Non-song cards: the song-count part of sub goes to the overlay, the rest is the owner line.
        if (!isSong) {
            // "Chill • 12 songs" gives cnt "12 songs" and own "Chill"; without a count part cnt is
            // null and the overlay meta line is hidden.
            val parts = item.sub.split(" • ").map { s -> s.trim() }.filter { s -> s.isNotBlank() }
            val cnt = parts.firstOrNull { s -> s.endsWith("songs") || s.endsWith("song") }
            // Drops every part equal to cnt, duplicates included.
            val own = parts.filter { s -> s != cnt }.joinToString(" • ")
            // Each branch sets every layer's visibility because a holder may last have shown the
            // other card kind.
            b.dim.visibility = View.GONE
            b.scrim.visibility = View.VISIBLE
            b.shade.visibility = View.GONE
            b.ovBox.visibility = View.VISIBLE
            b.ovTitle.text = item.title
            b.ovMeta.text = cnt ?: ""
            b.ovMeta.visibility = if (!cnt.isNullOrBlank()) View.VISIBLE else View.GONE
            b.title.text = own.ifBlank { item.title }
            b.title.visibility = View.VISIBLE
            b.sub.visibility = View.GONE
            // INVISIBLE keeps the title's space in the layout, unlike GONE.
            if (own.isBlank()) b.title.visibility = View.INVISIBLE
            b.title.setTextColor(ContextCompat.getColor(b.root.context, R.color.white))
        } else {
            b.dim.visibility = View.VISIBLE
            b.scrim.visibility = View.GONE
            b.shade.visibility = View.VISIBLE
            b.ovBox.visibility = View.GONE
            b.title.visibility = View.VISIBLE
            b.sub.text = item.sub
            b.sub.visibility = if (item.sub.isNotBlank()) View.VISIBLE else View.GONE
        }
        ArtLoader.loadUrl(b.art, item.artUrl, 320, b.backdrop)
        if (isList) {
            // playlist cards: only the ▶ button reacts
            b.root.setOnClickListener(null); b.root.isClickable = false
            b.btnPlay.setOnClickListener { onPlayList?.invoke(item) }
        } else {
            b.root.setOnClickListener { onTap(item) }
            b.btnPlay.setOnClickListener { onTap(item) }
        }
    }

    /** Re-binds all cards. */
    fun refresh() { notifyItemRangeChanged(0, items.size) }
    override fun getItemCount(): Int = items.size
}
