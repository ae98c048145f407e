package app.elravia.elravia.ui.home

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import app.elravia.elravia.R
import app.elravia.elravia.data.Song
import app.elravia.elravia.databinding.ItemFeaturedBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.setPlayPause
import app.elravia.elravia.ui.online.SongMenu

/**
 * Featured cards in a horizontal list: the home screen's featured strip and the Online tab's
 * shelves. A tap on a card or on its play button goes to [onClick]; the caller decides which list
 * the song plays in. The current song's card has an accent title and a pause button while it
 * plays.
 */
class FeaturedAdapter(
    private val onClick: (Song) -> Unit,
) : RecyclerView.Adapter<FeaturedAdapter.Holder>() {

    private var songs: List<Song> = emptyList()
    private var currentId = -1L
    private var playing = false

    /** Shows [songs] as cards, in their order. */
    fun submit(songs: List<Song>) {
        this.songs = songs
        notifyDataSetChanged()
    }

    /** Marks the current song and whether it plays; repaints only when either changed. */
    fun setState(currentId: Long, playing: Boolean) {
        if (currentId == this.currentId && playing == this.playing) return
        this.currentId = currentId
        this.playing = playing
        // The payload keeps art and text as bound; only the state is repainted.
        notifyItemRangeChanged(0, songs.size, STATE)
    }

    override fun getItemCount() = songs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemFeaturedBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /** Paints the parts tied to playback state: the title colour and the play/pause button. */
    private fun paint(holder: Holder, song: Song) {
        val b = holder.b
        val now = song.id == currentId
        b.title.setTextColor(ContextCompat.getColor(b.root.context, if (now) R.color.accent else R.color.white))
        b.btnPlay.setPlayPause(now && playing)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val song = songs[position]
        val b = holder.b
        b.title.text = song.title
        b.artist.text = song.artist
        ArtLoader.load(b.art, song, 320, b.backdrop)
        paint(holder, song)
        b.root.setOnClickListener { onClick(song) }
        b.btnPlay.setOnClickListener { onClick(song) }
        // The card menu is the online song menu, so local songs' cards show no menu button.
        b.btnMore.isVisible = song.isOnline
        b.btnMore.setOnClickListener { SongMenu.show(it, song) }
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) onBindViewHolder(holder, position)
        else paint(holder, songs[position])
    }

    class Holder(val b: ItemFeaturedBinding) : RecyclerView.ViewHolder(b.root)

    private companion object {
        const val STATE = "state"
    }
}
