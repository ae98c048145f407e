/*
 * Runs a debounced library search: the song list is loaded and indexed on a single background
 * worker, each query is matched against that index on the same worker, and the song, album and
 * artist sections are painted on the main thread a batch of rows per frame. Typing posts a delayed
 * render, render sends the match to ioExecutor, and the worker posts the lists back to show, which
 * queues row builders that runRows drains through Choreographer. The queryVersion and indexVersion
 * counters tag each background task so a late result is dropped on arrival. The row lists let
 * paintPlaying restyle the playing track without re-inflating anything. onDestroyView unregisters
 * the listeners and bumps queryVersion before nulling the binding, so callbacks that arrive later
 * find no view and do nothing.
 */
package app.elravia.elravia.ui.search

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.databinding.FragmentSearchBinding
import app.elravia.elravia.databinding.ItemSearchAlbumBinding
import app.elravia.elravia.databinding.ItemSearchArtistBinding
import app.elravia.elravia.databinding.ItemSearchSectionBinding
import app.elravia.elravia.databinding.ItemSearchSongBinding
import app.elravia.elravia.ui.album.AlbumFragment
import app.elravia.elravia.ui.artist.ArtistFragment
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.Fonts
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.endEditing
import app.elravia.elravia.ui.common.listDuration
import app.elravia.elravia.ui.common.popStable
import app.elravia.elravia.ui.common.showMeta
import app.elravia.elravia.ui.common.songMetaLine
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.player.EqualizerSheet
import app.elravia.elravia.ui.player.NowPlayingActivity
import app.elravia.elravia.ui.player.SleepSheet
import app.elravia.elravia.ui.player.SongSheet
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Search screen: debounced on-device match across title / album / artist,
 * grouped as sections for songs, albums and artists.
 *
 * All filtering and indexing run OFF the main thread; the UI only paints
 * the capped result sets, a few rows per frame.
 */
class SearchFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; every posted or background callback
     * checks it before touching views.
     */
    private var _binding: FragmentSearchBinding? = null
    /**
     * Throws once the view is destroyed, which is why async code tests _binding instead of reading
     * b.
     */
    private val b get() = _binding!!

    private var songs: List<Song> = emptyList()
    /**
     * Starts empty, so a query typed before the library loads matches nothing and shows the
     * no-results state.
     */
    private var index = Index(emptyList(), emptyList(), emptyList())
    /**
     * Holds the untrimmed text last passed to render; setting it to null forces the next render to
     * run again even when the text is unchanged.
     */
    private var lastRendered: String? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * The debounce runnable still waiting to fire; it is removed before another is posted, so only
     * the latest keystroke renders.
     */
    private var pending: Runnable? = null
    // stale-result guards: a search task bound to an older query / a reindex
    // bound to an older song list finishes late → must never overwrite.
    private var queryVersion = 0
    /**
     * Incremented by each library change; only the reindex whose token still equals this value
     * installs its result.
     */
    private var indexVersion = 0

    // lean one-pass row paint: queue pending rows, bulk-add under 6ms/frame.
    private val rowTasks = ArrayDeque<() -> Unit>()
    /**
     * runRows posts this again while tasks remain, so queued rows drain across successive frames.
     */
    private val frameCallback = Choreographer.FrameCallback { runRows() }
    /**
     * Rows currently on screen, paired with their data so paintPlaying can restyle them; always
     * cleared together with the results container.
     */
    private val songRows = ArrayList<Pair<Song, ItemSearchSongBinding>>()
    private val albumRows = ArrayList<Pair<List<Song>, ItemSearchAlbumBinding>>()
    private val artistRows = ArrayList<Pair<List<Song>, ItemSearchArtistBinding>>()
    /**
     * Registered in onViewCreated and removed in onDestroyView; the binding check skips a repaint
     * that arrives after the view is gone.
     */
    private val playerListener: () -> Unit = { if (_binding != null) paintPlaying() }

    // Build the searchable indexes; called on the io thread.
    private fun buildIndex(list: List<Song>): Index = Index(
        list.map { s ->
            s to "${s.title}\u0001${s.artist}\u0001${s.album}".lowercase(Locale.ROOT)
        },
        list.groupBy { it.albumId }
            .map { (_, tracks) -> tracks.first().album.lowercase(Locale.ROOT) to tracks },
        list.groupBy { it.artist }
            .map { (artist, tracks) -> Triple(artist.lowercase(Locale.ROOT), artist, tracks) }
    )

    // library reindex landed (new/removed song): rebuild + re-run the live
    // query so results never show stale songs or a stale empty list.
    private val songsListener: (List<Song>) -> Unit = { list ->
        if (_binding != null) {
            // The token is taken before the background work starts, so any later library change
            // makes this result stale and it is discarded.
            val token = ++indexVersion
            // Shares the single worker with query matching, so indexing and matching never overlap
            // and run in submission order.
            ioExecutor.execute {
                val idx = buildIndex(list)
                main.post {
                    if (_binding != null && token == indexVersion) {
                        songs = list
                        index = idx
                        // Clearing lastRendered makes render rerun the unchanged input text
                        // against the new index.
                        lastRendered = null
                        render(b.input.text?.toString().orEmpty())
                    }
                }
            }
        }
    }

    /**
     * Every other member reaches the views through b, so the binding has to exist before
     * onViewCreated runs.
     */
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _binding = FragmentSearchBinding.inflate(i, c, false)
        return b.root
    }

    // Entrance animation: the search bar slides in, the back button settles,
    // and the results body fades in while rising.
    private fun playIntro() {
        // Control points (0.2, 0) and (0, 1) give a fast start that eases into place; the same
        // curve is used for all three views.
        val interp = PathInterpolator(0.2f, 0f, 0f, 1f)
        val ctx = requireContext()
        // Converts a dp count to pixels as a Float for the translation properties.
        val px = { n: Int -> dp(ctx, n).toFloat() }
        // Each view starts offset and transparent and animates to rest; start delays of 90, 120
        // and 160 ms make the bar, the back button and then the results arrive in sequence.
        b.searchBar.apply {
            translationX = px(64)
            alpha = 0f
            animate().translationX(0f).alpha(1f).setStartDelay(90)
                .setDuration(420).setInterpolator(interp).start()
        }
        b.btnBack.apply {
            translationX = -px(14)
            alpha = 0f
            animate().translationX(0f).alpha(1f).setStartDelay(120)
                .setDuration(360).setInterpolator(interp).start()
        }
        b.scroll.apply {
            translationY = px(18)
            alpha = 0f
            animate().translationY(0f).alpha(1f).setStartDelay(160)
                .setDuration(400).setInterpolator(interp).start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The idle state is shown first, which also keeps the results scroll hidden until a query
        // produces matches.
        showIdle()
        PlayerState.addListener(playerListener)
        // The intro plays only on a fresh creation; after a state restore the views appear in
        // place.
        if (savedInstanceState == null) playIntro()
        b.btnBack.setOnClickListener { hideKeyboard(); popStable(this) }
        // Bound to viewLifecycleOwner, so the back callback is removed together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { hideKeyboard(); popStable(this@SearchFragment) }
            })
        b.btnClear.setOnClickListener { b.input.setText("") }

        // bar is activated while the field has focus
        b.input.setOnFocusChangeListener { _, focus -> b.searchBar.isActivated = focus }
        // The focus listener fires only on changes, so the current focus is copied once here.
        b.searchBar.isActivated = b.input.hasFocus()

        b.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b2: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                b.btnClear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                // Cancelling happens before the same-query check: if "ab" is rendered and the user
                // types "abc" and then deletes back to "ab" within 140 ms, the pending "abc"
                // render is dropped and nothing reruns.
                pending?.let { main.removeCallbacks(it) }
                val q = s?.toString().orEmpty()
                if (q == lastRendered) return // same query → don't restart match
                val r = Runnable { if (_binding != null) render(q) }
                pending = r
                // Each keystroke restarts the 140 ms wait, so render runs only once typing pauses
                // for that long.
                main.postDelayed(r, 140) // debounce via handler
            }
        })
        b.input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) hideKeyboard()
            // Returns true only for the search action, consuming it; any other action falls
            // through to the default handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        b.input.requestFocus()
        // Posted so the keyboard request runs in a later message than requestFocus; the binding
        // check skips it if the view was destroyed in between.
        b.input.post {
            if (_binding == null) return@post
            (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(b.input, InputMethodManager.SHOW_IMPLICIT)
        }
        // load + index the library for matching — delayed past the IME show.
        val app = requireContext().applicationContext
        // The load starts 350 ms after view creation and uses the application context, so the
        // worker holds no reference to the fragment's context.
        main.postDelayed({
            if (_binding == null) return@postDelayed
            ioExecutor.execute {
                val list = SongRepository.load(app)
                val idx = buildIndex(list)
                main.post {
                    if (_binding != null) {
                        songs = list
                        index = idx
                        lastRendered = null // re-run the live query on loaded data
                        render(b.input.text?.toString().orEmpty())
                    }
                }
            }
        }, 350)
        // keep results live while typing as the library changes underneath
        SongRepository.addChangeListener(songsListener)
    }

    /**
     * Listeners are removed first so nothing repaints, the queryVersion bump makes any in-flight
     * search result miss its token, queued rows are dropped, and the binding is nulled last.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        SongRepository.removeChangeListener(songsListener)
        PlayerState.removeListener(playerListener)
        songRows.clear(); albumRows.clear(); artistRows.clear()
        pending?.let { main.removeCallbacks(it) }
        queryVersion++
        stopRows()
        _binding = null
    }

    /**
     * Does nothing once the view is destroyed, so late back presses or clicks don't touch the
     * binding.
     */
    private fun hideKeyboard() { if (_binding != null) endEditing(b.input, b.root) }

    private class Index(
        val songs: List<Pair<Song, String>>,        // song + lowercase haystack
        val albums: List<Pair<String, List<Song>>>, // lowercase album name + tracks
        val artists: List<Triple<String, String, List<Song>>> // lower, display, tracks
    )

    /**
     * Called before each new render and on teardown, so rows queued for a superseded result are
     * never added.
     */
    private fun stopRows() {
        rowTasks.clear()
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }

    private fun runRows() {
        if (_binding == null) return
        // 6_000_000 ns is a 6 ms budget per frame.
        val deadline = System.nanoTime() + 6_000_000
        // The subtraction form of the comparison stays correct if nanoTime wraps. The first check
        // is always about -6 ms, so at least one queued row is built each frame.
        while (rowTasks.isNotEmpty() && System.nanoTime() - deadline < 0) {
            rowTasks.poll()?.invoke()
        }
        // Runs after every batch so newly added rows pick up the playing highlight at once.
        paintPlaying()
        if (rowTasks.isNotEmpty()) Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun render(query: String) {
        // The check uses the untrimmed text, so "abc" and "abc " each render, although both are
        // matched as "abc".
        if (query == lastRendered) return
        lastRendered = query
        val q = query.trim()
        // a new query obsoletes any in-flight search + row painting — it must
        // not add rows into the list after we clear it for this one.
        val token = ++queryVersion
        stopRows()
        // A blank query such as "   " returns to the idle state without sending any work to the
        // worker.
        if (q.isEmpty()) {
            b.results.removeAllViews()
            songRows.clear(); albumRows.clear(); artistRows.clear()
            showIdle(); return
        }
        // match OFF the UI thread against the precomputed haystacks
        val idx = index
        // The index is captured on the main thread, so a reindex installed while the search runs
        // cannot change the lists the worker is filtering.
        ioExecutor.execute {
            // Lowercased with Locale.ROOT to match the haystacks, so "Ab" finds "ab".
            val low = q.lowercase(Locale.ROOT)
            // Songs match on any of title, artist or album, while albums and artists match only on
            // their own name, so one query can list the same track as a song and under its album.
            val matchedSongs = idx.songs.filter { (_, hay) -> hay.contains(low) }
                .map { it.first }
            val albums = idx.albums
                .filter { (name, _) -> name.contains(low) }.map { it.second }
            val artists = idx.artists
                .filter { (lower, _, _) -> lower.contains(low) }
                .map { Pair(it.second, it.third) }
            main.post {
                // A newer query has a higher queryVersion, so this older result is not shown.
                if (_binding != null && token == queryVersion) show(q, matchedSongs, albums, artists)
            }
        }
    }

    private fun show(
        q: String,
        matchedSongs: List<Song>,
        albums: List<List<Song>>,
        artists: List<Pair<String, List<Song>>>
    ) {
        val res = b.results
        res.removeAllViews()
        songRows.clear(); albumRows.clear(); artistRows.clear()
        if (matchedSongs.isEmpty() && albums.isEmpty() && artists.isEmpty()) {
            showNoResults(q); return
        }
        b.emptyState.visibility = View.GONE
        b.scroll.visibility = View.VISIBLE
        val ctx = requireContext()
        val inf = LayoutInflater.from(ctx)

        // The header shows the full match count while the rows are capped: with 80 matching songs
        // the header says 80 and 50 rows are painted.
        fun header(res_: Int, count: Int) {
            val sh = ItemSearchSectionBinding.inflate(inf, res, false)
            sh.label.text = getString(res_, count)
            res.addView(sh.root)
        }

        var pos = 0
        if (matchedSongs.isNotEmpty()) {
            header(R.string.section_songs, matchedSongs.size)
            // song rows are inserted right after their header, ahead of later sections
            pos = res.childCount
            for (s in matchedSongs.take(MAX_SONGS)) {
                rowTasks.add {
                    val r = ItemSearchSongBinding.inflate(inf, res, false)
                    r.title.text = s.title
                    r.artist.text = s.artist
                    r.duration.text = listDuration(s)
                    r.meta.showMeta(metaText(ctx, s))
                    ArtLoader.load(r.art, s, px = 128)
                    r.root.setOnClickListener { PlayerState.play(s) }
                    r.btnMore.setOnClickListener { showMenu(s) }
                    songRows.add(s to r)
                    res.addView(r.root, pos++)
                }
            }
        }

        if (albums.isNotEmpty()) {
            header(R.string.section_albums, albums.size)
            // albums are a single horizontal scroll row of cards, tracked in
            // albumRows so the playback highlight still reaches the album title.
            val albumStrip = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            val scroller = HorizontalScrollView(ctx).apply {
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(albumStrip)
            }
            res.addView(scroller)
            for (tracks in albums.take(MAX_ALBUMS)) {
                rowTasks.add {
                    // The first track supplies the card's album title, artist and artwork.
                    val first = tracks.first()
                    val c = ItemSearchAlbumBinding.inflate(inf, albumStrip, false)
                    c.title.useDot()
                    c.title.text = first.album.uppercase(Locale.ROOT)
                    c.artist.text = first.artist
                    ArtLoader.load(c.art, first, px = 256)
                    c.root.setOnClickListener { hideKeyboard(); AlbumFragment.open(parentFragmentManager, first) }
                    albumRows.add(tracks to c)
                    albumStrip.addView(c.root)
                }
            }
        }

        if (artists.isNotEmpty()) {
            header(R.string.section_artists, artists.size)
            // Artist rows sit inside one card-backed vertical container with 4 dp of padding at
            // the top and bottom.
            val group = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(0, dp(ctx, 4), 0, dp(ctx, 4))
            }
            res.addView(group)
            for ((name, tracks) in artists.take(MAX_ARTISTS)) {
                rowTasks.add {
                    val r = ItemSearchArtistBinding.inflate(inf, group, false)
                    r.name.text = name
                    // Albums are counted as distinct albumIds: five tracks with albumIds 1, 1, 2,
                    // 3, 3 give 3 albums and 5 tracks.
                    r.count.text = getString(
                        R.string.artist_counts,
                        tracks.map { it.albumId }.distinct().size, tracks.size)
                    ArtLoader.load(r.art, tracks.first(), px = 128)
                    r.root.setOnClickListener {
                        hideKeyboard(); ArtistFragment.open(parentFragmentManager, name)
                    }
                    artistRows.add(tracks to r)
                    group.addView(r.root)
                }
            }
        }
        // The first batch is built in the current frame, and runRows schedules the rest.
        runRows()
    }

    private fun metaText(ctx: android.content.Context, s: Song) = songMetaLine(ctx, s)

    // highlight the playing search song when the player changes — no relayout
    private fun paintPlaying() {
        val ctx = context ?: return
        // Falls back to -1L when no song is current; each row is compared against this id.
        val playingId = PlayerState.current?.id ?: -1L
        val playing = PlayerState.isPlaying
        val live = ContextCompat.getColor(ctx, R.color.accent)
        val still = ContextCompat.getColor(ctx, R.color.text_primary)
        for ((s, r) in songRows) {
            val on = s.id == playingId
            // Background resource 0 clears the highlight from rows that are no longer playing.
            r.root.setBackgroundResource(if (on) R.drawable.bg_lib_row_on else 0)
            r.title.setTextColor(if (on) live else still)
            // The playing row swaps its duration for the indicator, and setPlaying receives true
            // only for the current row while playback is running.
            r.duration.visibility = if (on) View.GONE else View.VISIBLE
            r.playing.visibility = if (on) View.VISIBLE else View.GONE
            r.playing.setPlaying(on && playing)
        }
        for ((tracks, r) in albumRows) {
            // An album card or artist row is highlighted when any of its tracks is the current
            // one.
            r.title.setTextColor(if (tracks.any { it.id == playingId }) live else still)
        }
        for ((tracks, r) in artistRows) {
            r.name.setTextColor(if (tracks.any { it.id == playingId }) live else still)
        }
    }

    // idle state before a query: icon, title and hint.
    private fun showIdle() {
        b.scroll.visibility = View.GONE
        b.emptyIcon.setImageResource(R.drawable.ic_search_note)
        val ctx = requireContext()
        b.emptyTitle.typeface = Fonts.dot(ctx)
        b.emptyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        b.emptyTitle.text = getString(R.string.search_empty_title)
        b.emptyDot.visibility = View.VISIBLE
        b.emptyHint.text = getString(R.string.search_empty_hint)
        b.emptyHint.visibility = View.VISIBLE
        b.emptyState.visibility = View.VISIBLE
    }

    // no results: icon, title and a hint that echoes the query.
    private fun showNoResults(query: String) {
        b.scroll.visibility = View.GONE
        b.emptyIcon.setImageResource(R.drawable.ic_search_none)
        val ctx = requireContext()
        b.emptyTitle.typeface = Fonts.dot(ctx)
        b.emptyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        b.emptyTitle.text = getString(R.string.search_no_results_title)
        b.emptyDot.visibility = View.VISIBLE
        // The hint echoes the trimmed query that render passed to show.
        b.emptyHint.text = getString(R.string.search_no_results_hint, query)
        b.emptyHint.visibility = View.VISIBLE
        b.emptyState.visibility = View.VISIBLE
    }

    private fun showMenu(s: Song) {
        hideKeyboard()
        // Assumes the host activity is an AppCompatActivity; any other host makes this cast throw.
        val host = requireActivity() as AppCompatActivity
        SongSheet(
            host,
            onEqualizer = { EqualizerSheet(host).show() },
            onSleepTimer = { SleepSheet(host).show() },
            onGoToLyrics = { NowPlayingActivity.openWithLyrics(host, s) },
            onGoToAlbum = { track -> AlbumFragment.open(parentFragmentManager, track) },
            onGoToArtist = { track -> ArtistFragment.open(parentFragmentManager, track.artist, track.isOnline) }
        ).show(s, false)
    }

    companion object {
        // caps on rows painted per section; Choreographer drains them a few rows/frame.
        private const val MAX_SONGS = 50
        private const val MAX_ALBUMS = 20
        private const val MAX_ARTISTS = 20

        // shared single worker for indexing and matching
        private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
