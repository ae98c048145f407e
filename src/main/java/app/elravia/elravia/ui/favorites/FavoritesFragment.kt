package app.elravia.elravia.ui.favorites

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import app.elravia.elravia.R
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.databinding.FragmentFavoritesBinding
import app.elravia.elravia.databinding.ItemFavSongBinding
import app.elravia.elravia.ui.album.AlbumFragment
import app.elravia.elravia.ui.artist.ArtistFragment
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.setPlayPause
import app.elravia.elravia.ui.common.listDuration
import app.elravia.elravia.ui.common.SongFilterSheet
import app.elravia.elravia.ui.common.SongSort
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.common.useDotTitle
import app.elravia.elravia.ui.common.showPlayState
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.player.EqualizerSheet
import app.elravia.elravia.ui.player.NowPlayingActivity
import app.elravia.elravia.ui.player.Sheets
import app.elravia.elravia.ui.player.SleepSheet
import app.elravia.elravia.ui.player.SongSheet

/**
 * Favorites screen — your saved loved-tracks.
 *
 * Rows are lifted-card [FavAdapter] items with the scroll-wheel and optional infinite loop,
 * and a row tap plays from THIS list. The scroll effect ([WaveScrollEffect]) is kept current
 * by relayouts and list changes, because the row height depends on the list’s height.
 */
class FavoritesFragment : Fragment() {
    private var binding: FragmentFavoritesBinding? = null
    /**
     * Throws between onDestroyView() and the next onCreateView(). Posted and async callbacks check
     * binding first.
     */
    private val b get() = binding!!

    private lateinit var adapter: FavAdapter
    private lateinit var effect: WaveScrollEffect

    // --- Scroll-wheel ---
    private var wheelMode = false
    private var loopMode = false

    /**
     * -1 marks that nothing is playing, which matches the fallback in refresh().
     */
    private var currentId = -1L
    private var wasPlaying = false
    /**
     * A single stored lambda, so removeListener() gets the same instance that addListener() got.
     */
    private val listener: () -> Unit = { refresh() }
    private val main = Handler(Looper.getMainLooper())

    /** Moves the progress bar of the playing row every 500 ms while the view exists. */
    private val ticker = object : Runnable {
        override fun run() {
            // Stops the chain once the view is gone. onStop() also removes the callback.
            if (binding == null) return
            tickProgress()
            main.postDelayed(this, 500L)
        }
    }

    private fun tickProgress() {
        val id = PlayerState.current?.id ?: return
        // When the playing song is not in this list, no row needs a progress update.
        if (adapter.songs.none { it.id == id }) return
        for (i in 0 until b.list.childCount) {
            val holder = b.list.getChildViewHolder(b.list.getChildAt(i)) as? FavAdapter.Holder ?: continue
            val pos = holder.bindingAdapterPosition
            // Skips rows that are being removed or are not yet bound, since songAt() needs a real
            // position.
            if (pos == RecyclerView.NO_POSITION) continue
            if (adapter.songAt(pos).id != id) continue
            holder.r.progress.setProgressCompat(FavAdapter.progressValue(), false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        binding = FragmentFavoritesBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.title.useDot()
        b.emptyTitle.useDotTitle()
        buildModeTabs()
        b.emptyTitle.text = Sheets.dotted(requireContext(), getString(R.string.favorites_empty_title))

        // A tap plays within the list in its shown sort order.
        adapter = FavAdapter(
            onClick = { s -> PlayerState.tap(s, ordered()) },
            onMore = { view, s -> showMenu(view, s) },
        )
        b.list.layoutManager = LinearLayoutManager(requireContext())
        b.list.adapter = adapter

        // The list stays invisible until its first layout with a nonzero height. The scroll effect
        // is then applied and the list fades in, so rows never show before the effect.
        laidOut = false
        b.list.alpha = 0f

        b.wave.alpha = 0f
        b.list.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (binding == null) return@addOnLayoutChangeListener
            // Height changed ⇒ the wheel card height changed (e.g. mini player appeared):
            // re-center a single card against the new padding.
            if (bottom - top != oldBottom - oldTop) {
                centerSingle(source().size)
                // Rebind so cached and recycled rows pick up the new card height.
                b.list.post { if (binding != null) adapter.notifyDataSetChanged() }
            }
            if (!laidOut && bottom - top > 0) {
                laidOut = true
                b.list.post {
                    if (binding == null) return@post
                    effect.apply()
                    b.list.animate().alpha(1f).setDuration(160L).start()
                    b.wave.animate().alpha(1f).setDuration(160L).start()
                }
            }
        }

        // Paging touch slop for the wheel.
        b.list.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING)

        b.list.setItemViewCacheSize(8)

        // Each new drag starts a fresh distance count.
        b.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dragged) dragDistance += kotlin.math.abs(dy)
            }
            override fun onScrollStateChanged(rv: RecyclerView, s: Int) {
                if (s == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (!dragged) dragDistance = 0
                    dragged = true
                }
                // Snapping only follows a real drag. The smooth scroll from snapToCard() also ends
                // in IDLE, but dragged is already false then, so it does not snap again.
                if (s == RecyclerView.SCROLL_STATE_IDLE && dragged) {
                    dragged = false
                    snapToCard()
                    dragDistance = 0
                }
            }
        })
        // Stop the change crossfade on state rebinds.
        (b.list.itemAnimator as? SimpleItemAnimator)
            ?.supportsChangeAnimations = false

        effect = WaveScrollEffect(b.list, b.wave)
        effect.attach()

        b.btnPlayAll.setOnClickListener { PlayerState.playOrToggle(ordered()) }

        // Shuffle takes the filtered list without sorting, since the order is random anyway.
        b.btnShuffleAll.setOnClickListener { PlayerState.shuffleAll(source()) }

        b.btnFilter.setOnClickListener {
            val host = requireActivity() as AppCompatActivity
            SongFilterSheet(host).show(SongSort.FOR_FAVORITES, sort, ascending) { s, asc ->
                sort = s
                ascending = asc
                if (binding != null) {
                    refresh()
                    // Pin to a no-drag start.
                    val n = source().size
                    val lm = b.list.layoutManager as LinearLayoutManager
                    // In loop mode the list has at least two songs, so loopStart(n) gets a size
                    // above zero.
                    lm.scrollToPositionWithOffset(if (loopMode) FavAdapter.loopStart(n) else 0, 0)
                }
            }
        }
    }

    private var laidOut = false

    override fun onStart() {
        super.onStart()
        PlayerState.addListener(listener)
        refresh()
        // Removed first so that a repeated onStart() never runs two tick chains.
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    override fun onStop() {
        super.onStop()
        PlayerState.removeListener(listener)
        main.removeCallbacks(ticker)
    }

    private fun refresh() {
        if (binding == null) return
        val songs = ordered()
        val empty = songs.isEmpty()
        // Total play-time of this view's list (filtered/sorted).
        b.count.text = if (songs.size == 1) {
            getString(R.string.favorites_count_one, totalTime(songs.sumOf { it.durationMs }))
        } else {
            getString(R.string.favorites_count, songs.size, totalTime(songs.sumOf { it.durationMs }))
        }
        b.metaRow.isVisible = !empty
        // The filters stay out of the way until there is something to filter. The mode is
        // not reset when the list fills again.
        val hasAny = FavoritesStore.list().isNotEmpty()
        b.filterTabs.isVisible = hasAny
        // A mode that filtered everything is not the store being empty — say which is missing.
        // Gated on hasAny so the copy never describes a filter the hidden tab row no longer shows.
        val (titleRes, hintRes) = when {
            hasAny && empty && mode == MODE_OFFLINE -> R.string.favorites_empty_offline_title to R.string.favorites_empty_offline_hint
            hasAny && empty && mode == MODE_ONLINE -> R.string.favorites_empty_online_title to R.string.favorites_empty_online_hint
            else -> R.string.favorites_empty_title to R.string.favorites_empty_hint
        }
        b.emptyTitle.text = Sheets.dotted(requireContext(), getString(titleRes))
        b.emptyHint.setText(hintRes)
        // A trailing dot flags a non-default filter.
        val custom = sort != DEFAULT_SORT || !ascending
        b.btnFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_filter_s, 0, if (custom) R.drawable.bg_dot_small else 0, 0,
        )

        // The fade-in plays only when the list becomes empty, not on every refresh while it is
        // already empty.
        if (empty != (b.empty.visibility == View.VISIBLE)) {
            b.empty.isVisible = empty
            if (empty) {
                b.empty.alpha = 0f
                b.empty.animate().alpha(1f).setDuration(420L).start()
            }
        }
        b.list.isVisible = !empty
        b.wave.isVisible = !empty

        val cur = PlayerState.current?.id ?: -1L
        val playing = PlayerState.isPlaying
        b.btnPlayAll.showPlayState(playing && PlayerState.isListPlaying(source()))
        // Rows are repainted only when the current song or the play/pause state really changed.
        val stateChanged = cur != currentId || playing != wasPlaying
        currentId = cur
        wasPlaying = playing
        adapter.currentId = cur
        adapter.playing = playing

        // Wheel from two songs up; the endless loop follows the endless-scroll setting.
        val wheel = songs.size >= LOOP_MIN
        // The endless loop needs the wheel, so it always requires at least two songs.
        val loop = wheel && SettingsStore.endlessScroll
        wheelMode = wheel
        loopMode = loop
        effect.wheel = wheel
        effect.loop = loop

        // Order matters here. The padding is re-fitted before the scroll is pinned, so the pinned
        // offset uses the new padding. A full reset rebinds every row, so only a non-reset list
        // needs notifyState().
        val reset = adapter.setSongs(songs, loop)
        // Card height may have just changed — re-fit the padding before pinning the scroll.
        centerSingle(songs.size)
        if (reset) {
            // Pin to a no-drag start.
            val lm = b.list.layoutManager as LinearLayoutManager
            lm.scrollToPositionWithOffset(if (loop) FavAdapter.loopStart(songs.size) else 0, 0)
        } else if (stateChanged) adapter.notifyState(b.list.layoutManager as LinearLayoutManager)

        // Runs again after layout, because the list height, and so the card height, may not be
        // known yet.
        b.list.post { if (binding != null) { centerSingle(songs.size); effect.apply() } }
    }

    /**
     * Fits the list padding to the wheel geometry. A single card is centered vertically;
     * a finite wheel list (endless off, 2+ songs) gets one gap less bottom padding.
     * The current scroll offset is kept across padding changes.
     */
    private fun centerSingle(count: Int) {
        val rv = b.list
        // Before the first layout there is no height to fit against. The post in refresh() calls
        // this again later.
        if (rv.height == 0) return
        val px = resources.displayMetrics.density
        val t = FavAdapter.topPadding(rv.height, px)
        // A finite wheel of 2+ songs has one gap (12dp) less bottom padding. The loop and the
        // single card keep the full amount.
        val finite = count >= LOOP_MIN && !loopMode
        val gap = if (finite) (12 * px).toInt() else 0
        val bot = (FavAdapter.bottomPadding(rv.height, px) - gap).coerceAtLeast(0)

        val target = if (count == 1) {
            // A single card is centered with its trailing gap. For a 1100px parent at density 2,
            // the slot is about 200.7px, which gives a top of about 449px.
            val slot = FavAdapter.cardHeight(rv.height, px) + 12 * px
            ((rv.height - slot) / 2f).toInt().coerceAtLeast(0)
        } else t
        val lm = rv.layoutManager as LinearLayoutManager
        if (rv.paddingTop == target && rv.paddingBottom == bot) {
            // Even when the padding is unchanged, a single card is pinned to the top so it stays
            // centered.
            if (count == 1) { lm.scrollToPositionWithOffset(0, 0); effect.apply() }
            return
        }
        // The first row's offset is measured from the old top padding and restored after
        // setPadding, so the visible card does not jump.
        val first = lm.findFirstVisibleItemPosition()
        val v = lm.findViewByPosition(first)
        val off = if (v != null) v.top - rv.paddingTop else 0
        rv.setPadding(rv.paddingStart, target, rv.paddingEnd, bot)
        if (count == 1) lm.scrollToPositionWithOffset(0, 0)
        else if (v != null) lm.scrollToPositionWithOffset(first, off)
        effect.apply()
    }

    /** Loved tracks for the active [mode] — the loved-tracks store filtered by origin. */
    private fun source(): List<Song> {
        val all = FavoritesStore.list()
        return when (mode) {
            MODE_OFFLINE -> all.filter { !it.isOnline }
            MODE_ONLINE -> all.filter { it.isOnline }
            else -> all
        }
    }

    // --- All / Offline / Online (default All) ----------------------

    /** The active origin filter. */
    private var mode = MODE_ALL

    private val modeViews = ArrayList<TextView>()

    private fun buildModeTabs() {
        val ctx = requireContext()
        modeViews.clear()
        b.filterTabs.setOuterRadius(ctx.dp(15).toFloat())
        listOf(
            R.string.favorites_tab_all, R.string.favorites_tab_offline, R.string.favorites_tab_online,
        ).forEachIndexed { i, titleRes ->
            TextView(ctx).apply {
                text = getString(titleRes)
                tag = "fx:off"
                isAllCaps = true
                textSize = 11f
                letterSpacing = 0.05f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                gravity = Gravity.CENTER_VERTICAL
                // Spacing between the selected tab's dot and its label.
                compoundDrawablePadding = ctx.dp(6)
                setPadding(ctx.dp(14), 0, ctx.dp(14), 0)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ctx.dp(30))
                    .apply { if (i > 0) marginStart = ctx.dp(2) }
                setOnClickListener {
                    // The tab index is used directly as the mode, so the tab order must match
                    // MODE_ALL, MODE_OFFLINE and MODE_ONLINE.
                    if (mode == i) return@setOnClickListener
                    mode = i
                    renderModeTabs()
                    refresh()
                    // Fresh filtered list → pin to a no-drag start.
                    if (binding != null) {
                        val n = source().size
                        val lm = b.list.layoutManager as LinearLayoutManager
                        // Guards loopStart() against a newly selected tab that filters everything
                        // out.
                        lm.scrollToPositionWithOffset(if (loopMode && n > 0) FavAdapter.loopStart(n) else 0, 0)
                    }
                }
                modeViews.add(this)
                b.filterTabs.addView(this)
            }
        }
        renderModeTabs()
    }

    private fun renderModeTabs() {
        val ctx = requireContext()
        b.filterTabs.select(mode)
        // The selected tab gets the pill text color and a leading dot.
        modeViews.forEachIndexed { i, tv ->
            val sel = i == mode
            tv.setTextColor(ContextCompat.getColor(ctx, if (sel) R.color.on_pill else R.color.text_secondary))
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(if (sel) R.drawable.bg_dot_small else 0, 0, 0, 0)
        }
    }

    /** Sort-ordered songs of the active mode. */
    private fun ordered(): List<Song> = sort.apply(source(), ascending)

    /**
     * Total play-time from whole milliseconds; hours are shown only when nonzero.
     */
    private fun totalTime(ms: Long): String {
        // Whole seconds, floored and never negative. For example, 3,725,400 ms is 3725 s, shown as
        // 1 h 2 m 5 s. Under an hour, only minutes and seconds are shown.
        val s = (ms / 1000).coerceAtLeast(0)
        val h = (s / 3600).toInt()
        val m = (s % 3600 / 60).toInt()
        val sec = (s % 60).toInt()
        return if (h > 0) getString(R.string.time_hms, h, m, sec) else getString(R.string.time_ms, m, sec)
    }

    private fun showMenu(anchor: View, s: Song) {
        val host = requireActivity() as AppCompatActivity
        SongSheet(
            host,
            onEqualizer = { EqualizerSheet(host).show() },
            onSleepTimer = { SleepSheet(host).show() },
            onGoToLyrics = { NowPlayingActivity.openWithLyrics(host, s) },
            onGoToAlbum = { AlbumFragment.open(parentFragmentManager, it) },
            onGoToArtist = { ArtistFragment.open(parentFragmentManager, it.artist, it.isOnline) },
        ).show(s, isAlbumSong = false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detached while the list still exists, before the binding is dropped.
        effect.detach()
        binding = null
    }

    private var sort: SongSort = DEFAULT_SORT
    private var ascending = true

    companion object {
        private const val LOOP_MIN = 2
        private const val MODE_ALL = 0
        private const val MODE_OFFLINE = 1
        private const val MODE_ONLINE = 2
        private val DEFAULT_SORT = SongSort.TITLE
    }

    // --- Drag-snap ----------------------------------------------------------------

    /** True while the finger is down — the idle-snap only fires after a real drag. */
    private var dragged = false

    /** Pixels the current drag has traveled. */
    private var dragDistance = 0

    /** Snaps to the nearest card boundary once the wheel idles after a drag. */
    private fun snapToCard() {
        // A wheel of fewer than two songs has nothing to snap between.
        if (!wheelMode || !isResumed) return
        val rv = b.list
        if (rv.scrollState != RecyclerView.SCROLL_STATE_IDLE) return
        // A finite list resting at either end is left where it is.
        if (!loopMode && (!rv.canScrollVertically(1) || !rv.canScrollVertically(-1))) return
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        val c = lm.findViewByPosition(lm.findFirstVisibleItemPosition()) ?: return
        val lp = c.layoutParams as ViewGroup.MarginLayoutParams
        // The pitch includes the card margins, so boundaries line up with where each card begins.
        val pitch = c.height + lp.topMargin + lp.bottomMargin
        if (pitch <= 0) return
        // Distance from the top padding back to the last card boundary, forced non-negative by the
        // double modulo. With pitch 112 and a raw offset of -30, the remainder is (-30 % 112 +
        // 112) % 112 = 82.
        val rem = ((rv.paddingTop - c.top) % pitch + pitch) % pitch
        if (rem == 0) return
        // Rounds to the nearer boundary. A remainder up to half a pitch scrolls back by rem, and a
        // larger one scrolls forward by pitch − rem (82 of 112 moves 30 forward).
        rv.smoothScrollBy(0, if (rem <= pitch / 2) -rem else pitch - rem, DecelerateInterpolator(), 240)
    }

    /** Wheel adapter: card rows with album art, optionally repeated endlessly.
     *
     *  Card height comes from the parent’s height, so it works in the finite path too.
     *  [setSongs] diffs finite lists so unchanged rows are not re-bound. */
    private class FavAdapter(
        val onClick: (Song) -> Unit,
        val onMore: (View, Song) -> Unit,
    ) : RecyclerView.Adapter<FavAdapter.Holder>() {

        /** The filtered, sorted list — the loop repeats it by position, not by copy. */
        var songs: List<Song> = emptyList()
            private set
        var loop = false
            private set
        var currentId = -1L
        var playing = false

        private var list: RecyclerView? = null

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) { list = recyclerView }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) { list = null }

        /** Sizes the row to the card height for the given parent height, when that is known. */
        private fun fitHeight(holder: Holder, parentHeight: Int) {
            if (parentHeight <= 0) return
            val h = cardHeight(parentHeight, holder.r.root.resources.displayMetrics.density).toInt()
            if (holder.r.root.layoutParams?.height != h) {
                holder.r.root.updateLayoutParams<ViewGroup.LayoutParams> { height = h }
            }
        }

        /**
         * In loop mode the count is effectively endless and positions wrap through songAt(). An
         * empty list always reports 0 items, so songAt() is never asked to divide by zero.
         */
        override fun getItemCount(): Int = if (loop && songs.isNotEmpty()) Int.MAX_VALUE else songs.size

        /** Position wrapped onto the real list. */
        fun songAt(position: Int) = songs[position % songs.size]

        /**
         * Swaps the list, returning true when the adapter was fully reset (a loop list or a
         * loop flip); finite-to-finite changes are diffed and return false.
         */
        fun setSongs(next: List<Song>, nextLoop: Boolean): Boolean {
            val old = songs
            val oldLoop = loop
            // The comparison uses list and Song equality, so a refresh with identical contents and
            // the same loop flag binds nothing.
            if (old == next && oldLoop == nextLoop) return false
            songs = next
            loop = nextLoop
            // Finite↔finite only; every loop change goes through a full rebind.
            if (!nextLoop && !oldLoop) {
                DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize() = old.size
                    override fun getNewListSize() = next.size
                    override fun areItemsTheSame(o: Int, n: Int) = old[o].id == next[n].id
                    override fun areContentsTheSame(o: Int, n: Int) = old[o] == next[n]
                }).dispatchUpdatesTo(this)
                return false
            }
            notifyDataSetChanged()
            return true
        }

        /**
         * Repaints playback state: every row of a finite list, and in loop mode only the
         * visible rows plus a few on either side.
         */
        fun notifyState(lm: LinearLayoutManager) {
            if (!loop) {
                notifyItemRangeChanged(0, itemCount, P_STATE)
                return
            }
            val first = lm.findFirstVisibleItemPosition()
            val last = lm.findLastVisibleItemPosition()
            // A loop list cannot be notified over its whole Int.MAX_VALUE range. Only the visible
            // rows plus 4 on each side are repainted, which covers views held just off screen.
            if (first < 0 || last < first) return
            val slack = 4
            val s = (first - slack).coerceAtLeast(0)
            notifyItemRangeChanged(s, (last + slack) - s + 1, P_STATE)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val holder = Holder(ItemFavSongBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            // Before the parent has a height, the row keeps the height from its layout file.
            fitHeight(holder, parent.height)
            return holder
        }

        private fun paintState(holder: Holder, s: Song) {
            val ctx = holder.r.root.context
            val isCurrent = s.id == currentId
            holder.r.root.isActivated = isCurrent
            holder.r.title.setTextColor(
                ContextCompat.getColor(ctx, if (isCurrent) R.color.accent else R.color.text_primary),
            )
            holder.r.btnPlay.setPlayPause(isCurrent && playing)
            holder.r.progress.isVisible = isCurrent
            if (isCurrent) holder.r.progress.setProgressCompat(progressValue(), false)
            // More breathing room under the title for the current track (9dp vs 4dp idle).
            val t = ((if (isCurrent) 9 else 4) * ctx.resources.displayMetrics.density).toInt()
            val ap = holder.r.artist.layoutParams as ViewGroup.MarginLayoutParams
            // Layout params are reassigned only when the margin differs, which avoids a relayout
            // on every state repaint.
            if (ap.topMargin != t) {
                ap.topMargin = t
                holder.r.artist.layoutParams = ap
            }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            fitHeight(holder, list?.height ?: 0)
            val s = songAt(position)
            holder.r.apply {
                title.useDot()
                title.text = s.title
                val len = listDuration(s)
                artist.text = when {
                    s.durationMs <= 0 || len.isEmpty() -> s.artist
                    else -> "${s.artist} • $len"
                }
                ArtLoader.load(art, s, 128)
                paintState(holder, s)
                root.setOnClickListener { onClick(s) }
                btnPlay.setOnClickListener { onClick(s) }
                btnMore.setOnClickListener { onMore(it, s) }
            }
        }

        override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
            // A P_STATE payload repaints only the playback state and keeps the text, art and
            // listeners already bound.
            if (payloads.isEmpty()) onBindViewHolder(holder, position)
            else paintState(holder, songAt(position))
        }

        class Holder(val r: ItemFavSongBinding) : RecyclerView.ViewHolder(r.root)

        companion object {
            private const val P_STATE = "state"

            private const val LIFT_SLACK = 0.6f

            /** Card height: (parentHeight + gap) / 5.6 − gap, clamped to 80..100dp. */
            fun cardHeight(parentHeight: Int, d: Float): Float {
                val gap = 12f * d
                // With density 2 and a 1100px parent, the gap is 24, and 1124 / 5.6 − 24 ≈
                // 176.7px, which falls inside the 160..200px clamp. About 5.6 card pitches span
                // the parent.
                return ((parentHeight + gap) / 5.6f - gap).coerceIn(80f * d, 100f * d)
            }

            /** Height of five cards with the gaps between them. */
            private fun clearBlock(parentHeight: Int, d: Float): Float =
                (cardHeight(parentHeight, d) + 12f * d) * 5f - 12f * d

            /** WHEEL top pad — see [clearBlock]; clamped ≥ 0. */
            fun topPadding(parentHeight: Int, d: Float): Int =
                ((parentHeight - clearBlock(parentHeight, d)) * 0.5f).toInt().coerceAtLeast(0)

            /** Mirror of [topPadding]: whatever’s left, so the block is balanced by construction. */
            fun bottomPadding(parentHeight: Int, d: Float): Int =
                (parentHeight - topPadding(parentHeight, d) - clearBlock(parentHeight, d))
                    .toInt().coerceAtLeast(0)

            /** Start position near the middle of the loop that maps to the list's first song. */
            fun loopStart(size: Int): Int {
                val mid = Int.MAX_VALUE / 2
                // Rounds the middle of the endless range down to a multiple of size, so songAt()
                // maps the start to index 0. With size 4, mid is 1073741823, mid % 4 is 3 and the
                // start is 1073741820. size must be above zero, or the modulo throws.
                return mid - mid % size
            }

            /** Playback progress 0..1000 for the bar. */
            fun progressValue(): Int {
                val total = PlayerState.durationMs()
                // For example, 90,000 ms into 240,000 ms gives 375. A zero or unknown duration
                // gives 0.
                return if (total > 0) (PlayerState.positionMs() * 1000 / total).toInt().coerceIn(0, 1000) else 0
            }
        }
    }
}
