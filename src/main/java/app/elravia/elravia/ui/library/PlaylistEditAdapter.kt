package app.elravia.elravia.ui.library

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.elravia.elravia.R
import app.elravia.elravia.data.Song
import app.elravia.elravia.databinding.ItemEditSongRowBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.artistLine

/**
 * Adapter for editing a list of songs. Normally each row shows a drag handle and a
 * remove button; while [selecting] is on, tapping a row toggles its id in [selected]
 * and a tick shows the state.
 *
 * Touching a row's drag handle calls [onStartDrag] with that row's ViewHolder.
 */
class PlaylistEditAdapter(
    val items: MutableList<Song>,
    private val selected: MutableSet<Long>,
    private val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
    private val onRemoved: (Song) -> Unit,
    private val onSelectionChanged: () -> Unit,
) : RecyclerView.Adapter<PlaylistEditAdapter.Holder>() {

    var selecting: Boolean = false
        set(value) {
            field = value
            // Every row's handle, remove button and tick depend on this flag, so all rows must
            // rebind.
            notifyDataSetChanged()
        }

    class Holder(val r: ItemEditSongRowBinding) : RecyclerView.ViewHolder(r.root)

    /** Moves the item at [from] to [to] and notifies the move. */
    fun move(from: Int, to: Int) {
        /**
         * removeAt runs before add, so to indexes the shortened list: moving 0 to 2 in [A,B,C]
         * gives [B,C,A].
         */
        items.add(to, items.removeAt(from))
        notifyItemMoved(from, to)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemEditSongRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val song = items[position]
        val r = holder.r
        r.title.setText(song.title)
        r.artist.setText(song.artistLine())
        ArtLoader.load(r.art, song, 96)

        r.handle.visibility = if (selecting) View.GONE else View.VISIBLE
        r.btnRemove.visibility = if (selecting) View.GONE else View.VISIBLE
        r.tick.visibility = if (selecting) View.VISIBLE else View.GONE
        r.tick.setImageResource(
            if (song.id in selected) R.drawable.bg_radio_on else R.drawable.bg_radio_off,
        )

        // Start dragging on touch (no long-press needed).
        r.handle.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) onStartDrag(holder)
            // Returning false leaves the touch unconsumed, so the handle's normal touch handling
            // still runs.
            false
        }
        r.btnRemove.setOnClickListener {
            // Read the position at click time, since moves and removals shift rows after binding;
            // NO_POSITION means no valid row.
            val p = holder.bindingAdapterPosition
            if (p == RecyclerView.NO_POSITION) return@setOnClickListener
            val gone = items.removeAt(p)
            notifyItemRemoved(p)
            // The callback gets the song after both the list and the adapter have dropped it.
            onRemoved(gone)
        }
        r.root.setOnClickListener {
            if (!selecting) return@setOnClickListener
            val p = holder.bindingAdapterPosition
            if (p == RecyclerView.NO_POSITION) return@setOnClickListener
            val id = items[p].id
            // remove returns false when the id was absent, so it is added instead, toggling
            // membership.
            if (!selected.remove(id)) selected.add(id)
            notifyItemChanged(p)
            onSelectionChanged()
        }
    }
}
