/*
 * Shows one artist's page: a hero with a spinning dotted ring, an avatar and a summary line, a
 * strip of album cards, and a song list that can be searched, sorted and played. Songs come from
 * SongRepository's cache or from a background load, kept only where the artist equals the argument
 * name. When none are found, or when the online argument is set, loadOnline fetches songs from
 * OnlineRepository and puts the page in online mode, which nothing turns off again. Repository
 * updates, player changes, debounced keystrokes and sort choices all lead to renderHero and
 * renderList, which rebuild the views from all, query, sort and ascending. Listeners and the ring
 * animation live only between onStart and onStop, and deferred callbacks check binding first
 * because the view may already be gone.
 */
package app.elravia.elravia.ui.artist

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.databinding.FragmentArtistBinding
import app.elravia.elravia.databinding.ItemArtistAlbumBinding
import app.elravia.elravia.databinding.ItemOfflineSongBinding
import app.elravia.elravia.databinding.ItemPickRowBinding
import app.elravia.elravia.ui.album.AlbumFragment
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.DottedRingDrawable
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
import app.elravia.elravia.ui.player.Sheets

import java.util.Locale
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ARTIST page:
 * a hero (rotating dotted ring + the artist's word-mark + summary line),
 * an ALBUMS section (horizontal cards derived from the offline list), and
 * the artist's SONGS with search / sort / filter actions. An artist with
 * no offline songs falls back to ONLINE mode.
 *
 * Offline source is the [SongRepository] cache.
 * Argument: `artist_name`, plus optional `artist_online` to render online.
 */
class ArtistFragment : Fragment() {

    companion object {
        private const val ARG_NAME = "artist_name"
        private const val ARG_ONLINE = "artist_online"
        /**
         * The default sort and direction mark a list as uncustomized; renderList shows the filter
         * icon's dot whenever sort or ascending differs from these.
         */
        private val DEFAULT_SORT: SongSort = app.elravia.elravia.ui.common.SongSort.TITLE
        private const val DEFAULT_ASC = true

        // Loads the offline song list off the main thread.
        private val io = Executors.newSingleThreadExecutor()

        /**
         * Both arguments always go into the bundle, so a missing online flag reads as false.
         */
        fun newInstance(artist: String, online: Boolean = false): ArtistFragment {
            return ArtistFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_NAME, artist)
                    putBoolean(ARG_ONLINE, online)
                }
            }
        }

        fun open(fm: FragmentManager, artist: String, online: Boolean = false) {
            fm.pushPage(newInstance(artist, online))
        }
    }

    private var searchBack: OnBackPressedCallback? = null
    private var binding: FragmentArtistBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView. Any callback that can run later checks
     * binding for null before it touches b.
     */
    private val b get() = binding!!
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the pending debounced render so the next keystroke or onDestroyView can cancel it.
     */
    private var renderPending: Runnable? = null

    /**
     * A missing argument becomes an empty name, which then matches only songs whose artist is
     * empty.
     */
    private val artistName: String
        get() = requireArguments().getString(ARG_NAME).orEmpty()

    private var all: List<Song> = emptyList()
    /**
     * Set when onViewCreated already rendered from the cache, so the following onStart skips one
     * duplicate renderList and then clears the flag.
     */
    private var primed = false
    /**
     * Once true, repository updates are ignored, albums are hidden and rows use the online layout.
     */
    private var onlineArtist = false
    private var avatarUrl: String? = null

    private var query: String = ""
    private var sort: SongSort = DEFAULT_SORT
    private var ascending: Boolean = DEFAULT_ASC

    private var spin: ObjectAnimator? = null

    /**
     * Player changes such as a new current song, play or pause re-render the rows so the bold
     * title, accent colour and equalizer follow playback.
     */
    private val stateListener: () -> Unit = {
        if (binding != null) renderList()  // play indicator + tinted art
    }

    /**
     * Offline pages follow the repository live: each change re-filters by exact artist name and
     * redraws. Online pages drop these updates so repository changes never replace the online
     * list.
     */
    private val songsListener: (List<Song>) -> Unit = { songs ->
        if (binding != null && !requireArguments().getBoolean(ARG_ONLINE) && !onlineArtist) {
            all = songs.filter { it.artist == artistName }
            renderHero()
            renderList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentArtistBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hero word-marks — the name stays as typed, rendered uppercase.
        b.screenTitle.useDot()
        // Sheets.dotted builds the word-mark text for the page title.
        b.screenTitle.text = Sheets.dotted(requireContext(), getString(R.string.artist_caps))
        b.artistName.useDot()
        b.artistName.text = artistName.uppercase(Locale.getDefault())
        b.emptyTitle.useDotTitle()
        b.emptyTitle.text = Sheets.dotted(requireContext(), getString(R.string.album_no_results))
        // The ring's stroke is 1.5dp converted to pixels with the screen density. The 48 is passed
        // through to DottedRingDrawable as given.
        b.ring.background = DottedRingDrawable(
            ContextCompat.getColor(requireContext(), R.color.text_primary),
            1.5f * resources.displayMetrics.density, 48,
        )

        b.btnBack.setOnClickListener { hideKeyboard(); popStable() }

        // Search chrome (a view swap, never an activity).
        b.btnSearch.setOnClickListener { toggleSearch() }
        // The returned back callback starts out unused. toggleSearch enables it only while the
        // search bar is open, so Back closes search before it leaves the page.
        searchBack = guardSearch(b.searchBar, b.input, b.root,
            listOf(b.scroll, b.root)) { toggleSearch() }
        b.input.setOnFocusChangeListener { _, focused -> b.searchBar.isActivated = focused }
        b.btnClear.setOnClickListener { b.input.setText("") }

        b.input.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, bfr: Int, c: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Filter on each change, debounced so typing never waits
                // on a full re-bind of the section cards.
                query = s?.toString().orEmpty()
                b.btnClear.visibility =
                    if (query.isEmpty()) View.GONE else View.VISIBLE
                // Each keystroke cancels the render still waiting and schedules a new one 150 ms
                // later. Typing "abc" quickly leads to one renderList, 150 ms after the "c".
                renderPending?.let { main.removeCallbacks(it) }
                val r = Runnable { if (binding != null) renderList() }
                renderPending = r
                main.postDelayed(r, 150)
            }
        })
        b.input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) hideKeyboard(); actionId == EditorInfo.IME_ACTION_SEARCH
        }

        // ▶ plays the sorted list; ⇄ shuffles the whole artist; FILTER sheet.
        b.btnPlayAll.setOnClickListener { PlayerState.playOrToggle(ordered()) }
        // Shuffle uses the whole unsorted artist list, while play-all uses the sorted order from
        // ordered().
        b.btnShuffleAll.setOnClickListener { PlayerState.shuffleAll(all) }
        b.btnFilter.setOnClickListener {
            hideKeyboard()
            SongFilterSheet(requireActivity() as AppCompatActivity)
                .show(SongSort.FOR_ARTIST, sort, ascending) { s, asc ->
                    sort = s
                    ascending = asc
                    // The scroll reset is posted so it runs after the re-render, and it checks
                    // binding again because the view may be destroyed by then.
                    if (binding != null) { renderList(); b.scroll.post { if (binding != null) b.scroll.scrollTo(0, 0) } }
                }
        }

        if (requireArguments().getBoolean(ARG_ONLINE)) {
            loadOnline()
        } else {
            // Prime synchronously from the shared cache when present (rows
            // and sort apply in ONE frame — search stays usable); only on
            // first load go async.
            val appCtx = requireContext().applicationContext
            // A non-empty cache gives rows in the same frame as the view, and primed stops onStart
            // from rendering the list a second time.
            val cached = SongRepository.cached?.filter { it.artist == artistName }
            if (!cached.isNullOrEmpty()) {
                all = cached
                renderHero()
                renderList()
                primed = true
            } else {
                // The load runs on the shared single-thread executor, so pages opened together
                // load one after another. It uses the application context captured above.
                io.execute {
                    val songs = SongRepository.load(appCtx).filter { it.artist == artistName }
                    main.post {
                        if (binding == null) return@post
                        // No offline songs for this name means the page falls back to online mode
                        // instead of showing an empty list.
                        if (songs.isEmpty()) loadOnline() else {
                            all = songs
                            renderHero()
                            renderList()
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        SongRepository.addChangeListener(songsListener)
        PlayerState.addListener(stateListener)
        // One full turn every 30 seconds, repeated until onStop cancels it. A new animator is
        // built on every start.
        spin = ObjectAnimator.ofFloat(b.ring, View.ROTATION, 0f, 360f).apply {
            duration = 30_000L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        // Skips exactly one render after a cached prime. Every later start re-renders, which picks
        // up player changes made while the page was stopped.
        if (primed) primed = false else renderList()
    }

    override fun onStop() {
        super.onStop()
        SongRepository.removeChangeListener(songsListener)
        PlayerState.removeListener(stateListener)
        spin?.cancel()
        spin = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a debounced render that is still waiting, before the binding is dropped.
        renderPending?.let { main.removeCallbacks(it) }
        binding = null
    }

    private fun toggleSearch() {
        // The bar's current visibility decides the direction: a hidden bar opens and a visible one
        // closes.
        val open = b.searchBar.visibility != View.VISIBLE
        b.searchBar.visibility = if (open) View.VISIBLE else View.GONE
        searchBack?.isEnabled = open
        if (open) {
            b.input.requestFocus()
            // The keyboard request is posted so it runs after focus has been applied to the input.
            b.input.post {
                if (binding != null) {
                    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(b.input, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        } else {
            // The text watcher still schedules its own debounced render, but renderList below runs
            // at once so the hero and rows come back right away.
            b.input.setText("") // afterTextChanged resets query + clear button
            hideKeyboard()
        }
        renderList()
    }

    private fun loadOnline() {
        // Set before the fetch starts so repository updates arriving during the request cannot
        // replace the list.
        onlineArtist = true
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Any exception from the lookup or the search turns the whole result into null,
                // which leads to the toast below.
                runCatching {
                    // The artist's channel feed first, keeping only songs and videos.
                    val hit = OnlineRepository.artistHit(artistName)
                    val fromFeed = hit?.let { h ->
                        runCatching {
                            // A failing channel fetch gives an empty list here rather than failing
                            // the whole load, so the name search still runs.
                            OnlineRepository.channelHits(h.url).hits
                                .filter { it.kind == OnlineRepository.HitKind.SONG || it.kind == OnlineRepository.HitKind.VIDEO }
                                .map { OnlineRepository.songOf(it) }
                        }.getOrNull()
                    }.orEmpty()
                    val songs = fromFeed.ifEmpty {
                        // Last resort: a name search, narrowed to matching
                        // artists when any match.
                        val r = OnlineRepository.search(artistName)
                        // For "Ana", results whose artist contains "ana" in any case are kept. If
                        // none match, all results are kept rather than none.
                        r.filter { it.artist.contains(artistName, ignoreCase = true) }.ifEmpty { r }
                    }
                    // The pair carries the songs and the channel thumbnail, which is null when no
                    // artist hit was found.
                    songs to hit?.thumb
                }.getOrNull()
            }
            if (binding == null) return@launch
            // An empty online result is treated like a failure: the toast shows and the page keeps
            // whatever it had.
            if (result != null && result.first.isNotEmpty()) {
                avatarUrl = result.second
                all = result.first
                renderHero()
                renderList()
            } else {
                Toast.makeText(requireContext(), R.string.artist_online_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun hideKeyboard() {
        if (binding != null) b.input.endEditing(b.root)
    }

    /**
     * SongSort.apply orders the full list. Search filtering happens later, in renderList.
     */
    private fun ordered(): List<Song> = sort.apply(all, ascending)

    private fun albumsOf(songs: List<Song>): List<List<Song>> =
        songs.groupBy { it.albumId to it.album }.values.toList()

    private fun renderHero() {
        // With no songs the hero keeps its previous avatar and summary text.
        val first = all.firstOrNull() ?: return
        // Online artists show their thumbnail when there is one;
        // otherwise the first song's art.
        val avatar = avatarUrl
        if (onlineArtist && avatar != null) {
            ArtLoader.loadUrl(b.avatar, avatar, 512)
        } else {
            ArtLoader.load(b.avatar, first, 512)
        }
        val totalMs = all.sumOf { it.durationMs }
        // Whole minutes rounded down, with at least 1: 30_000 ms shows 1, 185_000 ms shows 3.
        val mins = (totalMs / 60_000).toInt().coerceAtLeast(1)
        val albums = albumsOf(all).size
        // Online pages always use the online string. Otherwise the singular and plural forms are
        // chosen from the album and song counts, for example 1 album and 4 songs uses
        // artist_meta_a1.
        b.artistMeta.text = when {
            onlineArtist -> getString(R.string.artist_meta_online, all.size, mins)
            albums == 1 && all.size == 1 ->
                getString(R.string.artist_meta_a1s1, mins)
            albums == 1 ->
                getString(R.string.artist_meta_a1, all.size, mins)
            all.size == 1 ->
                getString(R.string.artist_meta_s1, albums, mins)
            else -> getString(R.string.artist_meta, albums, all.size, mins)
        }
    }

    /** Re-bind the album strip + song rows from the current filter. */
    private fun renderList() {
        // ▶ flips to PAUSE while an artist song is the active session.
        b.btnPlayAll.showPlayState(PlayerState.isPlaying && PlayerState.isListPlaying(all))
        val q = query.trim()
        val queue = ordered()
        // The search matches a song's title or album, ignoring case. Albums match on the album
        // name only, and they come from the unsorted list.
        val songs = if (q.isEmpty()) queue
        else queue.filter { it.title.contains(q, true) || it.album.contains(q, true) }
        val albums = if (onlineArtist) emptyList()
        else albumsOf(if (q.isEmpty()) all else all.filter { it.album.contains(q, true) })

        // The hero block collapses under an active search.
        b.heroBlock.visibility = if (b.searchBar.visibility == View.VISIBLE && q.isNotEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        val inflater = LayoutInflater.from(requireContext())

        // ALBUMS strip.
        b.albumsHeader.visibility = if (albums.isNotEmpty()) View.VISIBLE else View.GONE
        b.albumsScroll.visibility = if (albums.isNotEmpty()) View.VISIBLE else View.GONE
        b.albumsLabel.text = getString(R.string.section_albums, albums.size)
        // The strip is emptied and rebuilt on every render, so cards never pile up across renders.
        b.albumsStrip.removeAllViews()
        albums.forEach { tracks ->
            val head = tracks.first()
            val card = ItemArtistAlbumBinding.inflate(inflater, b.albumsStrip, false)
            card.name.useDot()
            card.name.text = head.album.uppercase(Locale.getDefault())
            card.count.text = if (tracks.size == 1) getString(R.string.album_songs_one)
            else getString(R.string.album_songs, tracks.size)
            ArtLoader.load(card.art, head, 512)
            // The card opens AlbumFragment with the group's first track.
            card.root.setOnClickListener { hideKeyboard(); AlbumFragment.open(parentFragmentManager, head) }
            b.albumsStrip.addView(card.root)
        }

        // SONGS card.
        b.songsLabel.text = getString(R.string.section_songs, songs.size)
        // The label's parent row hides along with the card.
        b.songsCard.removeAllViews()
        b.songsCard.visibility = if (songs.isNotEmpty()) View.VISIBLE else View.GONE
        b.songsLabel.visibility = if (songs.isNotEmpty()) View.VISIBLE else View.GONE
        (b.songsLabel.parent as View).visibility = if (songs.isNotEmpty()) View.VISIBLE else View.GONE

        // The no-match message needs a non-empty query, a non-empty artist list and no matching
        // songs or albums. An artist with no songs at all shows nothing here.
        b.emptyState.visibility = if (songs.isEmpty() && albums.isEmpty() && all.isNotEmpty() && q.isNotEmpty()) View.VISIBLE else View.GONE
        if (b.emptyState.isVisible) b.emptyHint.text = getString(R.string.artist_no_match, q)

        // Filter icon carries the quiet "custom sort" dot.
        val custom = sort != DEFAULT_SORT || ascending != DEFAULT_ASC
        b.btnFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_filter_s, 0, if (custom) R.drawable.bg_dot_small else 0, 0,
        )

        // The current song is read once, so every row in this pass compares against the same id.
        val current = PlayerState.current
        songs.forEach { song ->
            if (onlineArtist) {
                // Online rows carry heart + download + ⋮ controls.
                addOnlineRow(inflater, song, queue, current?.id)
                return@forEach
            }
            val row = ItemOfflineSongBinding.inflate(inflater, b.songsCard, false)
            // A row counts as current when its id matches, even while paused. Playing only starts
            // the equalizer animation.
            val isCurrent = current != null && song.id == current.id
            row.title.text = song.title
            row.title.setTypeface(null, if (isCurrent) Typeface.BOLD else Typeface.NORMAL)
            // With a playing song the artwork belongs to the equalizer bars.
            row.artDim.visibility = if (isCurrent) View.VISIBLE else View.GONE
            row.playing.visibility = if (isCurrent) View.VISIBLE else View.GONE
            row.playing.setPlaying(isCurrent && PlayerState.isPlaying)
            // Only the title ever carries the accent.
            row.title.setTextColor(ContextCompat.getColor(requireContext(),
                if (isCurrent) R.color.accent else R.color.text_primary))
            // Shows the album name, or the artist when the album is blank.
            row.artist.text = song.album.ifBlank { song.artist }
            row.duration.text = song.listDuration()
            ArtLoader.load(row.art, song, 128)
            // Inset the row within the songs card.
            row.root.setPadding(row.root.paddingLeft + dp(14), 0, dp(6), 0)
            // A tap plays within queue, the full sorted list, not the search-filtered rows.
            row.root.setOnClickListener { PlayerState.tap(song, queue) }
            row.btnMore.setOnClickListener { openSongSheet(song) }
            app.elravia.elravia.ui.common.OfflineRow.bindExtras(row, song)
            b.songsCard.addView(row.root)
        }
    }

    /**
     * With density 2.75, dp(14) is 38.5 truncated to 38 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Online song row with heart + download + ⋮ controls. */
    private fun addOnlineRow(inflater: LayoutInflater, song: Song, queue: List<Song>, currentId: Long?) {
        val ctx = requireContext()
        val row = ItemPickRowBinding.inflate(inflater, b.songsCard, false)
        row.title.text = song.title
        row.artist.text = song.album.ifBlank { song.artist }
        // The bitrate is added only when the specs setting is on and the bitrate is positive, for
        // example " • 256 kbps".
        row.meta.text = getString(R.string.online_stream_meta) +
            if (SettingsStore.showSpecs && song.bitrateKbps > 0) " • ${song.bitrateKbps} kbps" else ""
        row.duration.text = if (song.durationMs > 0) song.listDuration() else ""
        ArtLoader.load(row.art, song, 128)

        // Repaints the heart icon and its tint from the favourite state. It runs once at bind time
        // and again after each toggle, so the row updates without a full re-render.
        fun paintHeart() {
            val fav = PlayerState.isFavorite(song)
            row.btnFav.setImageResource(if (fav) R.drawable.ic_heart_filled else R.drawable.ic_heart)
            androidx.core.widget.ImageViewCompat.setImageTintList(row.btnFav, android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(ctx,
                    if (fav) R.color.accent else R.color.text_secondary)))
        }
        paintHeart()
        row.btnFav.setOnClickListener { PlayerState.toggleFavorite(song); paintHeart() }
        row.btnDownload.setOnClickListener { app.elravia.elravia.ui.online.SongMenu.download(it, song) }
        row.btnMore.setOnClickListener { app.elravia.elravia.ui.online.SongMenu.show(it, song, true) }
        row.root.setOnClickListener { PlayerState.tap(song, queue) }

        val isCurrent = currentId != null && song.id == currentId
        row.playing.visibility = if (isCurrent) View.VISIBLE else View.GONE
        row.playing.setPlaying(isCurrent && PlayerState.isPlaying)
        // The current row hides its duration, leaving that space to the playing indicator.
        row.duration.visibility = when {
            isCurrent -> View.GONE
            else -> View.VISIBLE
        }
        // Resource 0 clears the background, so rows that are no longer current lose the highlight.
        row.root.setBackgroundResource(if (isCurrent) R.drawable.bg_lib_row_on else 0)
        row.title.setTextColor(ContextCompat.getColor(ctx, if (isCurrent) R.color.accent else R.color.text_primary))
        b.songsCard.addView(row.root)
    }

    private fun openSongSheet(song: Song) {
        val act = requireActivity() as AppCompatActivity
        // The sheet's navigation actions are handed in as callbacks. Album navigation uses the
        // parent fragment manager, like the album cards do.
        app.elravia.elravia.ui.player.SongSheet(
            activity = act,
            onEqualizer = { app.elravia.elravia.ui.player.EqualizerSheet(act).show() },
            onSleepTimer = { app.elravia.elravia.ui.player.SleepSheet(act).show() },
            onGoToLyrics = { app.elravia.elravia.ui.player.NowPlayingActivity.openWithLyrics(act, song) },
            onGoToAlbum = { a -> AlbumFragment.open(parentFragmentManager, a) },
        ).show(song, false)
    }
}
