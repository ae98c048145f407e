/*
 * Shows a folder tree in a RecyclerView as header, card, sub-folder and track rows, each bound
 * from a FolderRow variant. submit swaps in a new row list and lets DiffUtil work out the moves by
 * key. setState records the current song and playing flag, then sends payload notifications so
 * that only play indicators repaint rather than whole rows. Card rows keep an open-progress value
 * per holder. It springs toward its target when the same folder rebinds with a changed open state,
 * and snaps otherwise.
 */
package app.elravia.elravia.ui.library

import android.animation.ArgbEvaluator
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.R
import app.elravia.elravia.data.FolderNode
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.databinding.ItemFolderCardBinding
import app.elravia.elravia.databinding.ItemFolderSubBinding
import app.elravia.elravia.databinding.ItemLibrarySongBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.listDuration
import app.elravia.elravia.ui.common.showMeta
import app.elravia.elravia.ui.common.songMetaLine
import app.elravia.elravia.ui.common.SpringValue
import app.elravia.elravia.ui.common.dockTo
import app.elravia.elravia.ui.common.showPlayState
import kotlin.math.PI
import kotlin.math.sin

/**
 * The callbacks are attached as click listeners at bind time. onOpen runs for taps on card rows
 * and sub rows, onToggle for the chevron, onPlay for a card's play button, onTrack for a track
 * with its folder node, and onMore for a track's overflow button.
 */
class FoldersAdapter(
    private val onToggle: (FolderNode) -> Unit,
    private val onPlay: (FolderNode) -> Unit,
    private val onOpen: (FolderNode) -> Unit,
    private val onTrack: (Song, FolderNode) -> Unit,
    private val onMore: (Song) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Serves both Header and Card rows, because they share view type T_CARD.
     */
    private class CardHolder(val r: ItemFolderCardBinding) : RecyclerView.ViewHolder(r.root) {
        /** Smoothed chevron turn [0..1] + the path whose value it tracks. */
        var p = 0f
        /**
         * Null until the first bind. bindCard compares it with the bound node's path to decide
         * between animating and snapping.
         */
        var path: String? = null
        /**
         * Created lazily on the first animated toggle and then reused. Its callback writes p and
         * repaints, so p always follows the animation.
         */
        var spring: SpringValue? = null
        /** Resolved once per holder; the chevron tint + icon pop are driven from code (see paintOpen). */
        val secondary = ContextCompat.getColor(r.root.context, R.color.text_secondary)
        val accent = ContextCompat.getColor(r.root.context, R.color.accent)
    }
    private class SubHolder(val r: ItemFolderSubBinding) : RecyclerView.ViewHolder(r.root)
    private class TrackHolder(val r: ItemLibrarySongBinding) : RecyclerView.ViewHolder(r.root)

    /**
     * Replaced only through submit, so the diff always compares against what the adapter last
     * showed.
     */
    var rows: List<FolderRow> = emptyList(); private set
    /**
     * Set by setState. paint highlights any track whose song id equals it.
     */
    private var currentId = -1L
    private var playing = false
    private val eval = ArgbEvaluator()

    /** Single place that paints the chevron + icon from the open progress `p`. */
    private fun paintOpen(h: CardHolder, p: Float) {
        // Tint and pop use the clamped value, but rotation uses raw p. A spring overshoot to 1.05
        // therefore turns the chevron to 189° while the tint stays fully accent.
        val pc = p.coerceIn(0f, 1f)
        h.r.chevron.rotation = p * 180f
        ImageViewCompat.setImageTintList(h.r.chevron, ColorStateList.valueOf(eval.evaluate(pc, h.secondary, h.accent) as Int))
        // subtle pop peaking mid-transition, settling back to 1 (uses the clamped value)
        val pop = 1f + 0.15f * sin(pc * PI).toFloat()
        // At pc 0.5, sin(π/2) is 1, which gives a scale of 1.15. At 0 or 1 the scale is exactly 1.
        h.r.icon.scaleX = pop; h.r.icon.scaleY = pop
    }

    override fun getItemCount() = rows.size
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is FolderRow.Header, is FolderRow.Card -> T_CARD
        is FolderRow.Sub -> T_SUB
        is FolderRow.Track -> T_TRACK
    }

    /**
     * rows is assigned before dispatching, so binds triggered by the dispatch read the new list. A
     * row is the same item when its key matches, and unchanged when the rows are equal.
     */
    fun submit(next: List<FolderRow>) {
        val old = rows; rows = next
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = next.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o].key == next[n].key
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == next[n]
        }).dispatchUpdatesTo(this)
    }

    fun setState(id: Long, isPlaying: Boolean) {
        // The old id is kept so that both the previously current track and the new one get
        // repainted. When the id is unchanged, that track is still notified so the playing flag
        // updates.
        val old = currentId; currentId = id; playing = isPlaying
        rows.forEachIndexed { i, row ->
            if (row is FolderRow.Track && (row.song.id == old || row.song.id == id)) notifyItemChanged(i, "state")
            // Every header and card is notified on each call, because their play button depends on
            // global player state rather than on the id.
            if (row is FolderRow.Header || row is FolderRow.Card) notifyItemChanged(i, "play")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            T_CARD -> CardHolder(ItemFolderCardBinding.inflate(inf, parent, false))
            T_SUB -> SubHolder(ItemFolderSubBinding.inflate(inf, parent, false))
            else -> TrackHolder(ItemLibrarySongBinding.inflate(inf, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ctx = holder.itemView.context
        when (val row = rows[position]) {
            is FolderRow.Header -> bindCard(holder as CardHolder, ctx, row.node, true, false)
            is FolderRow.Card -> bindCard(holder as CardHolder, ctx, row.node, row.open, true)
            is FolderRow.Sub -> {
                val r = (holder as SubHolder).r
                r.name.text = row.node.name
                r.count.text = ctx.getString(R.string.folder_songs, row.node.total)
                r.root.setOnClickListener { onOpen(row.node) }
            }
            is FolderRow.Track -> {
                val hh = holder as TrackHolder
                val s = row.song
                hh.r.title.text = s.title
                hh.r.artist.text = s.artist
                hh.r.duration.text = listDuration(s)
                ArtLoader.load(hh.r.art, s, 128)
                paint(hh, ctx, s)
                hh.r.root.setOnClickListener { onTrack(s, row.node) }
                hh.r.btnMore.setOnClickListener { onMore(s) }
            }
        }
    }

    /**
     * Any non-empty payload triggers only a repaint of play state, matched by holder and row type.
     * The payload strings themselves are never inspected. With no payload, or a mismatched holder,
     * it falls back to a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        val row = rows[position]
        when {
            payloads.isNotEmpty() && holder is TrackHolder && row is FolderRow.Track ->
                paint(holder, holder.itemView.context, row.song)
            payloads.isNotEmpty() && holder is CardHolder &&
                (row is FolderRow.Header || row is FolderRow.Card) -> paintPlay(holder, (row as? FolderRow.Header)?.node ?: (row as FolderRow.Card).node)
            else -> onBindViewHolder(holder, position)
        }
    }

    private fun bindCard(h: CardHolder, ctx: android.content.Context, node: FolderNode, open: Boolean, expandable: Boolean) {
        val r = h.r
        r.name.text = node.name
        r.meta.text = "${ctx.getString(R.string.folder_songs, node.total)} • ${node.path}"
        // Header (expandable=false) is permanently open & non-expandable → chevron hidden.
        r.chevron.visibility = if (expandable) View.VISIBLE else View.GONE
        // A header is never expandable, so its target is always 0 and the chevron stays unrotated.
        val target = if (open && expandable) 1f else 0f
        // Animates only when this holder last showed the same path and its open state actually
        // changed. A holder recycled from another folder fails the path check and snaps instead.
        if (expandable && h.path == node.path && h.p != target) {
            // Toggle on a row already showing this path → smoothly animate from the current
            // value to the new one. rotation/tint/scale are all driven off the same spring, so
            // they move in lockstep.
            (h.spring ?: SpringValue { v -> h.p = v; paintOpen(h, v) }.also { h.spring = it }).apply {
                set(h.p); dockTo(target, 380f, 0.66f)
            }
        } else {
            // Fresh bind (new row content, recycled view, or header) → snap with no stale spring.
            h.spring?.stop(); h.p = target
            // Stopping the spring first keeps an animation still running from a previous row from
            // overwriting p after the snap.
            paintOpen(h, target)
        }
        // Recorded after the choice, so the next bind of this holder can tell whether the path is
        // the same.
        h.path = node.path
        paintPlay(h, node)
        r.btnPlay.setOnClickListener { onPlay(node) }
        // Listeners are set or cleared in both branches, because a header may reuse a holder that
        // was bound to a card.
        if (expandable) {
            r.root.isClickable = true
            r.root.setOnClickListener { onOpen(node) }   // tap anywhere on the row → open
            r.chevron.isClickable = true
            r.chevron.setOnClickListener { onToggle(node) }
        } else {
            r.root.setOnClickListener(null); r.root.isClickable = false
            r.chevron.setOnClickListener(null); r.chevron.isClickable = false
        }
    }

    private fun paintPlay(h: CardHolder, node: FolderNode) {
        // Reads the global PlayerState rather than the adapter's own playing field. The button
        // shows "on" only while playback is active and the list playing is this folder's songs.
        val on = PlayerState.isPlaying && PlayerState.isListPlaying(node.allSongs())
        h.r.btnPlay.showPlayState(on, false)
    }

    private fun paint(h: TrackHolder, ctx: android.content.Context, song: Song) {
        val r = h.r
        val now = song.id == currentId
        // Resource 0 clears the highlight that a recycled row might still carry.
        r.root.setBackgroundResource(if (now) R.drawable.bg_lib_row_on else 0)
        r.title.setTextColor(ContextCompat.getColor(ctx,
            if (now) R.color.accent else R.color.text_primary))
        // The playing indicator takes the duration's place on the current track, whether or not
        // playback is running.
        r.duration.visibility = if (now) View.GONE else View.VISIBLE
        r.playing.visibility = if (now) View.VISIBLE else View.GONE
        r.playing.setPlaying(now && playing)
        r.meta.showMeta(meta(ctx, song))
    }private fun meta(ctx: android.content.Context, s: Song): String = songMetaLine(ctx, s)

    /**
     * Header and Card both map to T_CARD, and onCreateViewHolder treats any type other than T_CARD
     * or T_SUB as a track.
     */
    private companion object { const val T_CARD = 0; const val T_SUB = 1; const val T_TRACK = 2 }
}
