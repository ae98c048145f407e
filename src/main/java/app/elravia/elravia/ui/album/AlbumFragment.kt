/*
 * Shows one album's songs as a page of rows. The songs are taken from the shared library by album
 * id when it is positive, or else by album name, then sorted and filtered by the search text on
 * every render. Songs come either at once from SongRepository.cached or from a background load
 * posted back to the main thread. Library and player listeners are registered in onStart and
 * removed in onStop, and each one triggers a re-render. Typing in search is debounced by 150 ms,
 * and every deferred callback checks _binding because the view may already be gone.
 */
package app.elravia.elravia.ui.album

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.databinding.FragmentAlbumBinding
import app.elravia.elravia.databinding.ItemOfflineSongBinding
import app.elravia.elravia.ui.artist.ArtistFragment
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.DiscSpinner
import app.elravia.elravia.ui.common.OfflineRow
import app.elravia.elravia.ui.common.SongFilterSheet
import app.elravia.elravia.ui.common.SongSort
import app.elravia.elravia.ui.common.endEditing
import app.elravia.elravia.ui.common.guardSearch
import app.elravia.elravia.ui.common.listDuration
import app.elravia.elravia.ui.common.popStable
import app.elravia.elravia.ui.common.pushPage
import app.elravia.elravia.ui.common.showPlayState
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.common.useDotTitle
import app.elravia.elravia.ui.player.EqualizerSheet
import app.elravia.elravia.ui.player.NowPlayingActivity
import app.elravia.elravia.ui.player.Sheets
import app.elravia.elravia.ui.player.SleepSheet
import app.elravia.elravia.ui.player.SongSheet
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Single-album screen — all songs under one album, in its own page.
 *
 * Search / filter-sort / play-all / shuffle run over the album's songs;
 * the background disc spins only while THIS album plays.
 */
class AlbumFragment : Fragment() {

    private var _binding: FragmentAlbumBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, which is why every posted or
     * listener callback checks _binding first.
     */
    private val b get() = _binding!!

    /**
     * The album's songs in library order, unsorted; sorting is applied only at render time through
     * ordered().
     */
    private var all: List<Song> = emptyList()
    private var query = ""
    private var sort = DEFAULT_SORT
    private var ascending = true
    private var disc: DiscSpinner? = null
    /**
     * Set when onViewCreated already rendered from the cache. The first onStart then skips a
     * second full render and only sets the disc spin, because disc was still null during that
     * earlier render.
     */
    private var primed = false
    /**
     * The most recently scheduled debounced render, kept so the next keystroke or onDestroyView
     * can cancel it.
     */
    private var renderPending: Runnable? = null
    private var searchBack: OnBackPressedCallback? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Read from the arguments on each access; requireArguments throws unless the fragment was
     * built through newInstance.
     */
    private val albumId: Long get() = requireArguments().getLong(ARG_ID)
    private val albumName: String get() = requireArguments().getString(ARG_NAME).orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAlbumBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.screenTitle.useDot()
        b.screenTitle.text = Sheets.dotted(requireContext(), getString(R.string.album_caps))
        b.albumName.useDot()
        b.albumName.text = albumName.uppercase(Locale.getDefault())
        b.emptyTitle.useDotTitle()
        b.emptyTitle.text = Sheets.dotted(requireContext(), getString(R.string.album_no_results))

        b.btnBack.setOnClickListener { hideKeyboard(); popStable(this) }
        b.btnSearch.setOnClickListener { toggleSearch() }
        searchBack = guardSearch(b.searchBar, b.input, b.root, listOf(b.scroll, b.root)) { toggleSearch() }
        b.input.setOnFocusChangeListener { _, focused -> b.searchBar.isActivated = focused }
        b.btnClear.setOnClickListener { b.input.setText("") }
        b.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString().orEmpty()
                b.btnClear.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                // Each keystroke cancels the previous pending render and posts a new one. Typing
                // four letters within 150 ms of each other therefore renders once, 150 ms after
                // the last letter.
                renderPending?.let { main.removeCallbacks(it) }
                val run = Runnable { if (_binding != null) renderList() }
                renderPending = run
                main.postDelayed(run, 150)
            }
        })
        // Returns true, which consumes the event, only for the search action; other actions keep
        // their default handling.
        b.input.setOnEditorActionListener { _, a, _ -> if (a == EditorInfo.IME_ACTION_SEARCH) hideKeyboard(); a == EditorInfo.IME_ACTION_SEARCH }

        // Play-all follows the current sort order, while shuffle takes the unsorted list.
        b.btnPlayAll.setOnClickListener { PlayerState.playOrToggle(ordered()) }
        b.btnShuffleAll.setOnClickListener { PlayerState.shuffleAll(all) }
        b.btnFilter.setOnClickListener {
            hideKeyboard()
            val act = requireActivity() as AppCompatActivity
            SongFilterSheet(act).show(SongSort.FOR_ALBUM, sort, ascending) { s, a ->
                sort = s; ascending = a
                if (_binding != null) {
                    renderList()
                    // Posted so the jump to the top runs after the rebuilt rows have been laid
                    // out.
                    b.scroll.post { if (_binding != null) b.scroll.scrollTo(0, 0) }
                }
            }
        }

        // Use the cached library when available; otherwise load it in the background.
        val appCtx = requireContext().applicationContext
        // A non-empty cache renders synchronously; an empty cache falls through to a load on the
        // io thread.
        val ready = SongRepository.cached
        if (ready.isNotEmpty()) {
            all = albumSongs(ready); renderHero(); renderList(); primed = true
        } else io.execute {
            // The album filter runs on the io thread, so the main thread only assigns the result
            // and renders.
            val s = albumSongs(SongRepository.load(appCtx))
            main.post { if (_binding != null) { all = s; renderHero(); renderList() } }
        }
    }

    /**
     * An id of 0 or below falls back to an exact, case-sensitive match on the album name; for
     * example id 0 with name "Live" keeps only songs whose album is exactly "Live".
     */
    private fun albumSongs(songs: List<Song>): List<Song> =
        if (albumId > 0) songs.filter { it.albumId == albumId } else songs.filter { it.album == albumName }

    override fun onStart() {
        super.onStart()
        SongRepository.addChangeListener(songsListener)
        PlayerState.addListener(stateListener)
        // A new spinner is created on each start and released in onStop, so disc is null while the
        // fragment is stopped.
        disc = DiscSpinner(b.discArt)
        if (_binding != null) {
            // primed is consumed once, so later starts, such as returning from another page, do a
            // full render to pick up changes made meanwhile.
            if (primed) { primed = false; disc?.setSpinning(PlayerState.isListPlaying(all)) }
            else renderList()
        }
    }

    override fun onStop() {
        super.onStop()
        SongRepository.removeChangeListener(songsListener)
        PlayerState.removeListener(stateListener)
        disc?.release(); disc = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        renderPending?.let { main.removeCallbacks(it) }
        _binding = null
    }

    private val stateListener: () -> Unit = { if (_binding != null) renderList() }
    /**
     * Repeats the albumSongs filter on the fresh library, then refreshes both the hero and the
     * list.
     */
    private val songsListener: (List<Song>) -> Unit = { s ->
        if (_binding != null) { all = if (albumId > 0) s.filter { it.albumId == albumId } else s.filter { it.album == albumName }; renderHero(); renderList() }
    }

    private fun toggleSearch() {
        // Toggles based on the search bar's current visibility rather than on a stored flag.
        val open = b.searchBar.visibility != View.VISIBLE
        b.searchBar.visibility = if (open) View.VISIBLE else View.GONE
        // The back callback is enabled only while search is open, so Back closes search before it
        // leaves the page.
        searchBack?.isEnabled = open
        // The keyboard request is posted so it runs after the focus change has been applied.
        if (open) { b.input.requestFocus(); b.input.post {
            if (_binding != null) (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(b.input, InputMethodManager.SHOW_IMPLICIT)
        } } else { b.input.setText(""); hideKeyboard() }
        // Re-rendering restores the hero block and the song count once search closes and the query
        // is cleared.
        renderList()
    }

    private fun hideKeyboard() { if (_binding != null) endEditing(b.input, b.root) }

    private fun ordered(): List<Song> = sort.apply(all, ascending)

    private fun renderHero() {
        val data = all
        // With no songs the hero is left unchanged, so the cover, artist and meta keep whatever
        // they showed before.
        val first = data.firstOrNull() ?: return
        ArtLoader.load(b.cover, first, 512)
        ArtLoader.load(b.discArt, first, 128)
        b.albumArtist.text = first.artist
        b.albumArtist.setOnClickListener { ArtistFragment.open(parentFragmentManager, first.artist) }   // single-artist page
        // Whole minutes rounded down, but never below 1. For example, 150000 ms in total gives 2,
        // and a single 40-second track gives 0, which becomes 1.
        val mins = (data.sumOf { it.durationMs } / 60000L).toInt().coerceAtLeast(1)
        // Uses the singular string for one song; otherwise the count and the minutes fill the
        // plural template.
        b.albumMeta.text = if (data.size == 1) getString(R.string.album_meta_one, mins) else getString(R.string.album_meta, data.size, mins)
    }

    private fun renderList() {
        val data = all
        disc?.setSpinning(PlayerState.isListPlaying(data))
        // The button shows the playing state only when playback is active and the current list is
        // this album.
        b.btnPlayAll.showPlayState(PlayerState.isPlaying() && PlayerState.isListPlaying(data))

        val q = query.trim()
        val ordered = ordered()
        // Matches title or artist case-insensitively against the trimmed query.
        val shown = if (q.isEmpty()) ordered else ordered.filter { it.title.contains(q, true) || it.artist.contains(q, true) }
        // The hero hides only while the search bar is open with a non-empty query.
        b.heroBlock.visibility = if (b.searchBar.visibility == View.VISIBLE && q.isNotEmpty()) View.GONE else View.VISIBLE
        b.songsLabel.text = getString(if (q.isEmpty()) R.string.section_songs else R.string.section_results, shown.size)

        val card = b.songsCard
        // Rows are rebuilt from scratch on every render, including each player state change.
        card.removeAllViews()
        card.visibility = if (shown.isNotEmpty()) View.VISIBLE else View.GONE
        // The empty state shows only when a non-empty album has no match for the query; an empty
        // album shows neither the card nor the empty state.
        b.emptyState.visibility = if (shown.isEmpty() && data.isNotEmpty() && q.isNotEmpty()) View.VISIBLE else View.GONE
        if (b.emptyState.visibility == View.VISIBLE) b.emptyHint.text = getString(R.string.album_no_match, q)

        // A small dot badge appears on the filter button whenever the sort differs from ascending
        // track order.
        val nonDefault = !(sort == DEFAULT_SORT && ascending)
        b.btnFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_filter_s, 0, if (nonDefault) R.drawable.bg_dot_small else 0, 0)

        val inflater = LayoutInflater.from(requireContext())
        val curId = PlayerState.current?.id
        for (s in shown) {
            val row = ItemOfflineSongBinding.inflate(inflater, card, false)
            val isCurrent = curId != null && s.id == curId
            row.title.text = s.title
            row.title.setTypeface(null, if (isCurrent) Typeface.BOLD else Typeface.NORMAL)
            row.title.setTextColor(ContextCompat.getColor(requireContext(), if (isCurrent) R.color.accent else R.color.text_primary))
            row.artDim.visibility = if (isCurrent) View.VISIBLE else View.GONE
            row.playing.visibility = if (isCurrent) View.VISIBLE else View.GONE
            row.playing.setPlaying(isCurrent && PlayerState.isPlaying())
            row.artist.text = s.artist
            row.duration.text = s.listDuration()
            ArtLoader.load(row.art, s, 128)
            // Nested inset for the track list rows.
            row.root.setPadding(row.root.paddingLeft + dp(14), 0, dp(6), 0)
            // The tap passes the whole sorted album rather than the filtered rows, so the queue is
            // not narrowed by the search.
            row.root.setOnClickListener { PlayerState.tap(s, ordered) }
            // ⋮ → the song's action sheet.
            row.btnMore.setOnClickListener { openSongSheet(s) }
            OfflineRow.bindExtras(row, s)
            card.addView(row.root)
        }
    }

    /**
     * Converts dp to pixels, truncating; for example 14 at density 2.0 gives 28 px, and at density
     * 1.5 gives 21 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun openSongSheet(song: Song) {
        val act = requireActivity() as AppCompatActivity
        SongSheet(act, { EqualizerSheet(act).show() }, { SleepSheet(act).show() }, {
            NowPlayingActivity.openWithLyrics(act, song)
        }, { }, { ArtistFragment.open(parentFragmentManager, it.artist, it.isOnline) }, deletable = true).show(song, false)
    }

    companion object {
        private const val ARG_ID = "album_id"
        private const val ARG_NAME = "album_name"
        private val DEFAULT_SORT = SongSort.TRACK
        /**
         * A single background thread shared by every instance and never shut down, so library
         * loads from different album pages run one at a time.
         */
        private val io = Executors.newSingleThreadExecutor()

        fun newInstance(albumId: Long, albumName: String) = AlbumFragment().apply {
            arguments = Bundle().apply { putLong(ARG_ID, albumId); putString(ARG_NAME, albumName) }
        }

        /** Push the per-album page. */
        fun open(fm: FragmentManager, song: Song) {
            // The page is keyed by the song's album id and album name, which later choose between
            // the id match and the name match.
            pushPage(fm, newInstance(song.albumId, song.album))
        }
    }
}
