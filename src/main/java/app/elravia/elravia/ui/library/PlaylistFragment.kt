/*
 * Shows one playlist, either a user playlist read from PlaylistStore or a smart list (most played,
 * newest, favorites) built from the song library, with play, shuffle, sort, search and an edit
 * mode. load() fills `all` in stored order, renderHero draws the cover and the count/duration
 * line, and renderList derives the visible rows from `all`, query, sort and ascending every time
 * it runs. Listeners added in onStart and removed in onStop re-run load or renderList when the
 * library or the player changes. Edit mode swaps the row list for a RecyclerView, writes each
 * reorder or removal to PlaylistStore at once, and reloads from the store on exit. Callbacks and
 * posted runnables can outlive the view, so code that touches the binding checks _b first.
 */
package app.elravia.elravia.ui.library

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.elravia.elravia.R
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.PlaylistCovers
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.data.StatsStore
import app.elravia.elravia.databinding.FragmentPlaylistBinding
import app.elravia.elravia.databinding.ItemOfflineSongBinding
import app.elravia.elravia.ui.album.AlbumFragment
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

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Playlist detail: Play / Shuffle, sort + search, and an edit mode with
 * drag-to-reorder and removal of songs. Edit only works for user playlists;
 * smart ones are auto-generated and read-only.
 */
class PlaylistFragment : Fragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView; b throws outside that window,
     * which is why async paths test _b instead.
     */
    private var _b: FragmentPlaylistBinding? = null
    private val b get() = _b!!

    /**
     * Falls back to an empty string when the fragment was opened through openSmart, which stores
     * only the kind; the store-backed paths that use the name run only when smartKind is null.
     */
    private val playlistName: String get() = requireArguments().getString(ARG_NAME) ?: ""
    /**
     * Null means a user playlist; a non-null value round-trips the enum name written by openSmart
     * through valueOf.
     */
    private val smartKind: PlaylistsAdapter.SmartKind?
        get() = requireArguments().getString(ARG_SMART)?.let { PlaylistsAdapter.SmartKind.valueOf(it) }

    // The playlist's songs in their stored order.
    private var all: List<Song> = emptyList()
    /**
     * Raw search text; renderList trims it before filtering, so a query of only spaces behaves
     * like no query.
     */
    private var query = ""
    /**
     * Overwritten with the list's defaults in onViewCreated, so a chosen sort does not survive a
     * recreated view.
     */
    private var sort: SongSort = SongSort.RECENT
    private var ascending = true
    /**
     * Created in onStart and released in onStop, so it is null while the fragment is stopped.
     */
    private var disc: DiscSpinner? = null

    /**
     * While true, renderList returns right after updating the disc and leaves the read-mode views
     * alone.
     */
    private var editing = false
    private var editAdapter: PlaylistEditAdapter? = null
    private var editTouch: ItemTouchHelper? = null
    /**
     * This same set instance is handed to PlaylistEditAdapter, so its row selections and the
     * select/remove buttons here work on one shared set of song ids.
     */
    private val picked = HashSet<Long>()
    private var searchBack: OnBackPressedCallback? = null
    private var editBack: OnBackPressedCallback? = null

    // Debounces list re-rendering while the search query is typed.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keeps the last scheduled render so the next keystroke can cancel it before it runs.
     */
    private var renderPending: Runnable? = null

    /**
     * For the favorites smart list, each player-state notification re-reads FavoritesStore and
     * redraws the hero, so a changed favorites set shows up without a full load; other lists only
     * re-render to refresh the play state and current-song highlight.
     */
    private val stateListener: () -> Unit = {
        if (_b != null) {
            if (smartKind == PlaylistsAdapter.SmartKind.FAV) {
                all = FavoritesStore.list()
                renderHero(null)
            }
            renderList()
        }
    }
    /**
     * Ignores the list it is given and reloads through load(), which rebuilds smart lists and
     * re-reads user playlists.
     */
    private val songsListener: (List<Song>) -> Unit = { if (_b != null) load() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // Not attached to the container here; the fragment manager adds the returned root itself.
        _b = FragmentPlaylistBinding.inflate(inflater, container, false)
        return b.root
    }

    /** Smart playlists default to their natural order; user playlists default
     * to most recent. */
    private fun defaultSort(): SongSort = when (smartKind) {
        // Most played sorts by play count and newest by date added; favorites falls to TITLE
        // through the else branch.
        PlaylistsAdapter.SmartKind.MOST -> SongSort.MOST_PLAYED
        PlaylistsAdapter.SmartKind.NEW -> SongSort.DATE_ADDED
        null -> SongSort.RECENT
        else -> SongSort.TITLE
    }

    /** Most played and newest smart lists default to descending; everything
     * else ascending. */
    private fun defaultAscending(): Boolean =
        smartKind != PlaylistsAdapter.SmartKind.MOST && smartKind != PlaylistsAdapter.SmartKind.NEW

    /**
     * Defaults are applied before any render so the first renderList and the filter dot see a
     * consistent sort.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sort = defaultSort()
        ascending = defaultAscending()
        useDot(b.screenTitle)
        b.screenTitle.text = Sheets.dotted(requireContext(), getString(R.string.playlist_caps))
        b.plName.text = title()
        b.plKind.text = getString(
            if (smartKind != null) R.string.pl_kind_smart else R.string.pl_kind_yours,
        )
        b.emptyTitle.useDotTitle()
        b.emptyTitle.text = Sheets.dotted(requireContext(), getString(R.string.album_no_results))

        // The top back button leaves edit mode first and only pops the page when not editing.
        b.btnBack.setOnClickListener { hideKeyboard(); if (editing) exitEdit() else popStable() }
        b.btnSearch.setOnClickListener { toggleSearch() }

        // Back exits edit mode first; otherwise guardSearch handles it.
        editBack = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = exitEdit()
        }
        // Tied to viewLifecycleOwner, so the callback is removed with the view and a recreated
        // view registers a fresh one.
        requireActivity().onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, editBack!!)
        searchBack = guardSearch(
            b.searchBar, b.input, b.root, listOf<ViewGroup>(b.scroll, b.root),
        ) { toggleSearch() }

        b.input.setOnFocusChangeListener { _, hasFocus -> b.searchBar.isActivated = hasFocus }
        b.btnClear.setOnClickListener { b.input.setText("") }
        b.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, n: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, before: Int, count: Int) {}
            // Each change cancels the pending render and posts a new one 150 ms later; typing
            // "abc" quickly cancels the renders for "a" and "ab" and runs only the one for "abc".
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString().orEmpty()
                b.btnClear.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
                renderPending?.let(main::removeCallbacks)
                // The posted render re-checks _b because the view can be destroyed within the
                // delay.
                renderPending = Runnable { if (_b != null) renderList() }
                    .also { main.postDelayed(it, 150) }
            }
        })
        // Only the search action is consumed; any other IME action returns false and keeps its
        // default handling.
        b.input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) hideKeyboard()
            actionId == EditorInfo.IME_ACTION_SEARCH
        }

        // Add Songs + Edit are user-playlist-only. Smart playlists are
        // auto-generated, read-only.
        b.btnAddSongs.visibility = if (smartKind == null) View.VISIBLE else View.GONE
        // Edit is hidden for smart lists, and enterEdit also refuses them, so neither the button
        // nor a direct call can edit a generated list.
        b.btnEdit.visibility = if (smartKind == null) View.VISIBLE else View.GONE

        b.btnEdit.setOnClickListener { enterEdit() }
        b.btnDone.setOnClickListener { exitEdit() }
        b.btnSelect.setOnClickListener { onSelectTapped() }
        b.btnRemoveSel.setOnClickListener { removeSelected() }
        b.btnAddSongs.setOnClickListener {
            hideKeyboard()
            val activity = requireActivity() as AppCompatActivity
            // The callback receives the number of songs added; a reload and toast happen only when
            // at least one was added and the view still exists.
            AddSongsSheet(activity).show(playlistName) { added ->
                if (_b != null && added > 0) {
                    load()
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.add_songs_done, added),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
        b.btnPlayAll.setOnClickListener {
            // Play uses the current sort order from ordered(), while shuffle below is handed the
            // stored order in `all`.
            if (all.isEmpty()) toast(R.string.pl_empty_play) else PlayerState.playOrToggle(ordered())
        }
        b.btnShuffleAll.setOnClickListener {
            if (all.isEmpty()) toast(R.string.pl_empty_play) else PlayerState.shuffleAll(all)
        }
        b.btnFilter.setOnClickListener {
            hideKeyboard(); val activity = requireActivity() as AppCompatActivity
            // The sheet offers the playlist sort set; on a choice, the list is rebuilt and the
            // scroll reset is posted so it runs after the new rows are laid out.
            SongFilterSheet(activity).show(
                SongSort.FOR_PLAYLIST, sort, ascending,
            ) { s, asc -> sort = s; ascending = asc; if (_b != null) {
                renderList()
                b.scroll.post { if (_b != null) b.scroll.scrollTo(0, 0) }
            } }
        }
    }

    /**
     * Registers both listeners for the visible lifetime and builds a fresh DiscSpinner on the
     * current discArt, releasing any leftover one first; load() then refreshes data that may have
     * changed while stopped.
     */
    override fun onStart() {
        super.onStart()
        SongRepository.addChangeListener(songsListener)
        PlayerState.addListener(stateListener)
        disc?.release()
        disc = DiscSpinner(b.discArt)
        load()
    }

    /**
     * Mirrors onStart so no listener or spinner keeps working while the page is off screen.
     */
    override fun onStop() {
        super.onStop()
        SongRepository.removeChangeListener(songsListener)
        PlayerState.removeListener(stateListener)
        disc?.release(); disc = null
    }

    /**
     * The fragment instance can outlive its view on the back stack, so edit state, selection and
     * any pending debounced render are cleared before the binding is dropped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // A recreated view must not come back stuck in edit mode / selection.
        editing = false; editAdapter = null; editTouch = null
        picked.clear()
        renderPending?.let(main::removeCallbacks)
        _b = null
    }

    private fun toast(res: Int) =
        Toast.makeText(requireContext(), res, Toast.LENGTH_SHORT).show()

    /**
     * A user playlist shows its stored name; each smart kind uses its own string, and the when
     * covers every kind plus null.
     */
    private fun title(): String = when (smartKind) {
        null -> playlistName
        PlaylistsAdapter.SmartKind.MOST -> getString(R.string.pl_smart_most)
        PlaylistsAdapter.SmartKind.NEW -> getString(R.string.pl_smart_new)
        PlaylistsAdapter.SmartKind.FAV -> getString(R.string.pl_smart_fav)
    }

    /**
     * Takes one of three paths: a user playlist read synchronously from the store, a smart list
     * built at once from a warm library cache, or a smart list built on the worker when the cache
     * is empty.
     */
    private fun load() {
        // The application context is what the worker below keeps using.
        val app = requireContext().applicationContext
        // Read once on the main thread so the worker lambda uses this captured value rather than
        // the fragment's arguments.
        val kind = smartKind
        if (kind == null) {
            // User playlists load synchronously from the store.
            PlaylistStore.init(app)
            // A name the store no longer knows closes the page and returns without touching `all`
            // or the views.
            val pl = PlaylistStore.get(playlistName) ?: run {
                getParentFragmentManager().popBackStack(); return
            }
            all = pl.songs
            renderHero(pl.cover)
            renderList()
            return
        }

        // Smart playlists need the full library. If the songs cache is already
        // warm, build synchronously. Only a cold cache falls through to the
        // worker.
        val cached = SongRepository.cached
        // An empty cache is treated as cold, so a library that really has no songs also goes
        // through the worker, which loads it again.
        if (cached.isNotEmpty()) {
            FavoritesStore.init(app)
            all = buildList(kind, cached)
            renderHero(null)
            renderList()
            return
        }

        // Cold cache: build here, then hop to main to touch binding — _b may
        // be null if the user already left.
        io.execute {
            // The application context is used here because the worker may run after the fragment's
            // own context is gone.
            FavoritesStore.init(app)
            val lib = SongRepository.load(app)
            val list = buildList(kind, lib)
            // Results are applied on the main thread, and only if the view still exists; otherwise
            // the built list is dropped.
            main.post { if (_b != null) { all = list; renderHero(null); renderList() } }
        }
    }

    private fun toggleSearch() {
        // The bar's visibility is the only record of whether search is open, so each call flips
        // it.
        val open = b.searchBar.visibility != View.VISIBLE
        b.searchBar.visibility = if (open) View.VISIBLE else View.GONE
        searchBack?.isEnabled = open
        if (open) {
            b.input.requestFocus()
            // Showing the keyboard is posted so it runs after the focus request has taken effect,
            // with a _b check in case the view is gone by then.
            b.input.post {
                if (_b != null) {
                    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(b.input, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        } else {
            // Clearing the text also clears query through the TextWatcher and schedules a
            // debounced render; the direct renderList below updates the view at once.
            b.input.setText("")
            hideKeyboard()
        }
        renderList()
    }

    private fun hideKeyboard() {
        if (_b != null) endEditing(b.input, b.root)
    }

    // Cover / disc art / subtitle with song count and duration
    private fun renderHero(cover: Int?) {
        val ctx = requireContext()
        b.cover.setPadding(0, 0, 0, 0)
        b.cover.background = null
        ImageViewCompat.setImageTintList(b.cover, null)
        b.cover.scaleType = ImageView.ScaleType.CENTER_CROP
        // Cover priority is an explicit cover resource, then the first song's artwork, then the
        // kind's tile with a tinted icon.
        if (cover != null) {
            b.cover.setImageResource(PlaylistCovers.res(cover))
        } else if (all.isNotEmpty()) {
            ArtLoader.load(b.cover, all.first(), px = 512)
        } else {
            // Empty smart playlist: the kind's own tile with its icon tinted
            // white.
            val (tile, icon) = when (smartKind) {
                PlaylistsAdapter.SmartKind.MOST -> R.drawable.bg_smart_hot to R.drawable.ic_stats
                PlaylistsAdapter.SmartKind.NEW -> R.drawable.bg_smart_new to R.drawable.ic_clock
                else -> R.drawable.bg_smart_fav to R.drawable.ic_heart_filled
            }
            b.cover.setBackgroundResource(tile)
            b.cover.setImageResource(icon)
            b.cover.scaleType = ImageView.ScaleType.FIT_CENTER
            // A 44 dp inset in pixels, e.g. 132 px at density 3, which shrinks the icon inside the
            // tile.
            val ph = (44 * resources.displayMetrics.density).toInt()
            b.cover.setPadding(ph, ph, ph, ph)
            ImageViewCompat.setImageTintList(
                b.cover, ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, android.R.color.white)))
        }
        // Disc art follows the same cover rules at a smaller size; an empty
        // list leaves it blank.
        b.discArt.setPadding(0, 0, 0, 0)
        ImageViewCompat.setImageTintList(b.discArt, null)
        if (cover != null) {
            b.discArt.setImageResource(PlaylistCovers.res(cover))
        } else if (all.isNotEmpty()) {
            ArtLoader.load(b.discArt, all.first(), px = 128)
        } else {
            b.discArt.setImageDrawable(null)
        }

        // Minutes round down but never below 1 for a non-empty list: 45,000 ms gives 0 and is
        // shown as 1, while 150,000 ms gives 2.
        val totalMs = all.sumOf { it.durationMs }
        val mins = maxOf((totalMs / 60000).toInt(), if (all.isNotEmpty()) 1 else 0)
        b.plMeta.text = when {
            all.isEmpty() -> getString(R.string.pl_smart_empty)
            all.size == 1 -> getString(R.string.playlist_meta_one, mins)
            else -> getString(R.string.playlist_meta, all.size, mins)
        }
    }

    /**
     * The disc spin state is updated even in edit mode, before the early return, since it reflects
     * playback rather than the visible list.
     */
    private fun renderList() {
        disc?.setSpinning(PlayerState.isListPlaying(all))
        if (editing) return

        // Play button shows the playing state only while this list is playing.
        b.btnPlayAll.showPlayState(PlayerState.isPlaying && PlayerState.isListPlaying(all))

        // Sorting happens before filtering, so search results keep the chosen order; the match is
        // case-insensitive on title or artist.
        val q = query.trim()
        val queue = ordered()
        val list = if (q.isEmpty()) queue else queue.filter {
            it.title.contains(q, true) || it.artist.contains(q, true)
        }

        // Hero (cover + title + meta + buttons) hides while searching; section
        // title + songs card stay.
        b.heroBlock.visibility = if (b.searchBar.visibility == View.VISIBLE && q.isNotEmpty()) View.GONE else View.VISIBLE

        b.songsLabel.text = getString(
            if (q.isEmpty()) R.string.section_songs else R.string.section_results,
            list.size,
        )
        b.songsCard.removeAllViews()
        b.songsCard.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
        // With a query the hint names the unmatched text; without one the hint explains that the
        // playlist is empty.
        b.emptyState.visibility =
            if (list.isEmpty() && (q.isNotEmpty() || all.isEmpty())) View.VISIBLE else View.GONE
        if (b.emptyState.visibility == View.VISIBLE) {
            b.emptyHint.text = if (q.isNotEmpty()) getString(R.string.playlist_no_match, q)
            else getString(R.string.playlist_empty_hint)
        }
        // The filter button carries a dot while sort or direction differs
        // from this list's own default.
        val custom = !(sort == defaultSort() && ascending == defaultAscending())
        b.btnFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_filter_s, 0, if (custom) R.drawable.bg_dot_small else 0, 0,
        )

        // The player's current song is highlighted; tapping a row plays from
        // the whole sorted list.
        val inflater = LayoutInflater.from(requireContext())
        // Read once before the loop so every row compares against the same current song id.
        val cur = PlayerState.current?.id
        list.forEach { song ->
            val r = ItemOfflineSongBinding.inflate(inflater, b.songsCard, false)
            val isCurrent = cur != null && song.id == cur
            r.title.text = song.title
            r.title.setTypeface(null, if (isCurrent) Typeface.BOLD else Typeface.NORMAL)
            r.title.setTextColor(ContextCompat.getColor(requireContext(),
                if (isCurrent) R.color.accent else R.color.text_primary))
            r.artDim.visibility = if (isCurrent) View.VISIBLE else View.GONE
            r.playing.visibility = if (isCurrent) View.VISIBLE else View.GONE
            r.playing.setPlaying(isCurrent && PlayerState.isPlaying)
            r.artist.text = song.artist
            r.duration.text = song.listDuration()
            ArtLoader.load(r.art, song, px = 128)

            // Adds 14 dp to the layout's own left padding, zeroes top and bottom, and sets the
            // right to 6 dp.
            r.root.setPadding(r.root.paddingLeft + dp(14), 0, dp(6), 0)
            // The tap passes the whole sorted queue, not the filtered list, so playback can
            // continue into songs hidden by the search.
            r.root.setOnClickListener { PlayerState.tap(song, queue) }
            r.btnMore.setOnClickListener { openSongSheet(song) }
            // Download and offline indicators.
            OfflineRow.bindExtras(r, song)
            b.songsCard.addView(r.root)
        }
    }

    /**
     * Returns a sorted result and leaves `all` in stored order, which edit mode and shuffle rely
     * on.
     */
    private fun ordered(): List<Song> = sort.apply(all, ascending)

    /**
     * Converts dp to pixels, truncating toward zero; e.g. 10 dp at density 2.625 gives 26 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // Reorder + Remove mode

    private fun enterEdit() {
        // Drag only from the grip; swipe is off so it doesn't fight scrolling.
        if (smartKind != null || editing) return
        // An empty list gets the same toast as Play and never enters edit mode.
        if (all.isEmpty()) { toast(R.string.pl_empty_play); return }
        // The edit list is filled from `all` in stored order, so closing search first keeps what
        // the user sees consistent with the positions being dragged.
        if (b.searchBar.visibility == View.VISIBLE) toggleSearch()   // a filtered list can't be reordered
        editing = true
        editBack?.isEnabled = true
        picked.clear()
        // The adapter works on a copy, so `all` changes only through syncEditedList; a single row
        // removal is written to the store, mirrored, and ends edit mode once no rows remain.
        val adapter = PlaylistEditAdapter(
            all.toMutableList(), picked,
            onStartDrag = { vh -> editTouch?.startDrag(vh) },
            onRemoved = { song ->
                PlaylistStore.remove(playlistName, song.id)
                syncEditedList()
                if (editAdapter?.items.isNullOrEmpty()) exitEdit()
            },
            onSelectionChanged = { updateEditButtons() },
        )
        editAdapter = adapter
        // Allows vertical drag only; the swipe flags are 0, so onSwiped is never reached.
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0,
        ) {
            override fun isLongPressDragEnabled(): Boolean = false   // drag only from the grip
            override fun onMove(
                rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder,
            ): Boolean {
                // Adapter positions can be NO_POSITION while layout is changing; returning false
                // skips that move instead of moving the wrong row.
                val from = vh.bindingAdapterPosition; val to = target.bindingAdapterPosition
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
                adapter.move(from, to); return true
            }
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}   // swipe disabled
            // Lift the dragged row: group surface, elevation and a slight scale.
            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(vh, actionState)
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && vh != null) {
                    vh.itemView.setBackgroundResource(R.drawable.bg_group)
                    vh.itemView.elevation = dp(10).toFloat()
                    vh.itemView.animate().scaleX(1.03f).scaleY(1.03f).setDuration(160).start()
                }
            }
            // Runs when a drag ends; it undoes the lift, restores the theme's ripple background,
            // and writes the whole current order to the store before mirroring it into `all`.
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                vh.itemView.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
                vh.itemView.elevation = 0f
                val tv = TypedValue()
                vh.itemView.context.theme
                    .resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                vh.itemView.setBackgroundResource(tv.resourceId)
                PlaylistStore.reorder(playlistName, adapter.items)   // persist the new order
                syncEditedList()
            }
        }
        // Detach any previous helper before attaching a new one.
        editTouch?.attachToRecyclerView(null)
        // Only one helper stays attached to editList; the old one is detached just above.
        editTouch = ItemTouchHelper(callback).also { it.attachToRecyclerView(b.editList) }
        b.editList.layoutManager = LinearLayoutManager(requireContext())
        b.editList.adapter = adapter

        // Hides every read-mode view; renderList restores them after exitEdit because it sets
        // those visibilities on each run.
        b.heroBlock.visibility = View.GONE; b.songsCard.visibility = View.GONE; b.emptyState.visibility = View.GONE
        b.editList.visibility = View.VISIBLE
        b.btnEdit.visibility = View.GONE; b.btnAddSongs.visibility = View.GONE
        b.btnSelect.visibility = View.VISIBLE; b.btnDone.visibility = View.VISIBLE
        b.btnSearch.isEnabled = false; b.btnSearch.alpha = 0.4f
        updateEditButtons()
    }

    /**
     * Safe to call more than once; only the first call after enterEdit does anything.
     */
    private fun exitEdit() {
        if (!editing) return
        editing = false
        editBack?.isEnabled = false
        picked.clear()
        editTouch?.attachToRecyclerView(null); editTouch = null
        b.editList.adapter = null
        editAdapter = null
        b.editList.visibility = View.GONE
        b.btnRemoveSel.visibility = View.GONE; b.btnSelect.visibility = View.GONE; b.btnDone.visibility = View.GONE
        b.btnEdit.visibility = if (smartKind != null) View.GONE else View.VISIBLE
        b.btnAddSongs.visibility = if (smartKind != null) View.GONE else View.VISIBLE
        b.btnSearch.isEnabled = true; b.btnSearch.alpha = 1f
        // load() ends in renderList, which runs with editing already false and so restores the
        // hero, songs card and empty state.
        load()   // refresh from the now-reordered store
    }

    /** Mirror the edit list's (reordered / shrunk) order into the read-mode
     * data + header count. */
    private fun syncEditedList() {
        // Does nothing when no edit adapter exists; only the count label and buttons are
        // refreshed, because the read-mode rows stay hidden until exitEdit.
        val items = editAdapter?.items ?: return
        all = items.toList()
        b.songsLabel.text = getString(R.string.section_songs, all.size)
        updateEditButtons()
    }

    // First tap shows row checkboxes; later taps select or clear all rows.
    private fun onSelectTapped() {
        // Cycles three states, e.g. with 5 rows: the first tap turns on checkboxes, a tap with 2
        // picked selects all 5, and a tap with all 5 picked clears them and leaves selection mode.
        val a = editAdapter ?: return
        if (!a.selecting) a.selecting = true
        else if (picked.size == a.items.size) { picked.clear(); a.selecting = false }
        else { picked.addAll(a.items.map { it.id }); a.notifyDataSetChanged() }
        updateEditButtons()
    }

    private fun updateEditButtons() {
        val a = editAdapter ?: return
        val selecting = a.selecting
        // "Deselect all" appears only when every row is picked and at least one exists, so an
        // empty picked set never shows it.
        b.btnSelect.text = getString(when {
            !selecting -> R.string.select_btn
            picked.size == a.items.size && picked.isNotEmpty() -> R.string.deselect_all
            else -> R.string.select_all
        })
        b.btnRemoveSel.visibility = if (selecting) View.VISIBLE else View.GONE
        b.btnRemoveSel.text = getString(R.string.remove_sel, picked.size)
        b.btnRemoveSel.isEnabled = picked.isNotEmpty()
        b.btnRemoveSel.alpha = if (picked.isNotEmpty()) 1f else 0.4f
    }

    private fun removeSelected() {
        val a = editAdapter ?: return
        // A snapshot is taken so the ids used for the store, the adapter and the toast count stay
        // the same after picked is cleared.
        val ids = picked.toSet(); if (ids.isEmpty()) return
        // The store is updated before the adapter's items, and an emptied list leaves edit mode at
        // the end.
        PlaylistStore.removeMany(playlistName, ids)
        a.items.removeAll { it.id in ids }
        picked.clear(); a.selecting = false
        syncEditedList()
        Toast.makeText(requireContext(), getString(R.string.removed_n, ids.size), Toast.LENGTH_SHORT)
            .show()
        if (a.items.isEmpty()) exitEdit()
    }

    private fun openSongSheet(song: Song) {
        // Album and artist pages are pushed onto parentFragmentManager, the same manager this page
        // lives in.
        val act = requireActivity() as AppCompatActivity
        SongSheet(
            act,
            onEqualizer = { EqualizerSheet(act).show() },
            onSleepTimer = { SleepSheet(act).show() },
            onGoToLyrics = { NowPlayingActivity.openWithLyrics(act, song) },
            onGoToAlbum = { AlbumFragment.open(parentFragmentManager, it) },
            onGoToArtist = { ArtistFragment.open(parentFragmentManager, it.artist, it.isOnline) },
        ).show(song, isAlbumSong = false)
    }

    /**
     * The io worker in this companion is shared by every instance and runs one task at a time, so
     * smart-list builds never overlap.
     */
    companion object {
        private const val ARG_NAME = "playlist_name"
        private const val ARG_SMART = "playlist_smart"

        // Single worker for building smart playlists off the main thread.
        private val io: ExecutorService = Executors.newSingleThreadExecutor()

        // Builds a smart playlist's songs from the library.
        private fun buildList(kind: PlaylistsAdapter.SmartKind, lib: List<Song>): List<Song> =
            when (kind) {
                // Keeps StatsStore's ranking order for its top 25 ids and drops ids missing from
                // the library, so the list can hold fewer than 25 songs.
                PlaylistsAdapter.SmartKind.MOST -> {
                    val byId = lib.associateBy { it.id }
                    StatsStore.top(25).mapNotNull { byId[it.songId] }
                }
                // The 40 songs with the latest dateAdded, newest first; a smaller library yields
                // all of it.
                PlaylistsAdapter.SmartKind.NEW ->
                    lib.sortedByDescending { it.dateAdded }.take(40)
                // Favorites come from FavoritesStore and do not use the library passed in.
                PlaylistsAdapter.SmartKind.FAV -> FavoritesStore.list()
            }

        /**
         * Every entry point goes through pushPage with a new instance whose arguments are already
         * set.
         */
        private fun open(fm: FragmentManager, f: PlaylistFragment) = pushPage(fm, f)
        fun open(fm: FragmentManager, name: String) = open(fm, PlaylistFragment().apply {
            arguments = Bundle().apply { putString(ARG_NAME, name) }
        })
        /**
         * Only the kind is stored, so playlistName resolves to an empty string for smart lists.
         */
        fun openSmart(fm: FragmentManager, kind: PlaylistsAdapter.SmartKind) = open(fm, PlaylistFragment().apply {
            arguments = Bundle().apply { putString(ARG_SMART, kind.name) }
        })
    }
}
