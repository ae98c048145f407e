package app.elravia.elravia.ui.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.data.StatsStore
import app.elravia.elravia.databinding.FragmentHomeBinding
import app.elravia.elravia.databinding.ItemHomeHeaderBinding
import app.elravia.elravia.databinding.ItemTopSongBinding
import app.elravia.elravia.ui.album.AlbumFragment
import app.elravia.elravia.ui.artist.ArtistFragment
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.AudioAccess
import app.elravia.elravia.ui.common.LibraryOrder
import app.elravia.elravia.ui.common.SongFilterSheet
import app.elravia.elravia.ui.common.SongSort
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.showPlayState
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.library.LibraryFragment
import app.elravia.elravia.ui.player.EqualizerSheet
import app.elravia.elravia.ui.player.NowPlayingActivity
import app.elravia.elravia.ui.player.SleepSheet
import app.elravia.elravia.ui.player.SongSheet

/**
 * Home tab: the featured strip, the collapsible listening stats and every song of the library.
 *
 * It is one list. The [ItemHomeHeaderBinding] header is its first item and the library's song
 * rows ([LibraryFragment.LibAdapter]) follow, so all of it scrolls together and the dock inset
 * pads a single scroller. The songs use the library's order ([LibraryOrder]) and sort sheet.
 * Featured songs are the most played ones; before anything has been played, the newest additions.
 */
class HomeFragment : Fragment() {

    private var binding: FragmentHomeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Callbacks that can run outside that window
     * check binding first.
     */
    private val b get() = binding!!

    /** The list's first item; created with the view and dropped with it. */
    private var header: ItemHomeHeaderBinding? = null
    private val h get() = header!!

    private lateinit var adapter: LibraryFragment.LibAdapter
    private lateinit var featured: FeaturedAdapter

    /** The library as last loaded, unsorted. */
    private var all: List<Song> = emptyList()
    /** What the featured strip shows; a tapped card plays within it. */
    private var featuredSongs: List<Song> = emptyList()

    private var sort = SongSort.TITLE
    private var ascending = true

    /** Kept with the fragment, so the section stays open across tab switches. */
    private var statsOpen = false

    private var currentId = -1L
    private var wasPlaying = false
    private var wasGen = -1

    private val main = Handler(Looper.getMainLooper())
    private val listener = { onPlayerChanged() }

    private val songsListener = { songs: List<Song> ->
        // Rebuild only when the list actually changed.
        if (binding != null && (all.isEmpty() || songs != all)) applySongs(songs)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.title.useDot()
        LibraryOrder.init(requireContext())
        sort = LibraryOrder.sort
        ascending = LibraryOrder.ascending
        // The new view's adapters know no state yet, so the next onPlayerChanged must paint them.
        currentId = -1L
        wasGen = -1

        // The list needs its layout manager before the header is inflated against it.
        b.homeScroll.layoutManager = LinearLayoutManager(requireContext())
        header = ItemHomeHeaderBinding.inflate(layoutInflater, b.homeScroll, false)

        featured = FeaturedAdapter { PlayerState.tap(it, featuredSongs) }
        h.featured.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        // Without item animations, state repaints through setState do not animate the cards.
        h.featured.itemAnimator = null
        h.featured.adapter = featured

        adapter = LibraryFragment.LibAdapter(
            onClick = { song -> PlayerState.tap(song, adapter.songs) },
            onMore = { song -> showMenu(song) },
        )
        b.homeScroll.adapter = ConcatAdapter(HeaderAdapter(h.root), adapter)
        (b.homeScroll.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        h.statsHeader.setOnClickListener {
            statsOpen = !statsOpen
            renderStatsOpen()
            renderStats()
        }
        renderStatsOpen()

        h.btnShuffle.setOnClickListener { PlayerState.shuffleAll(adapter.songs) }
        h.allBtnShuffle.setOnClickListener { PlayerState.shuffleAll(adapter.songs) }
        h.allBtnPlay.setOnClickListener { PlayerState.playOrToggle(adapter.songs) }
        h.allBtnLocate.setOnClickListener { locate() }

        h.allBtnFilter.setOnClickListener {
            SongFilterSheet(requireActivity() as AppCompatActivity).show(
                SongSort.FOR_LIBRARY, sort, ascending,
            ) { s, asc ->
                sort = s
                ascending = asc
                // The sheet can answer after the view is destroyed.
                if (binding != null) applySort()
            }
        }
        h.allSortLabel.setOnClickListener {
            ascending = !ascending
            applySort()
        }

        // Show the cached library right away; onStart loads a fresh one.
        applySongs(SongRepository.cached)
    }

    override fun onStart() {
        super.onStart()
        // Listeners live only between onStart and onStop.
        SongRepository.addChangeListener(songsListener)
        PlayerState.addListener(listener)
        onPlayerChanged()
        // Plays and listening time went on while another tab showed.
        renderFeatured()
        renderStats()
        if (AudioAccess.granted(requireContext())) loadSongs()
    }

    override fun onStop() {
        super.onStop()
        SongRepository.removeChangeListener(songsListener)
        PlayerState.removeListener(listener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        header = null
        binding = null
    }

    /** Loads the library on a background thread and applies it on the main thread. */
    private fun loadSongs() {
        val app = requireContext().applicationContext
        Thread {
            // A failed load keeps what is shown.
            val songs = runCatching { SongRepository.load(app) }.getOrNull() ?: return@Thread
            main.post { if (binding != null && (all.isEmpty() || songs != all)) applySongs(songs) }
        }.start()
    }

    /** Shows a newly loaded library in every part of the screen. */
    private fun applySongs(songs: List<Song>) {
        all = songs
        applySort()
        h.emptyText.isVisible = songs.isEmpty()
        renderFeatured()
        // The most played rows are looked up in the library.
        renderStats()
    }

    /** Sorts and shows the songs, and saves the order as the library's. */
    private fun applySort() {
        if (binding == null) return
        val shown = sort.apply(all, ascending)
        LibraryOrder.sort = sort
        LibraryOrder.ascending = ascending
        adapter.submit(shown)
        h.allCount.text = resources.getQuantityString(R.plurals.pl_songs, shown.size, shown.size)
        h.allSortLabel.text = getString(R.string.library_sort_label, getString(sort.labelRes), directionText())
        renderPlayButtons()
        renderLocateDot()
    }

    /** The sort direction in words, as the library's sort label has it. */
    private fun directionText(): String {
        // Name-like sorts read A–Z or Z–A; numeric and date sorts read low or high.
        val alpha = sort == SongSort.TITLE || sort == SongSort.ARTIST || sort == SongSort.ALBUM
        return getString(
            when {
                alpha && ascending -> R.string.library_sort_az
                alpha -> R.string.library_sort_za
                ascending -> R.string.library_sort_low
                else -> R.string.library_sort_high
            }
        )
    }

    /** A played song by id: from the library, else one of the online songs the stats keep. */
    private fun songFor(id: Long): Song? = all.firstOrNull { it.id == id } ?: StatsStore.onlineSongs()[id]

    /** Featured: the most played songs; before anything was played, the newest additions. */
    private fun renderFeatured() {
        if (binding == null) return
        featuredSongs = StatsStore.top(FEATURED).mapNotNull { songFor(it.songId) }
            .ifEmpty { all.sortedByDescending { it.dateAdded }.take(FEATURED) }
        featured.submit(featuredSongs)
        h.featured.isVisible = featuredSongs.isNotEmpty()
    }

    /** Shows or hides the stats body and turns the chevron to match. */
    private fun renderStatsOpen() {
        h.statsBody.isVisible = statsOpen
        h.statsChevron.animate().rotation(if (statsOpen) 180f else 0f).setDuration(200L).start()
        h.statsChevron.contentDescription =
            getString(if (statsOpen) R.string.stats_collapse else R.string.stats_expand)
    }

    /**
     * The header line shows today's listening time once anything was heard. The open section
     * shows today, this week and all time, the last seven days as bars and the most played songs.
     */
    private fun renderStats() {
        if (binding == null) return
        val today = StatsStore.summary(StatsStore.Range.TODAY)
        val total = StatsStore.totalMs()
        h.statsHint.text =
            if (total > 0) "${getString(R.string.stat_today)} · ${StatsStore.format(today.ms)}"
            else getString(R.string.stats_hint)
        // The closed section is rebuilt when it opens.
        if (!statsOpen) return

        val body = h.statsBody
        body.removeAllViews()
        val week = StatsStore.summary(StatsStore.Range.WEEK)
        body.addView(LinearLayout(requireContext()).apply {
            addView(statCell(R.string.stat_today, today.ms, today.plays))
            addView(statCell(R.string.stat_week, week.ms, week.plays))
            addView(statCell(R.string.stat_all_time, total, null))
        })

        body.addView(label(R.string.listening_time))
        body.addView(dayBars(StatsStore.lastDays()))

        body.addView(label(R.string.most_played))
        val top = StatsStore.top(TOP).mapNotNull { t -> songFor(t.songId)?.let { it to t.plays } }
        if (top.isEmpty()) body.addView(text(getString(R.string.most_played_empty), 13f, R.color.text_secondary))
        val topSongs = top.map { it.first }
        top.forEachIndexed { i, (song, plays) ->
            val r = ItemTopSongBinding.inflate(layoutInflater, body, true)
            r.rank.text = (i + 1).toString()
            r.title.text = song.title
            r.artist.text = song.artist
            r.plays.text = getString(R.string.plays_count, plays)
            ArtLoader.load(r.art, song, 128)
            r.root.setOnClickListener { PlayerState.tap(song, topSongs) }
        }
    }

    /** One range: its name, the listening time and, when given, the play count. */
    private fun statCell(@StringRes name: Int, ms: Long, plays: Int?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            addView(text(getString(name), 12f, R.color.text_secondary))
            addView(text(StatsStore.format(ms), 18f, R.color.text_primary))
            if (plays != null) addView(text(getString(R.string.plays_count, plays), 12f, R.color.text_secondary))
        }

    /** Seven columns, oldest first: the time over a bar scaled to the best day, then the day. */
    private fun dayBars(days: List<StatsStore.DayStat>): View {
        val ctx = requireContext()
        val max = days.maxOfOrNull { it.ms }?.coerceAtLeast(1L) ?: 1L
        return LinearLayout(ctx).apply {
            for (d in days) addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                layoutParams = LinearLayout.LayoutParams(0, ctx.dp(BAR_DP + 40), 1f)
                val color = if (d.isToday) R.color.accent else R.color.text_secondary
                addView(text(if (d.ms > 0) StatsStore.formatShort(d.ms) else "", 10f, R.color.text_secondary))
                // A day without listening keeps a thin stub, so every day has a bar.
                val bar = (ctx.dp(BAR_DP) * d.ms / max).toInt().coerceAtLeast(ctx.dp(2))
                addView(View(ctx).apply { setBackgroundColor(ContextCompat.getColor(ctx, color)) },
                    LinearLayout.LayoutParams(ctx.dp(10), bar))
                addView(text(d.label, 11f, color))
            })
        }
    }

    /** A section name inside the stats body. */
    private fun label(@StringRes res: Int): TextView =
        text(getString(res), 13f, R.color.text_primary).apply { setPadding(0, context.dp(14), 0, context.dp(6)) }

    /** A one-line label in [color]. */
    private fun text(value: String, sp: Float, @ColorRes color: Int): TextView =
        TextView(requireContext()).apply {
            text = value
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(ContextCompat.getColor(context, color))
            maxLines = 1
        }

    /** Repaints whatever depends on the current song and on play/pause. */
    private fun onPlayerChanged() {
        if (binding == null) return
        val id = PlayerState.current?.id ?: -1L
        val playing = PlayerState.isPlaying
        val gen = PlayerState.sourceGen
        // The generation catches the same song replayed from another list, which changes whether
        // this list counts as playing.
        if (id != currentId || playing != wasPlaying || gen != wasGen) {
            currentId = id
            wasPlaying = playing
            wasGen = gen
            adapter.setState(id, playing)
            featured.setState(id, playing)
            renderLocateDot()
            renderPlayButtons()
            // A start or a pause is where the stats gain a play or stop counting time.
            renderStats()
        }
    }

    /** Play all reads Pause while this list is the one playing. */
    private fun renderPlayButtons() {
        if (binding == null) return
        h.allBtnPlay.showPlayState(PlayerState.isPlaying && PlayerState.isListPlaying(adapter.songs))
    }

    /** The dot on Locate shows that the playing song is in the list. */
    private fun renderLocateDot() {
        if (binding == null) return
        h.allLocateDot.isVisible = adapter.songs.any { it.id == currentId }
    }

    /** Scrolls the playing song's row to the middle of the list and pulses it. */
    private fun locate() {
        val target = PlayerState.current?.id ?: run {
            Toast.makeText(requireContext(), R.string.library_locate_none, Toast.LENGTH_SHORT).show()
            return
        }
        val index = adapter.songs.indexOfFirst { it.id == target }
        if (index < 0) return
        // List positions count the header first.
        val pos = index + 1
        val lm = b.homeScroll.layoutManager as LinearLayoutManager
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        // A far-off row is first jumped to from HOP rows away, so the smooth scroll stays short.
        when {
            pos > last + HOP -> lm.scrollToPositionWithOffset(pos - HOP, 0)
            pos < first - HOP -> lm.scrollToPositionWithOffset(pos + HOP, 0)
        }
        val scroller = object : LinearSmoothScroller(requireContext()) {
            // Centres the row in the list.
            override fun calculateDtToFit(
                viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int,
            ): Int = (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                90f / displayMetrics.densityDpi

            override fun onStop() {
                super.onStop()
                pulse(pos)
            }
        }
        scroller.targetPosition = pos
        lm.startSmoothScroll(scroller)
    }

    /** Briefly enlarges the row at [pos], if it is laid out. */
    private fun pulse(pos: Int) {
        if (binding == null) return
        val v = b.homeScroll.findViewHolderForAdapterPosition(pos)?.itemView ?: return
        v.animate().scaleX(1.04f).scaleY(1.04f).setDuration(180).withEndAction {
            v.animate().scaleX(1f).scaleY(1f).setDuration(240).start()
        }.start()
    }

    /** The song sheet, with the same actions as in the library. */
    private fun showMenu(song: Song) {
        val act = requireActivity() as AppCompatActivity
        SongSheet(
            act,
            { EqualizerSheet(act).show() },
            { SleepSheet(act).show() },
            { NowPlayingActivity.openWithLyrics(act, song) },
            { AlbumFragment.open(parentFragmentManager, it) },
            { ArtistFragment.open(parentFragmentManager, it.artist, it.isOnline) }
        ).show(song, false)
    }

    /** Holds the one header view as the list's first item. */
    private class HeaderAdapter(private val view: View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(view) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    private companion object {
        /** How many songs the featured strip shows. */
        const val FEATURED = 10
        /** How many most played songs the stats list. */
        const val TOP = 5
        /** How many rows short of the target a locate jump lands before it slides. */
        const val HOP = 8
        /** Height of the best day's bar. */
        const val BAR_DP = 56
    }
}
