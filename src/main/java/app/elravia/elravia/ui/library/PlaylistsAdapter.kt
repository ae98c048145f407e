package app.elravia.elravia.ui.library

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.PlaylistCovers
import app.elravia.elravia.data.PlaylistStore.Playlist
import app.elravia.elravia.data.Song
import app.elravia.elravia.databinding.ItemPlaylistCardBinding
import app.elravia.elravia.databinding.ItemSectionHeaderBinding
import app.elravia.elravia.databinding.ItemSmartPlaylistBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.respectHaptics
import app.elravia.elravia.ui.common.showPlayState

/**
 * The Playlists tab: section headers ("Smart playlists", "Your playlists"), a horizontal
 * smart-playlist rail and the user's playlist cards in one grid. [spanFor] gives a card
 * one span and every other row two (the full width).
 */
class PlaylistsAdapter(
    private val onSmartPlay: (Smart) -> Unit,
    private val onSmartMore: (Smart) -> Unit,
    private val onOpen: (Playlist) -> Unit,
    private val onMore: (Playlist) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** A computed smart playlist: its kind plus the songs it resolves to (may be empty). */
    class Smart(val kind: SmartKind, val songs: List<Song>)

    // Row markers for the non-playlist rows.
    private data class Header(val label: Int)
    private object SmartRow
    private object EmptyRow

    /** The visible rows, rebuilt on every [submit]. */
    private var rows: List<Any> = emptyList()

    // The smart playlists shown in the rail, read by [bindSmart].
    private var smart: List<Smart> = emptyList()

    // (smart playlist, its play button) — [refreshPlay] flips the state without
    // rebuilding the rail.
    private val smartButtons = ArrayList<Pair<Smart, ImageView>>()

    /** Partial update: only the play button's icon changes. */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = rows[position]
        // Only playlist cards take the partial path; the smart rail's buttons are flipped directly
        // through smartButtons, so any payload on another row falls back to a full bind.
        if (payloads.isNotEmpty() && holder is CardHolder && item is Playlist) {
            holder.r.btnPlay.showPlayState(isOn(item.songs), animate = true)
        } else {
            onBindViewHolder(holder, position)
        }
    }

    /** Is the shared player currently playing this exact collection? */
    private fun isOn(songs: List<Song>) = PlayerState.isPlaying && PlayerState.isListPlaying(songs)

    /** Updates every play button to the player's current state. */
    fun refreshPlay() {
        for ((s, b) in smartButtons) b.showPlayState(isOn(s.songs), animate = true)
        // The "play" payload routes these rows to the partial bind, so only the icon animates
        // instead of the card being rebound. The rail is not notified here; the loop above already
        // updated it.
        rows.forEachIndexed { i, item -> if (item is Playlist) notifyItemChanged(i, "play") }
    }

    /**
     * Rebuilds the whole list: the headers, the smart rail and the playlist cards (or the
     * empty row) share one `List<Any>`.
     */
    fun submit(smart: List<Smart>, playlists: List<Playlist>) {
        this.smart = smart
        val out = ArrayList<Any>()
        out.add(Header(R.string.smart_playlists))
        out.add(SmartRow)
        out.add(Header(R.string.your_playlists))
        // The smart header and rail are always present, even with no smart playlists; only the
        // user section swaps in the empty row.
        if (playlists.isEmpty()) out.add(EmptyRow)
        else out.addAll(playlists)
        rows = out
        // The whole row list is replaced without diffing, so every row is rebound.
        notifyDataSetChanged()
    }

    /** Full-span headers + rail; one span per card. */
    fun spanFor(position: Int): Int = if (rows.getOrNull(position) is Playlist) 1 else 2

    override fun getItemCount(): Int = rows.size

    /**
     * Anything other than the three markers is treated as a card, so rows may hold only markers
     * and Playlist items.
     */
    override fun getItemViewType(position: Int): Int = when (val item = rows[position]) {
        is Header -> T_HEADER
        SmartRow -> T_SMART
        EmptyRow -> T_EMPTY
        else -> T_CARD
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ctx = parent.context
        val inf = LayoutInflater.from(ctx)
        return when (viewType) {
            // Headers get a 6dp inset on both sides.
            T_HEADER -> {
                val r = ItemSectionHeaderBinding.inflate(inf, parent, false)
                (r.root.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    marginStart = dp(ctx, 6); marginEnd = dp(ctx, 6)
                }
                HeaderHolder(r)
            }
            T_SMART -> {
                val strip = LinearLayout(ctx)
                strip.orientation = LinearLayout.HORIZONTAL
                val scroll = HorizontalScrollView(ctx)
                scroll.isHorizontalScrollBarEnabled = false
                scroll.overScrollMode = View.OVER_SCROLL_NEVER
                // Pull the row 14dp past the list's edges, with padding so partial cards
                // still peek in from the sides.
                scroll.clipToPadding = false
                scroll.setPadding(dp(ctx, 20), dp(ctx, 2), dp(ctx, 8), dp(ctx, 6))
                scroll.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The negative margin and the 20dp start padding leave the first card 6dp
                    // inside the list edge (20 − 14), level with the headers' 6dp inset.
                    val bleed = -dp(ctx, 14)
                    marginStart = bleed; marginEnd = bleed
                }
                scroll.addView(strip)
                SmartHolder(scroll, strip)
            }
            // "No playlists yet" for an empty library: centred, secondary-toned text.
            T_EMPTY -> {
                val tv = TextView(ctx)
                tv.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                tv.gravity = Gravity.CENTER
                tv.setPadding(dp(ctx, 24), dp(ctx, 36), dp(ctx, 24), dp(ctx, 36))
                tv.setText(R.string.pl_none)
                tv.setLineSpacing(0f, 1.2f)
                tv.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                tv.textSize = 14f
                EmptyHolder(tv)
            }
            else -> CardHolder(ItemPlaylistCardBinding.inflate(inf, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = rows[position]) {
            is Header -> {
                (holder as HeaderHolder).r.label.setText(item.label)
                holder.r.action.visibility = View.GONE // these headers have no action
            }
            SmartRow -> bindSmart(holder as SmartHolder)
            EmptyRow -> Unit // static text
            else -> bindCard(holder as CardHolder, item as Playlist)
        }
    }

    /** Rebuilds the smart-playlist strip from scratch on every bind. */
    private fun bindSmart(holder: SmartHolder) {
        val ctx = holder.scroll.context
        // The holder may be recycled with cards from an earlier list, so the strip starts empty
        // each time.
        holder.strip.removeAllViews()
        // A recycled or rebound rail would otherwise leave buttons from its previous bind in the
        // list, and refreshPlay would keep updating views that are no longer shown.
        smartButtons.clear()
        smart.forEachIndexed { index, s ->
            val b = ItemSmartPlaylistBinding.inflate(LayoutInflater.from(ctx), holder.strip, false)
            val (cover, watermark, title) = when (s.kind) {
                SmartKind.MOST -> Triple(R.drawable.bg_smart_hot, R.drawable.ic_stats, R.string.pl_smart_most)
                SmartKind.NEW -> Triple(R.drawable.bg_smart_new, R.drawable.ic_clock, R.string.pl_smart_new)
                SmartKind.FAV -> Triple(R.drawable.bg_smart_fav, R.drawable.ic_heart_filled, R.string.pl_smart_fav)
            }
            b.root.setBackgroundResource(cover)
            b.watermark.setImageResource(watermark)
            b.title.setText(title)
            // An empty smart playlist shows its own message instead of a zero-count plural.
            b.meta.text = if (s.songs.isEmpty()) ctx.getString(R.string.pl_smart_empty)
            else ctx.resources.getQuantityString(R.plurals.pl_songs, s.songs.size, s.songs.size)
            bindCollage(b, s.songs)

            // A tap on a smart card plays it, whereas a tap on a playlist card opens it.
            b.root.setOnClickListener { onSmartPlay(s) }
            // The play button shows whether this collection is what's playing.
            b.btnPlay.showPlayState(isOn(s.songs), animate = true)
            smartButtons.add(s to b.btnPlay)
            b.btnPlay.setOnClickListener { onSmartPlay(s) }
            b.btnMore.setOnClickListener { onSmartMore(s) }

            // Long-press opens the smart playlist's menu, like the long-press on a playlist card.
            b.root.setOnLongClickListener {
                it.respectHaptics(); onSmartMore(s); true
            }

            // Cards have a fixed 158×196dp size and a 12dp gap, with no gap before the first card.
            b.root.layoutParams = LinearLayout.LayoutParams(dp(ctx, 158), dp(ctx, 196)).apply {
                if (index > 0) marginStart = dp(ctx, 12)
            }
            holder.strip.addView(b.root)
        }
    }

    /** Loads up to four artwork cells (2×2); with no songs only the watermark icon shows. */
    private fun bindCollage(r: ItemSmartPlaylistBinding, songs: List<Song>) {
        // The collage has at most four cells, so extra songs are ignored.
        val loaded = minOf(songs.size, 4)
        val any = loaded > 0
        r.collage.visibility = if (any) View.VISIBLE else View.GONE
        r.scrim.visibility = if (any) View.VISIBLE else View.GONE
        r.watermark.visibility = if (any) View.GONE else View.VISIBLE // empty → the big icon
        if (!any) return

        val cells = listOf(r.c1, r.c2, r.c3, r.c4)
        // With one song the single cell in the first row fills the collage; the second row and c2
        // stay hidden.
        r.collageRow2.visibility = if (loaded == 1) View.GONE else View.VISIBLE
        r.c2.visibility = if (loaded == 1) View.GONE else View.VISIBLE
        // Cells hidden above or in the second row are skipped when only one song loaded. For
        // example, with 3 songs c1..c4 show songs 0, 1, 2, 0; with 2 songs they show 0, 1, 0, 1.
        cells.forEachIndexed { i, img ->
            if (img.visibility != View.VISIBLE || (i >= 2 && loaded <= 1)) return@forEachIndexed
            // Cycle the loaded songs so 2 or 3 songs still fill all four cells.
            ArtLoader.load(img, songs[i % loaded], px = 300)
        }
    }

    private fun bindCard(holder: CardHolder, p: Playlist) {
        val ctx = holder.r.root.context
        holder.r.art.setImageResource(PlaylistCovers.res(p.cover))
        // The bundled cover fills both the card art and the blurred backdrop.
        ArtLoader.backdropFromRes(holder.r.backdrop, PlaylistCovers.res(p.cover))
        holder.r.title.text = p.name
        holder.r.meta.text = ctx.resources.getQuantityString(R.plurals.pl_songs, p.songs.size, p.songs.size)

        // Both a tap and the play button open the playlist.
        holder.r.root.setOnClickListener { onOpen(p) }
        holder.r.root.setOnLongClickListener { it.respectHaptics(); onMore(p); true }
        holder.r.btnPlay.showPlayState(isOn(p.songs), animate = true)
        // The play button opens the playlist rather than starting playback, although its icon
        // still reflects the play state.
        holder.r.btnPlay.setOnClickListener { onOpen(p) }
        holder.r.btnMore.setOnClickListener { onMore(p) }
    }

    enum class SmartKind { MOST, NEW, FAV }

    private class HeaderHolder(val r: ItemSectionHeaderBinding) : RecyclerView.ViewHolder(r.root)
    private class SmartHolder(val scroll: HorizontalScrollView, val strip: LinearLayout) :
        RecyclerView.ViewHolder(scroll)
    private class CardHolder(val r: ItemPlaylistCardBinding) : RecyclerView.ViewHolder(r.root)
    private class EmptyHolder(v: TextView) : RecyclerView.ViewHolder(v)

    /**
     * The view types must stay distinct, because onCreateViewHolder and getItemViewType both
     * switch on them.
     */
    private companion object {
        const val T_HEADER = 0
        const val T_SMART = 1
        const val T_CARD = 2
        const val T_EMPTY = 3
    }
}
