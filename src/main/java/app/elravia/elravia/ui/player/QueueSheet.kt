/*
 * Builds and shows a bottom sheet listing the player's queue, backed by the adapter's own mutable
 * copy of the songs, which is kept in step with PlayerState. Row taps, removals and drags call
 * into PlayerState and then patch the adapter, so both lists must change at the same positions in
 * the same order. A listener registered on PlayerState repaints only the now-playing tint and
 * equalizer through a "state" payload, and it is removed when the sheet is dismissed. The drag
 * handle, the remove button and drag support are present only when PlayerState.canEditQueue() is
 * true.
 */
package app.elravia.elravia.ui.player

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.databinding.ItemQueueRowBinding
import app.elravia.elravia.databinding.SheetQueueBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.artistLine
import app.elravia.elravia.ui.common.dp

/**
 * Queue sheet - list is `PlayerState.queueSongs()`. Tap a row to skip to it; drag the handle to
 * move (live `moveInQueue`); the remove button drops it. The row of the now-playing track is
 * accent-tinted with the equalizer bars, refreshed on player change via the `state` payload.
 */
class QueueSheet(private val activity: AppCompatActivity) {

    fun show() {
        val songs = PlayerState.queueSongs()
        // An empty queue opens no sheet at all.
        if (songs.isEmpty()) return

        val b = SheetQueueBinding.inflate(LayoutInflater.from(activity))
        val sheet = Sheets.create(activity)
        val editable = PlayerState.canEditQueue()

        // lateinit lets the adapter callbacks refer to the touch helper and to the adapter itself,
        // both of which are assigned only after the callbacks are built.
        lateinit var touch: ItemTouchHelper
        lateinit var adapter: QueueAdapter
        // onRemove drops the row and refreshes the header only when PlayerState's queue actually
        // shrank, so a size of 5 before and 5 after leaves the list and the count untouched.
        adapter = QueueAdapter(songs.toMutableList(), editable,
            onClick = { song -> PlayerState.skipTo(song) },
            onRemove = { pos ->                          // remove an item - then patch the header count
                val before = PlayerState.queueSongs().size
                PlayerState.removeFromQueue(pos)
                if (PlayerState.queueSongs().size < before) { adapter.removeAt(pos); showHeader(b, adapter) }
            },
            onStartDrag = { vh -> touch.startDrag(vh) }
        )
        // With no current song the id is -1L.
        adapter.currentId = PlayerState.current?.id ?: -1L

        // Only vertical drag directions are given and the swipe directions are 0, so onSwiped is
        // left empty.
        touch = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun isLongPressDragEnabled() = false          // drag only from the handle
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = vh.bindingAdapterPosition; val to = target.bindingAdapterPosition
                // A holder reports NO_POSITION while it is being laid out or removed, and the move
                // is refused rather than indexing with -1.
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
                // Both lists move with the same indices on each step ItemTouchHelper reports, so a
                // drag from 2 to 4 reaches PlayerState as 2→3 and then 3→4.
                adapter.move(from, to); PlayerState.moveInQueue(from, to)
                return true
            }
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(vh, actionState)
                // The lifted look (group background, elevation, 1.03 scale) is applied only when a
                // drag starts, and clearView undoes each part.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && vh != null) {
                    vh.itemView?.apply {
                        setBackgroundResource(R.drawable.bg_group)
                        elevation = dp(activity, 10).toFloat()
                        animate().scaleX(1.03f).scaleY(1.03f).setDuration(160).start()
                    }
                }
            }
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                vh.itemView.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
                vh.itemView.elevation = 0f
                val tv = TypedValue()
                // Resolving the theme's selectableItemBackground restores the row's normal ripple
                // background in place of bg_group.
                vh.itemView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                vh.itemView.setBackgroundResource(tv.resourceId)
            }
        })

        val lm = LinearLayoutManager(activity)
        b.queueList.layoutManager = lm
        b.queueList.tag = "nostagger"
        b.queueList.layoutAnimation = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_slide_up)
        b.queueList.adapter = adapter
        // The helper is attached only for an editable queue, matching the hidden handle and remove
        // button.
        if (editable) touch.attachToRecyclerView(b.queueList)
        showHeader(b, adapter)

        // Open straight on the playing song: if it isn't already the first row, scroll it to the top.
        val nowAt = adapter.items.indexOfFirst { it.id == adapter.currentId }
        // nowAt is -1 when the current song is not in the list, and 0 needs no scroll, so both
        // cases leave the list at the top.
        if (nowAt > 0) lm.scrollToPositionWithOffset(nowAt, 0)

        // Keep the now-playing tint + equalizer in sync with the player - on a real track change,
        // or when play/pause flips the equalizer's animation. State payload -> no art rebind.
        var shownId = adapter.currentId
        var shownPlaying = PlayerState.isPlaying
        // Comparing with the last painted id and play flag means player events that change neither
        // cause no refresh.
        val onChange: () -> Unit = {
            val nowId = PlayerState.current?.id ?: -1L
            if (nowId != shownId || PlayerState.isPlaying != shownPlaying) {
                shownId = nowId; shownPlaying = PlayerState.isPlaying
                adapter.currentId = nowId; adapter.refreshState()
            }
        }
        PlayerState.addListener(onChange)

        // Removing the listener on dismiss stops repaints of an adapter whose sheet has closed.
        Sheets.present(sheet, b.root, 0.5f, b.root) {
            PlayerState.removeListener(onChange)
        }
    }

    /**
     * The count comes from the adapter's list, so it reflects removals without reading PlayerState
     * again.
     */
    private fun showHeader(b: SheetQueueBinding, adapter: QueueAdapter) {
        b.queueHeader.text = activity.getString(R.string.queue_header, adapter.items.size)
    }

    private class Holder(val r: ItemQueueRowBinding) : RecyclerView.ViewHolder(r.root)

    private inner class QueueAdapter(
        val items: MutableList<Song>,
        val editable: Boolean,
        val onClick: (Song) -> Unit,
        val onRemove: (Int) -> Unit,
        val onStartDrag: (RecyclerView.ViewHolder) -> Unit
    ) : RecyclerView.Adapter<Holder>() {

        var currentId = -1L

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemQueueRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        /**
         * A row counts as playing by song id, so after a reorder the tint follows the song rather
         * than the position.
         */
        private fun paintState(h: Holder, song: Song) {
            val ctx = h.r.root.context
            val playing = song.id == currentId
            h.r.title.setTextColor(ContextCompat.getColor(ctx, if (playing) R.color.accent else R.color.text_primary))
            h.r.bars.visibility = if (playing) View.VISIBLE else View.GONE
            h.r.bars.setPlaying(playing && PlayerState.isPlaying)   // bars animate only on the current row while playing
        }

        override fun onBindViewHolder(h: Holder, position: Int) {
            val song = items[position]
            h.r.title.text = song.title
            h.r.artist.text = song.artistLine()
            ArtLoader.load(h.r.art, song, 96)
            paintState(h, song)

            h.r.handle.visibility = if (editable) View.VISIBLE else View.GONE
            h.r.btnRemove.visibility = if (editable) View.VISIBLE else View.GONE

            // ACTION_DOWN starts the drag at once, and returning false leaves the touch
            // unconsumed.
            h.r.handle.setOnTouchListener { _, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) onStartDrag(h)
                false
            }
            // The position is read at click time, because drags and removals shift rows after they
            // are bound.
            h.r.root.setOnClickListener { val p = h.bindingAdapterPosition; if (p != RecyclerView.NO_POSITION) onClick(items[p]) }
            h.r.btnRemove.setOnClickListener { val p = h.bindingAdapterPosition; if (p != RecyclerView.NO_POSITION) onRemove(p) }
        }

        override fun onBindViewHolder(h: Holder, position: Int, payloads: MutableList<Any>) {
            // Any payload repaints only the state, skipping the text and art reload of a full
            // bind.
            if (payloads.isEmpty()) onBindViewHolder(h, position) else paintState(h, items[position])
        }

        /**
         * Removing and then inserting at `to` works in both directions: [A,B,C] with move(0,2)
         * gives [B,C,A].
         */
        fun move(from: Int, to: Int) { items.add(to, items.removeAt(from)); notifyItemMoved(from, to) }
        fun removeAt(position: Int) { items.removeAt(position); notifyItemRemoved(position) }
        /**
         * The "state" payload routes each row through the three-argument bind and so through
         * paintState only.
         */
        fun refreshState() = notifyItemRangeChanged(0, items.size, "state")
    }
}
