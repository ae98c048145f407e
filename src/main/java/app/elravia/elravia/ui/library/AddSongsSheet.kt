/*
 * Shows a bottom sheet for picking library songs to add to a playlist. Everything it needs lives
 * in local variables inside show(), shared by the adapter, filter() and the click listeners:
 * library holds the loaded songs, shown holds the rows that match the search, and picked holds the
 * selection. A background thread loads and sorts the songs, then posts them to the view so
 * filter() can fill the list. Confirming adds each picked song in turn, closes the dialog and
 * reports how many adds succeeded.
 */
package app.elravia.elravia.ui.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.R
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.databinding.ItemAddSongRowBinding
import app.elravia.elravia.databinding.SheetAddSongsBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.artistLine
import app.elravia.elravia.ui.player.Sheets
import java.util.concurrent.Executors

/**
 * Bottom-sheet to add many songs to a playlist at once. Multi-select list with
 * a live search over the library; picked songs are added with
 * PlaylistStore.add() on confirm. Songs already in the playlist are shown
 * greyed with a tag and can't be picked.
 *
 * Loads the library off the main thread.
 */
class AddSongsSheet(private val activity: AppCompatActivity) {

    /** @param onDone receives how many songs were actually added. */
    fun show(playlistName: String, onDone: (Int) -> Unit) {
        val app = activity.applicationContext
        // PlaylistStore is initialised before get() is called. The set of song ids already in the
        // playlist is taken once, when the sheet opens.
        PlaylistStore.init(app)
        val already = PlaylistStore.get(playlistName)?.songs?.map { it.id }?.toSet()
            ?: emptySet()

        val b = SheetAddSongsBinding.inflate(LayoutInflater.from(activity))
        val dialog = Sheets.create(activity)
        b.header.text = activity.getString(R.string.add_songs_title)

        // These locals are captured by the closures below. They are only changed inside listeners
        // or inside the posted callback, so only on the UI thread.
        var library: List<Song> = emptyList()
        var shown: List<Song> = emptyList()
        // Keying by song id means one song can never be picked twice.
        val picked = LinkedHashMap<Long, Song>()   // insertion-ordered selection

        fun updateButton() {
            b.btnAdd.text = activity.getString(R.string.add_songs_btn, picked.size)
            b.btnAdd.isEnabled = picked.isNotEmpty()
            b.btnAdd.alpha = if (picked.isNotEmpty()) 1f else 0.4f
        }

        val adapter = object : RecyclerView.Adapter<Holder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Holder(ItemAddSongRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

            override fun getItemCount() = shown.size

            override fun onBindViewHolder(holder: Holder, position: Int) {
                val s = shown[position]
                val r = holder.r
                // A song already in the playlist hides its tick and ignores taps.
                val added = already.contains(s.id)
                r.title.text = s.title
                r.artist.text = s.artistLine()
                ArtLoader.load(r.art, s, 96)
                r.root.alpha = if (added) 0.45f else 1f
                r.addedTag.visibility = if (added) View.VISIBLE else View.GONE
                r.tick.visibility = if (added) View.GONE else View.VISIBLE
                r.tick.setImageResource(
                    if (picked.containsKey(s.id)) R.drawable.bg_radio_on else R.drawable.bg_radio_off
                )
                r.root.setOnClickListener {
                    if (added) return@setOnClickListener
                    // The position is read when the tap happens, not taken from the bind call,
                    // because rows may have moved since they were bound. NO_POSITION means the row
                    // has no current position, so the tap is ignored.
                    val pos = holder.bindingAdapterPosition
                    if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                    // Tapping toggles the pick. remove() returns null only when the id was absent,
                    // so the song is inserted instead; a second tap on id 7 removes it again.
                    if (picked.remove(s.id) == null) picked[s.id] = s
                    notifyItemChanged(pos)
                    updateButton()
                }
            }
        }

        b.list.layoutManager = LinearLayoutManager(activity)
        b.list.adapter = adapter

        fun filter() {
            // A blank or whitespace-only query shows the whole library. "  abba " matches any
            // title or artist containing "abba", ignoring case.
            val q = b.input.text?.toString().orEmpty().trim()
            shown = if (q.isEmpty()) library else library.filter {
                it.title.contains(q, ignoreCase = true) || it.artist.contains(q, ignoreCase = true)
            }
            adapter.notifyDataSetChanged()
            b.empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        }

        b.input.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) = filter()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        updateButton()
        // The empty-state view stays hidden until the first filter() runs after loading, because
        // shown starts out empty.
        b.empty.visibility = View.GONE

        b.btnAdd.setOnClickListener {
            var added = 0
            // Only adds where PlaylistStore.add returns true are counted. Songs are added in the
            // order they were tapped.
            for (s in picked.values) if (PlaylistStore.add(playlistName, s)) added++
            dialog.dismiss()
            onDone(added)
        }

        io.execute {
            // Sorting uses the lowercased title, so the order ignores case.
            val all = SongRepository.load(app).sortedBy { it.title.lowercase() }
            // Both the library and the adapter are touched only on the view's thread. filter()
            // applies any query typed while the load was running.
            b.root.post { library = all; filter() }
        }

        Sheets.present(dialog, b.root, 0.88f)
    }

    private class Holder(val r: ItemAddSongRowBinding) : RecyclerView.ViewHolder(r.root)

    companion object {
        /**
         * This single background thread is shared by every sheet, so library loads run one after
         * another.
         */
        private val io = Executors.newSingleThreadExecutor()
    }
}
