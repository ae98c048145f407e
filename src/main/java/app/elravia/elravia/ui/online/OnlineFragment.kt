/*
 * Drives the online tab's single scrolling content column in three modes: the shelves of the
 * selected mood, paged search results, and a drill page for one playlist or channel. Each mood
 * load, search, drill and refresh runs in the view lifecycle scope under a 30-second deadline.
 * Mood loads are checked against loadToken, and search, drill and paging loads against generation,
 * so a result that arrives after the user has moved on is dropped. Each render clears the column
 * and rebuilds it, recording adapters and row views in lists that renderState walks to repaint the
 * current track and hearts. A failed load shows an error screen whose countdown loop calls reload
 * once a network is reported, while the search bar offers debounced suggestions or recent
 * searches.
 */
package app.elravia.elravia.ui.online

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.data.online.SearchHistory
import app.elravia.elravia.data.online.TasteStore
import app.elravia.elravia.databinding.FragmentOnlineBinding
import app.elravia.elravia.databinding.ItemArtistSongBinding
import app.elravia.elravia.databinding.ItemChartRowBinding
import app.elravia.elravia.databinding.ItemOnlineHeroBinding
import app.elravia.elravia.databinding.ItemPickRowBinding
import app.elravia.elravia.databinding.ItemSearchSectionBinding
import app.elravia.elravia.databinding.ItemSearchSongBinding
import app.elravia.elravia.databinding.ItemSectionHeaderBinding
import app.elravia.elravia.databinding.ItemSuggestBinding
import app.elravia.elravia.databinding.ViewPlaylistHeroBinding
import app.elravia.elravia.ui.common.ArtLoader
import app.elravia.elravia.ui.common.DottedRingDrawable
import app.elravia.elravia.ui.common.Fonts
import app.elravia.elravia.ui.common.SkeletonLayout
import app.elravia.elravia.ui.common.afterFirstFrame
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.endEditing
import app.elravia.elravia.ui.common.listDuration
import app.elravia.elravia.ui.common.setPlayPause
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.common.useDotTitle
import app.elravia.elravia.ui.home.FeaturedAdapter
import app.elravia.elravia.ui.library.PlaylistActions
import app.elravia.elravia.ui.player.Sheets

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.schabi.newpipe.extractor.Page

/**
 * Online tab: mood shelves, search results and playlist / channel pages.
 */
class OnlineFragment : Fragment() {

    /**
     * The binding is null between onDestroyView and the next onCreateView; `b` throws while it is
     * null, so callbacks and coroutines that can outlive the view check `_b != null` first.
     */
    internal var _b: FragmentOnlineBinding? = null
    private val b get() = _b!!

    // —— Featured pack ——
    private val adapters = mutableListOf<FeaturedAdapter>()
    /**
     * Set by renderHits. loadMore and refilterPlaylist write rows into it, and each of them skips
     * adding rows while it is null.
     */
    internal var resultCard: LinearLayout? = null      // the card hit rows append to
    private var footer: View? = null                 // "loading more" skeleton
    /**
     * These lists record what the current content drew, paired with a song id where a Long
     * appears. renderState walks them to repaint playback state, and clearContent and
     * onDestroyView empty them so rows from a removed layout are never repainted.
     */
    private val coverAdapters = mutableListOf<CoverAdapter>()
    private val pickAdapters = mutableListOf<PicksAdapter>()
    private val rowTitles = mutableListOf<Pair<Long, TextView>>()
    private val searchRows = mutableListOf<Pair<Long, ItemPickRowBinding>>()
    /**
     * Heart buttons from chart rows and pick rows; renderState re-reads PlayerState.isFavorite for
     * each one, so a favorite toggled elsewhere shows here too.
     */
    private val hearts = mutableListOf<Pair<Song, ImageView>>()
    private val plRows = mutableListOf<Pair<Long, ItemArtistSongBinding>>()   // playlist page rows
    /**
     * Cancelled in onStop and onDestroyView; onStart starts it again while the playlist hero is
     * attached.
     */
    private var plSpin: ObjectAnimator? = null            // disc rotation
    /** Filter typed into the playlist page's own search bar. */
    private var plQuery = ""
    /**
     * -1 means unknown, and paintPlaylistCount then counts the loaded song rows instead; e.g. a
     * subtitle "Some Owner • 42 songs" gives 42.
     */
    internal var plTotal = -1L                                     // track count parsed for the open playlist
    internal var plHero: ViewPlaylistHeroBinding? = null
    /**
     * The mood feed's hero card and its song id; renderState shows pause on its button only while
     * that id is current and playing. -1 means no hero is shown.
     */
    private var hero: ItemOnlineHeroBinding? = null
    private var heroId = -1L
    /**
     * Kept as a single instance so onStop's removeListener removes the same lambda that onStart
     * added.
     */
    private val stateListener: () -> Unit = { renderState() }
    /**
     * The mood whose feed is shown; a loadMood result is applied only if its mood still equals
     * this one.
     */
    private var mood: OnlineRepository.Mood = OnlineRepository.moods.first()
    /**
     * Each mood load, search, drill or refresh cancels the previous job before storing its own;
     * next-page loads are not kept here.
     */
    private var job: Job? = null
    /** True until the first frame after view creation has run the initial load. */
    private var initialPending = false
    /**
     * The error screen's countdown loop; showLoading, showContent and every new reconnect cancel
     * it, so only one loop runs at a time.
     */
    private var reconnectJob: Job? = null

    // —— Search ——
    private var inSearch = false
    /** Scroll offset of the results, kept across view recreation. */
    private var savedScrollY = 0
    /** Non-null while viewing a playlist/channel; the search screen otherwise. */
    internal class Drill(
        val url: String, val isChannel: Boolean,
        val title: String, val thumb: String? = null, val sub: String = "",
    )
    /**
     * Set by openDrill and cleared by submit, selectKind, closeSearch, exitSearch and the back
     * paths; renderHits and addHitRow read it to pick the header and the row style.
     */
    internal var drill: Drill? = null
    /**
     * The last submitted query, empty for a drill opened from the feed; back from a drill uses it
     * to choose between rerunning the search and returning to the feed.
     */
    internal var lastQuery = ""

    /**
     * Set only around setText in setQuery; the TextWatcher still runs syncBack but skips
     * onQueryChanged while it is true.
     */
    private var silent = false              // set while the bar is written programmatically
    /** Back press handling; enabled only while there is something to close. */
    private val backCb = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = goBack()
    }

    /**
     * The debounced suggestion fetch; it is cancelled on each keystroke, on submit, on back and on
     * an outside tap, so a late answer cannot reopen the list.
     */
    private var suggestJob: Job? = null

    /**
     * The search kind used by runSearch, refreshHits and loadMore; the filter chips change it.
     */
    internal var kind = OnlineRepository.SearchKind.SONGS
    /**
     * Filter chips in SearchKind.values() order, so styleFilters can look each one up by the
     * kind's position.
     */
    private val filterViews = mutableListOf<TextView>()
    /** Accumulated results across every loaded page. */
    internal val hits = mutableListOf<OnlineRepository.Hit>()
    /** Generation of the load whose results are on (or arriving on) screen. */
    internal var generation = 0
    /**
     * The last suggestion list shown, with the query it belongs to in lastSuggestFor;
     * refreshSuggest reuses it when the bar is focused again on that same query instead of waiting
     * for a new fetch.
     */
    private var lastSuggest: List<String> = emptyList()

    /**
     * Incremented by each loadMood; a finished mood load applies its result only if no later
     * loadMood has started since.
     */
    private var loadToken = 0               // drops a finished load the user has since left
    private var lastSuggestFor = ""

    /** Continuation for the next page of results; null when there is none. */
    internal var nextPage: Page? = null
    /** A next-page request is out; stops repeated scroll events from stacking. */
    internal var loadingMore = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _b = FragmentOnlineBinding.inflate(inflater, container, false)
        return b.root
    }

    /**
     * Wires the bar, the error screen, the chips, the filters, outside-tap dismissal and paging,
     * then defers the first load. The state fields outlive the view, so when inSearch is still
     * true the deferred step resumes the search instead of loading the feed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.title.useDot()
        // Tied to the view lifecycle; syncBack decides when it is enabled.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCb)
        b.errorTitle.useDotTitle()
        b.errorTitle.textSize = 20f
        b.errorTitle.text = Sheets.dotted(requireContext(), getString(R.string.online_error_title))
        b.errorRing.background = DottedRingDrawable(
            ContextCompat.getColor(requireContext(), R.color.accent),
            resources.displayMetrics.density * 1.1f, 28,
        )
        // History is initialized before any suggestion display or submit can read or write it.
        SearchHistory.init(requireContext())

        // Chips and filters are built before any load, so styleChips and styleFilters find their
        // views.
        buildChips()
        buildFilters()
        b.btnRetry.setOnClickListener { retryNow() }
        b.btnGoOffline.setOnClickListener {
            (activity as? MainActivity)?.openLibraryTab()
        }
        // The swipe layout is given the refresh dots; loadMood stops them when a load finishes.
        b.swipe.dots = b.refreshDots
        // Pull-to-refresh only on the mood feed.
        b.swipe.allow = { !inSearch && drill == null }
        b.swipe.setOnRefreshListener { softRefresh() }
        // The bar is cleared through the TextWatcher, not setQuery, so onQueryChanged runs and
        // leaves search if a search was open.
        b.btnClear.setOnClickListener { b.input.setText(""); b.input.requestFocus() }
        b.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int,
            ) {}

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int, count: Int,
            ) {}

            override fun afterTextChanged(s: Editable?) {
                // Whether back is enabled depends on the bar text, so it is recomputed on every
                // change, whether typed or written by code.
                syncBack()
                // Programmatic writes (setQuery) are not a query to act on.
                if (!silent) onQueryChanged(s?.toString().orEmpty())
            }
        })
        // Gaining focus shows recents or cached suggestions and activates the bar's look; losing
        // focus hides the list.
        b.input.setOnFocusChangeListener { _, focused ->
            b.searchBar.isActivated = focused
            if (focused) refreshSuggest() else hideSuggest()
            syncBack()
        }
        // Tapping anywhere off the bar dismisses the list and drops the
        // keyboard. Returning false lets touches pass through, so scrolling
        // and pull-to-refresh still work.
        val dismiss = View.OnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN
                && _b != null && b.input.hasFocus()) {
                // Only a touch-down while the bar has focus counts. The pending fetch is cancelled
                // so that it cannot reopen the list after it has been dismissed.
                suggestJob?.cancel()
                hideSuggest()
                hideKeyboard()
            }
            false
        }
        // The same listener is set on each surface outside the bar and its suggestion list.
        b.scroll.setOnTouchListener(dismiss)
        b.titleRow.setOnTouchListener(dismiss)
        b.chipScroll.setOnTouchListener(dismiss)
        b.filterScroll.setOnTouchListener(dismiss)
        // An already focused field gets no focus change, so taps refresh too.
        b.input.setOnClickListener { refreshSuggest() }
        // Only the search action submits and is reported as handled; other editor actions get
        // default handling.
        b.input.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) submit(b.input.text?.toString().orEmpty())
            action == EditorInfo.IME_ACTION_SEARCH
        }

        // Pagination: load the next page when the results near their bottom.
        b.scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
            if (_b == null || !inSearch) return@OnScrollChangeListener
            val child = v.getChildAt(0) ?: return@OnScrollChangeListener
            // The distance in pixels from the viewport's bottom to the content's bottom; e.g.
            // content 3000, viewport 1800 and scroll 900 leave 300, which is under 400 dp at
            // density 1, so the next page is requested.
            val remaining = child.measuredHeight - v.measuredHeight - scrollY
            // loadMore guards against duplicate requests itself, so it is safe for this to fire on
            // every scroll step near the end.
            if (remaining < dp(requireContext(), 400)) loadMore()
        })

        // The first load waits until after the first frame.
        initialPending = true
        // Until this runs, initialPending also stops onStart and the song-menu callback from
        // starting a second feed load.
        afterFirstFrame {
            initialPending = false
            if (inSearch) restoreSearch() else loadMood(mood)
        }
    }

    /** Back from another tab while a search was open: resume, do not refetch. */
    private fun restoreSearch() {
        // Written silently, so restoring the bar text neither starts a suggestion fetch nor leaves
        // search.
        setQuery(lastQuery)
        b.chipScroll.visibility = View.GONE
        b.filterScroll.visibility = View.VISIBLE
        styleFilters()
        // A page request stopped by the old view's destruction never reaches its finally reset,
        // because _b was null by then, so the flag is cleared here or paging would stay blocked.
        loadingMore = false
        if (hits.isNotEmpty()) {
            renderHits()
            val y = savedScrollY
            // Posted so the scroll runs after the rebuilt rows have been laid out; the offset is
            // read into y first.
            b.scroll.post { if (_b != null) b.scroll.scrollTo(0, y) }
            renderState()
        } else if (drill != null || lastQuery.isNotEmpty()) {
            // No results kept: load them again.
            val d = drill
            // The skeleton matches what is being reloaded: results, a channel, or a playlist page,
            // for which showLoading shows no skeleton.
            showLoading(
                if (d == null) SkeletonLayout.Kind.RESULTS
                else if (d.isChannel) SkeletonLayout.Kind.CHANNEL
                else SkeletonLayout.Kind.PLAYLIST,
            )
            // The title and search rows hide only for a playlist drill; `d?.isChannel == false` is
            // false when there is no drill.
            applyChrome(d?.isChannel == false)
            // refreshHits bumps generation and fetches the first page of the same query or drill
            // again.
            refreshHits()
        } else exitSearch()
        syncBack()
    }

    override fun onStart() {
        super.onStart()
        // Paired with removeListener in onStop, so playback repaints happen only while the
        // fragment is started.
        PlayerState.addListener(stateListener)
        // Redraw the mood feed when a song menu closes.
        SongMenu.onHidden = {
            if (_b != null && !inSearch && !initialPending) loadMood(mood)
        }
        // Nothing cached for this mood and nothing loading: load it.
        if (!initialPending && !inSearch && OnlineRepository.cached(mood) == null
            && job?.isActive != true) loadMood(mood)
        // The disc was stopped in onStop; restart it.
        if (plHero?.root?.isAttachedToWindow == true) startPlaylistSpin()
        // Catches up on any playback change made while the fragment was stopped and the listener
        // was off.
        renderState()
    }

    override fun onStop() {
        super.onStop()
        // The endless disc animation stops while the fragment is not started.
        plSpin?.cancel(); plSpin = null
        PlayerState.removeListener(stateListener)
        SongMenu.onHidden = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Saved before the binding is dropped, so restoreSearch can return the results to the same
        // offset.
        savedScrollY = b.scroll.scrollY
        job?.cancel(); suggestJob?.cancel(); reconnectJob?.cancel()
        b.loading.stop()
        plSpin?.cancel(); plSpin = null
        // Every registry is emptied along with the binding, so no list keeps views of the
        // destroyed layout.
        adapters.clear(); coverAdapters.clear()
        pickAdapters.clear(); rowTitles.clear(); searchRows.clear(); hearts.clear()
        plRows.clear()
        chipViews.clear(); filterViews.clear(); resultCard = null
        footer = null; hero = null; plHero = null
        _b = null
    }

    // ── Mood chips ───────────────────────────────────────────────────────────

    /** Chip views, mood order. Rebuilt with the row; [styleChips] reads it. */
    private val chipViews = mutableListOf<TextView>()

    /**
     * Adds one TextView per mood in OnlineRepository.moods order; styleChips and centerChip rely
     * on chipViews having that same order and size.
     */
    private fun buildChips() {
        val ctx = requireContext()
        chipViews.clear()
        b.chips.removeAllViews()
        OnlineRepository.moods.forEach { m ->
            val chip = TextView(ctx).apply {
                text = m.label
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                setPadding(dp(ctx, 14), dp(ctx, 7), dp(ctx, 14), dp(ctx, 7))
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                lp.marginEnd = dp(ctx, 4)
                layoutParams = lp
                setOnClickListener { selectMood(m) }
            }
            chipViews.add(chip)
            b.chips.addView(chip)
        }
        styleChips()
    }

    /**
     * The highlighted chip; selectMood keeps it equal to mood.
     */
    private var selectedChip = OnlineRepository.moods.first()

    /** Animates the text color of chips whose selection changed. */
    private fun styleChips() {
        val ctx = requireContext()
        OnlineRepository.moods.forEachIndexed { i, m ->
            val on = m == selectedChip
            val chip = chipViews[i]
            val target = ContextCompat.getColor(
                ctx, if (on) R.color.accent else R.color.text_secondary,
            )
            // The background switches at once; only the text color animates.
            chip.setBackgroundResource(if (on) R.drawable.bg_chip_on else 0)
            val from = chip.currentTextColor
            // Chips whose color already matches are skipped, so a selection change animates only
            // the newly selected and newly deselected chips.
            if (from == target) return@forEachIndexed
            // ArgbEvaluator blends the two colors channel by channel over 160 ms.
            ValueAnimator.ofObject(
                ArgbEvaluator(), from, target,
            ).apply {
                duration = 160
                addUpdateListener { chip.setTextColor(it.animatedValue as Int) }
                start()
            }
        }
    }

    /** Scrolls the selected chip to the center of the row. */
    private fun centerChip() {
        // Returns without scrolling when the chip list is empty or the selected mood has no chip.
        val chip = chipViews.getOrNull(OnlineRepository.moods.indexOf(selectedChip)) ?: return
        // Posted so left and width are measured; e.g. a 120-px chip at left 600 in a 400-px row
        // scrolls to 600 - 140 = 460, and coerceAtLeast keeps chips near the start from asking for
        // a negative offset.
        b.chipScroll.post {
            if (_b == null) return@post
            b.chipScroll.smoothScrollTo(
                (chip.left - (b.chipScroll.width - chip.width) / 2).coerceAtLeast(0), 0,
            )
        }
    }

    private fun selectMood(m: OnlineRepository.Mood) {
        hideKeyboard()
        hideSuggest()
        // again is true only for a repeat tap on the selected chip while the feed is shown; only
        // then is the load forced past the cache.
        val again = m == selectedChip && !inSearch
        selectedChip = m
        mood = m
        styleChips()
        centerChip()
        // Re-tapping the active chip forces a fresh load.
        loadMood(m, force = again)
    }

    /** Retry: the open playlist or channel page, the current search, or the mood feed without cache. */
    private fun reload() {
        // Rebuilds a Hit from the fields the Drill keeps so openDrill can fetch the page again;
        // every other field gets an empty string, zero or null.
        val d = drill
        if (d != null) openDrill(
            OnlineRepository.Hit(
                if (d.isChannel) OnlineRepository.HitKind.CHANNEL else OnlineRepository.HitKind.PLAYLIST,
                d.title, "", d.sub, d.thumb, d.url, 0L, null,
            ),
            d.isChannel,
        ) else if (inSearch && lastQuery.isNotEmpty())
            runSearch(lastQuery) else loadMood(mood, force = true)
    }

    /**
     * Pull-to-refresh refreshes in place: offline shows a toast and the list
     * stays put.
     */
    private fun softRefresh() {
        if (!hasInternet()) {
            b.swipe.isRefreshing = false
            Toast.makeText(requireContext(), R.string.online_refresh_offline, Toast.LENGTH_SHORT).show()
            return
        }
        // A search or drill refreshes its first page in place without a skeleton and the feed
        // refetches softly. A search state with no query and no drill has nothing to refresh, so
        // the spinner just stops.
        if (drill != null || (inSearch && lastQuery.isNotEmpty())) refreshHits()
        else if (!inSearch) loadMood(mood, force = true, soft = true)
        else b.swipe.isRefreshing = false
    }

    /**
     * Shows the shelves of [m]: from cache unless [force], else fetched.
     * A [soft] load keeps the current content and skeleton off.
     */
    private fun loadMood(m: OnlineRepository.Mood, force: Boolean = false, soft: Boolean = false) {
        // Cancels the previous content load; the token bump below also makes any load that gets
        // past cancellation drop its result.
        job?.cancel()
        val token = ++loadToken
        // A cached feed renders at once with no network check, so it still shows while offline.
        if (!force) {
            val cached = OnlineRepository.cached(m)
            if (cached != null) {
                b.swipe.isRefreshing = false
                renderShelves(cached)
                return
            }
        }
        // A soft load skips this check because softRefresh already ran it, and a soft failure must
        // not swap the content for the error screen.
        if (!soft && !hasInternet()) {
            showError()
            return
        }
        // The For You mood gets the HOME skeleton; every other mood gets MOOD.
        if (!soft) showLoading(
            if (m.label == "For You") SkeletonLayout.Kind.HOME else SkeletonLayout.Kind.MOOD,
        )
        job = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A null result counts as a failure, the same as an exception below.
                val shelves = OnlineRepository.withDeadline(LOAD_TIMEOUT_MS) {
                    OnlineRepository.loadMood(m, force)
                }
                // The result applies only if the view exists, search has not been entered, the
                // mood is unchanged and no newer loadMood has started.
                if (_b != null && !inSearch && m == mood && token == loadToken) {
                    if (shelves != null) renderShelves(shelves)
                    else loadFailed(soft)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not treated as a load error.
                throw e
            } catch (e: Exception) {
                if (_b != null && !inSearch && m == mood && token == loadToken) loadFailed(soft)
            } finally {
                // A soft load clears the pull indicator even when it has been superseded, since
                // that indicator is still showing from the pull; a regular load clears it only if
                // it is still the latest.
                if (_b != null && (soft || token == loadToken)) {
                    b.swipe.isRefreshing = false
                    b.refreshDots.stop()
                }
            }
        }
    }

    /** Whether the active network reports internet capability. */
    private fun hasInternet(): Boolean {
        // A missing ConnectivityManager counts as online, so the load is attempted; no active
        // network or no capabilities counts as offline. The capability does not prove a server
        // will answer, and startReconnect uses this result to choose between the server hint and
        // the offline hint.
        val cm = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** A failed soft load only toasts; a regular one shows the error screen. */
    private fun loadFailed(soft: Boolean) {
        if (soft) Toast.makeText(
            requireContext(), R.string.online_refresh_failed, Toast.LENGTH_SHORT,
        ).show()
        else showError()
    }

    /** Reloads the first page of the current search or drill in place. */
    private fun refreshHits() {
        job?.cancel()
        // Bumping generation strands any earlier search, drill or next-page load, so none of them
        // can touch the list after this starts.
        val gen = ++generation
        // The query, drill and kind are captured now, so the fetch matches the screen as it was
        // when the refresh started.
        val q = lastQuery
        val d = drill
        val k = kind
        job = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val page = OnlineRepository.withDeadline(LOAD_TIMEOUT_MS) {
                    if (d != null) {
                        if (d.isChannel) OnlineRepository.channelHits(d.url)
                        else OnlineRepository.playlistHits(d.url)
                    } else {
                        OnlineRepository.searchHits(q, k)
                    }
                }
                if (_b != null && gen == generation) {
                    // On failure this only shows a toast, because the old results stay on screen.
                    if (page != null) onFirstPage(page)
                    else Toast.makeText(
                        requireContext(), R.string.online_error_title, Toast.LENGTH_SHORT,
                    ).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (_b != null && gen == generation)
                    Toast.makeText(
                        requireContext(), R.string.online_error_title, Toast.LENGTH_SHORT,
                    ).show()
            } finally {
                // loadingMore is cleared here because a page request from an older generation
                // fails its own generation check and never clears it.
                if (_b != null && gen == generation) {
                    loadingMore = false
                    b.swipe.isRefreshing = false
                }
            }
        }
    }

    /** Enables back handling only while there is something for back to do. */
    private fun syncBack() {
        if (_b == null) return
        // Enabled while a search or a drill is open or the bar is focused or non-empty; otherwise
        // back goes on to the activity.
        backCb.isEnabled = inSearch || b.input.hasFocus() || !b.input.text.isNullOrEmpty()
    }

    /** Focused bar → unfocus; drill → its search (or home); search → home. */
    private fun goBack() {
        if (_b == null) return
        // The order of the cases matters: focus comes first, so with a focused bar inside a
        // search, the first back only drops focus and the keyboard, and a second back leaves the
        // drill or the search.
        when {
            b.input.hasFocus() -> { suggestJob?.cancel(); hideSuggest(); hideKeyboard(); syncBack() }
            // On the feed with typed text, back clears the bar; setQuery writes silently, so
            // onQueryChanged does not run.
            drill == null && !inSearch -> { setQuery(""); hideSuggest(); syncBack() }
            drill != null -> {
                hideKeyboard()
                // A drill opened without a query returns to the feed.
                if (lastQuery.isEmpty()) exitSearch()
                else { drill = null; runSearch(lastQuery) }
            }
            inSearch -> closeSearch()
        }
    }

    /**
     * The full exit used by back: it also clears the bar, the keyboard and the suggestions, then
     * resets search state and reloads the feed the way exitSearch does.
     */
    private fun closeSearch() {
        hideKeyboard(); suggestJob?.cancel(); hideSuggest()
        setQuery("")
        inSearch = false; lastQuery = ""; drill = null
        generation++                       // strand any in-flight page
        hits.clear(); nextPage = null
        syncBack()
        applyChrome(false)
        b.filterScroll.visibility = View.GONE
        b.chipScroll.visibility = View.VISIBLE
        loadMood(mood)
    }

    private fun onQueryChanged(raw: String) {
        if (_b == null) return
        b.btnClear.visibility = if (raw.isNotEmpty()) View.VISIBLE else View.GONE
        // The clear button follows the raw text while the query logic uses the trimmed text, so a
        // bar holding only spaces shows the button but counts as empty.
        val q = raw.trim()
        suggestJob?.cancel()
        // The fetch was already cancelled above, so an older suggestion answer cannot replace the
        // recents shown for an empty bar.
        if (q.isEmpty()) {
            // Clearing the bar returns to the feed.
            if (inSearch) exitSearch()
            refreshSuggest()       // empty → recent searches
            return
        }
        suggestJob = viewLifecycleOwner.lifecycleScope.launch {
            // Debounce: no request per keystroke.
            delay(250)
            // A failed fetch becomes an empty list, which showSuggestions turns into a hidden
            // panel.
            val list = try { OnlineRepository.suggestions(q) } catch (e: Throwable) { emptyList() }
            // Shown only if the bar still has focus and still holds exactly this query, so an
            // answer for older text is ignored.
            if (_b != null && b.input.hasFocus() && b.input.text.toString().trim() == q) {
                lastSuggestFor = q; lastSuggest = list
                showSuggestions(list)
            }
        }
    }

    /** Sets the bar without the TextWatcher acting on the change. */
    private fun setQuery(q: String) {
        // silent is reset right after setText because the TextWatcher runs synchronously inside
        // setText.
        silent = true
        b.input.setText(q)
        b.input.setSelection(q.length)
        silent = false
        b.btnClear.visibility = if (q.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun submit(raw: String) {
        val q = raw.trim()
        if (q.isEmpty()) return
        suggestJob?.cancel()
        hideSuggest()
        hideKeyboard()
        // Each submitted query is recorded in search history and in the taste store before the
        // search runs.
        SearchHistory.add(q)
        TasteStore.searched(q)
        drill = null       // a new search always returns to the list
        runSearch(q)
    }

    // —— Suggestions ——

    private fun hideSuggest() { if (_b != null) b.suggestScroll.visibility = View.GONE }

    /** Playlist pages draw their own header, so the title and search rows hide. */
    private fun applyChrome(playlistPage: Boolean) {
        if (_b == null) return
        b.titleRow.visibility = if (playlistPage) View.GONE else View.VISIBLE
        b.searchRow.visibility = if (playlistPage) View.GONE else View.VISIBLE
    }

    /**
     * The same reset as closeSearch but without touching the bar, the keyboard or the suggestions;
     * used when the bar has just been emptied and by the drill back buttons.
     */
    private fun exitSearch() {
        applyChrome(false)
        inSearch = false; lastQuery = ""; drill = null
        // The bump makes any in-flight search or page load drop its result.
        generation++
        hits.clear(); nextPage = null
        b.filterScroll.visibility = View.GONE
        b.chipScroll.visibility = View.VISIBLE
        loadMood(mood)
        syncBack()
    }

    /** One row shape for recents and suggestions. */
    private fun suggestRow(
        text: String,
        icon: Int,
        removable: Boolean,
        onClick: () -> Unit,
        onRemove: (() -> Unit)? = null,
    ) = ItemSuggestBinding
        .inflate(layoutInflater, b.suggestList, false).apply {
            // `this.` is needed because the parameter named text shadows the binding's text view.
            this.text.text = text
            this.icon.setImageResource(icon)
            btnRemove.visibility = if (removable) View.VISIBLE else View.GONE
            root.setOnClickListener { onClick() }
            // onRemove is null only for suggestion rows, whose remove button is hidden.
            btnRemove.setOnClickListener { onRemove?.invoke() }
        }.root

    private fun showSuggestions(list: List<String>) {
        if (_b == null) return
        b.suggestList.removeAllViews()
        if (list.isEmpty()) { hideSuggest(); return }
        // At most eight suggestions are shown; tapping one writes it silently into the bar and
        // submits it.
        for (s in list.take(8))
            b.suggestList.addView(
                suggestRow(s, R.drawable.ic_search, removable = false,
                    onClick = { setQuery(s); submit(s) }),
            )
        revealSuggest()
    }

    /** Recent searches with a "clear all" header. */
    private fun showHistory() {
        if (_b == null) return
        // Capped at eight rows like suggestions; an empty history hides the panel rather than
        // showing a header on its own.
        val items = SearchHistory.list().take(8)
        b.suggestList.removeAllViews()
        if (items.isEmpty()) { hideSuggest(); return }
        val ctx = requireContext()
        val header = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 4), dp(ctx, 16), 0)
            addView(TextView(ctx).apply {
                text = getString(R.string.search_recent_title)
                setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                textSize = 12f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(TextView(ctx).apply {
                text = getString(R.string.search_clear_all)
                setTextColor(ContextCompat.getColor(ctx, R.color.accent))
                textSize = 12f
                setPadding(dp(ctx, 8), dp(ctx, 4), 0, dp(ctx, 4))
                setOnClickListener {
                    // Clearing all history first asks for confirmation; only the confirm callback
                    // clears the history and hides the panel.
                    PlaylistActions(requireActivity() as AppCompatActivity)
                        .confirm(R.string.search_clear_title, getString(R.string.search_clear_msg),
                            R.string.search_clear_all) {
                            SearchHistory.clear(); hideSuggest()
                        }
                }
            })
        }
        b.suggestList.addView(header)
        // Removing one entry rebuilds the whole list, which hides itself once the last entry is
        // gone.
        for (s in items)
            b.suggestList.addView(
                suggestRow(s, R.drawable.ic_history, removable = true,
                    onClick = { setQuery(s); submit(s) },
                    onRemove = { SearchHistory.remove(s); showHistory() }),
            )
        revealSuggest()
    }

    private fun revealSuggest() {
        if (_b == null) return
        // Fades in only when coming from hidden; while the panel is visible the rows are replaced
        // in place without a new fade.
        if (b.suggestScroll.visibility != View.VISIBLE) {
            b.suggestScroll.alpha = 0f
            b.suggestScroll.visibility = View.VISIBLE
            b.suggestScroll.animate().alpha(1f).setDuration(160).start()
        }
    }

    // —— Loading / error ——

    private fun showLoading(kind: SkeletonLayout.Kind) {
        // Pull-to-refresh is disabled while loading, and a running reconnect loop is cancelled so
        // it cannot call reload over this load.
        b.swipe.isRefreshing = false
        b.swipe.isEnabled = false
        reconnectJob?.cancel()
        b.errorBox.visibility = View.GONE
        b.scroll.visibility = View.GONE
        // A playlist page shows no skeleton.
        if (kind == SkeletonLayout.Kind.PLAYLIST) {
            b.loading.stop(); b.loading.visibility = View.GONE
        } else {
            b.loading.show(kind); b.loading.visibility = View.VISIBLE
        }
    }

    private fun stopSkeleton() = b.loading.stop()

    private fun showContent() {
        stopSkeleton()
        b.swipe.isEnabled = true
        b.loading.visibility = View.GONE
        reconnectJob?.cancel()
        b.errorBox.visibility = View.GONE
        b.scroll.visibility = View.VISIBLE
        // Each render starts at the top; restoreSearch posts its own scroll after this.
        b.scroll.scrollTo(0, 0)
        // Fade the content in.
        b.scroll.alpha = 0f
        b.scroll.animate().alpha(1f).setDuration(220).start()
    }

    private fun showError() {
        // Brings back the title and search rows that a playlist page hides.
        applyChrome(false)
        stopSkeleton()
        b.swipe.isRefreshing = false
        b.swipe.isEnabled = false          // no list to refresh
        b.loading.visibility = View.GONE
        b.errorBox.visibility = View.VISIBLE
        b.scroll.visibility = View.GONE
        startReconnect()
    }

    /** Counts down and retries until a retry finds a connection. */
    private fun startReconnect() {
        reconnectJob?.cancel()
        reconnectJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                // The hint is chosen again each round: the server hint while a network is
                // reported, the offline hint otherwise.
                b.errorHint.setText(
                    if (hasInternet()) R.string.online_error_hint_server
                    else R.string.online_error_hint,
                )
                // Counts from RECONNECT_SECONDS down to 1 at one second each before checking; with
                // 5 the digit reads 5, 4, 3, 2, 1 over five seconds.
                for (n in RECONNECT_SECONDS downTo 1) {
                    b.errorCountdown.text = countdownText(n)
                    delay(1000)
                }
                // Repeats while offline, and ends once checkAgain reloads or the job is cancelled
                // by showLoading, showContent, retryNow or onDestroyView.
                if (checkAgain()) return@launch
            }
        }
    }

    /** Reloads if the device is online; returns whether it did. */
    private suspend fun checkAgain(): Boolean {
        // The reconnecting text stays for 700 ms before the network is checked.
        b.errorCountdown.setText(R.string.online_reconnecting)
        delay(700)
        if (!hasInternet()) return false                  // still offline: keep counting
        // reload leads to showLoading, which cancels reconnectJob, so the loop stops even though
        // this call runs inside it.
        reload()
        return true
    }

    /**
     * The retry button replaces the countdown with an immediate check; if the device is still
     * offline, the countdown loop starts again.
     */
    private fun retryNow() {
        reconnectJob?.cancel()
        reconnectJob = viewLifecycleOwner.lifecycleScope.launch {
            if (!checkAgain()) startReconnect()
        }
    }

    /* Countdown text with the number in the dot font and the accent color. */
    private fun countdownText(n: Int): CharSequence {
        // Highlights the first place the number appears in the formatted text; if it is not found,
        // the text is returned with no spans.
        val head = getString(R.string.online_reconnect_in, n)
        val s = n.toString()
        val i = head.indexOf(s)
        val sb = SpannableStringBuilder(head)
        if (i >= 0) {
            sb.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(requireContext(), R.color.accent),
                ),
                i, i + s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // The dot typeface is enlarged by 4 sp, converted with scaledDensity so it follows the
            // user's font scale.
            sb.setSpan(DotFontSpan(
                Fonts.dot(requireContext()), 4f * resources.displayMetrics.scaledDensity,
            ), i, i + s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    // —— Content ——

    private fun clearContent() {
        // Empties the column and every registry together so renderState never repaints rows that
        // are gone; callers rebuild right after this.
        b.content.removeAllViews()
        resultCard = null; footer = null
        adapters.clear(); coverAdapters.clear()
        pickAdapters.clear(); rowTitles.clear(); searchRows.clear(); hearts.clear()
        plRows.clear()
        hero = null; heroId = -1L
    }

    /** A mood's shelves: the first as section, hero and chart, the rest as cover strips. */
    private fun renderShelves(shelves: List<OnlineRepository.Shelf>) {
        // For You is recognised by its label and drawn by renderHome instead.
        val isHome = mood.label == "For You"
        if (isHome) { renderHome(shelves); return }
        clearContent()
        // The first shelf's first song becomes the hero, its songs two to eight form the ranked
        // chart, and each later shelf becomes a cover strip; e.g. 10 top songs give a hero plus
        // ranks 2 to 8.
        val top = shelves.first()
        val topSongs = top.songs
        // Play all starts the top song with the whole top shelf as the list.
        addSection(top.title) { PlayerState.play(topSongs.first(), topSongs) }
        addHero(topSongs.first(), topSongs)
        if (topSongs.size > 1) addChart(topSongs.drop(1).take(7), firstRank = 2, topSongs)
        for (shelf in shelves.drop(1)) addCovers(shelf)
        // An 8-dp spacer closes the column.
        b.content.addView(View(requireContext()), LinearLayout.LayoutParams(
            1, dp(requireContext(), 8)))
        showContent()
        renderState()
    }

    /** "For You": each shelf drawn in its own style. */
    private fun renderHome(shelves: List<OnlineRepository.Shelf>) {
        clearContent()
        for (s in shelves) when (s.style) {
            OnlineRepository.ShelfStyle.PICKS -> addPicks(s)
            OnlineRepository.ShelfStyle.ARTISTS -> {}
            OnlineRepository.ShelfStyle.COVERS -> addCovers(s)
            OnlineRepository.ShelfStyle.PLAYLISTS -> addPlaylists(s)
            OnlineRepository.ShelfStyle.ROW -> addRow(s)
        }
        b.content.addView(View(requireContext()), LinearLayout.LayoutParams(
            1, dp(requireContext(), 8)))
        showContent()
        renderState()
    }

    /** One filter chip per search kind. */
    private fun buildFilters() {
        val ctx = requireContext()
        filterViews.clear()
        b.filters.removeAllViews()
        // One chip per SearchKind in enum order; filterViews keeps that order so styleFilters can
        // index it.
        OnlineRepository.SearchKind.values().forEach { f ->
            val t = TextView(ctx).apply {
                text = f.label
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                setPadding(dp(ctx, 14), dp(ctx, 7), dp(ctx, 14), dp(ctx, 7))
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.marginEnd = dp(ctx, 4)
                layoutParams = lp
                setOnClickListener { selectKind(f) }
            }
            filterViews.add(t)
            b.filters.addView(t)
        }
        styleFilters()
    }

    private fun styleFilters() {
        if (_b == null) return
        val ctx = requireContext()
        OnlineRepository.SearchKind.values().forEachIndexed { i, f ->
            val on = f == kind
            // The active kind gets a filled pill with on_pill text; the others have no background
            // and primary text.
            filterViews[i].setBackgroundResource(if (on) R.drawable.bg_pill else 0)
            filterViews[i].setTextColor(ContextCompat.getColor(
                ctx, if (on) R.color.on_pill else R.color.text_primary))
        }
    }

    private fun selectKind(k: OnlineRepository.SearchKind) {
        // Picking the active kind on a search list does nothing, but from a drill it leaves the
        // drill and runs the search again with that kind.
        if (k == kind && drill == null) return
        kind = k; drill = null
        styleFilters()
        // With no query yet, the kind is only stored for the next search.
        if (lastQuery.isNotEmpty()) runSearch(lastQuery)
    }

    // —— Suggestions rendering ——

    /** Focused bar: recents when empty, cached suggestions for the same query. */
    private fun refreshSuggest() {
        if (_b == null || !b.input.hasFocus()) return
        val q = b.input.text?.toString().orEmpty().trim()
        when {
            q.isEmpty() -> showHistory()
            q == lastSuggestFor -> showSuggestions(lastSuggest)
            else -> {}   // onQueryChanged owns the fetch
        }
    }

    /**
     * The label is upper-cased; the action button is made visible and wired only when onAll is
     * given.
     */
    private fun addSection(title: String, onAll: (() -> Unit)?) {
        val t = ItemSectionHeaderBinding
            .inflate(layoutInflater, b.content, false)
        t.label.text = title.uppercase()
        onAll?.let { fn -> t.action.visibility = View.VISIBLE
            t.action.setOnClickListener { fn() } }
        b.content.addView(t.root)
    }

    /**
     * Shared setup for horizontal strips: no item animation, no overscroll effect, and padding of
     * 20 dp at the start and 8 dp at the end that items scroll under because clipToPadding is off.
     */
    private fun hList(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val ctx = requireContext()
        val rv = RecyclerView(ctx)
        rv.itemAnimator = null
        rv.layoutManager = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
        rv.clipToPadding = false
        rv.overScrollMode = View.OVER_SCROLL_NEVER
        rv.setPadding(dp(ctx, 20), 0, dp(ctx, 8), 0)
        rv.adapter = adapter
        return rv
    }

    /** Adds a horizontal list at full width. */
    private fun addList(rv: RecyclerView) {
        b.content.addView(rv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
    }

    /** Paged strip of five-song pages with page dots below it. */
    private fun addPicks(shelf: OnlineRepository.Shelf) {
        val ctx = requireContext()
        addSection(shelf.title) { PlayerState.play(shelf.songs.first(), shelf.songs) }
        val w = resources.displayMetrics.widthPixels
        // PicksAdapter gets the screen width, and a tap plays within the whole shelf, not only
        // within its page.
        val adapter = PicksAdapter(w) { PlayerState.tap(it, shelf.songs) }
        // Songs are split into pages of five; e.g. 12 songs give pages of 5, 5 and 2.
        val pages = shelf.songs.chunked(5)
        adapter.submit(pages)
        pickAdapters.add(adapter)
        val lm = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
        val rv = RecyclerView(ctx)
        rv.itemAnimator = null
        rv.layoutManager = lm
        rv.overScrollMode = View.OVER_SCROLL_NEVER
        rv.adapter = adapter
        // One page per swipe.
        PagerSnapHelper().attachToRecyclerView(rv)
        addList(rv)

        // Page dots: the active one is a wide accent pill.
        if (pages.size < 2) return
        // Dots are 6 dp circles; the active one grows to a 22 dp pill through its layout width.
        val active = dp(ctx, 22)
        val inactive = dp(ctx, 6)
        val dots = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER
        }
        // Tapping a dot scrolls the strip to that page.
        val dotViews = pages.indices.map { i ->
            val dot = View(ctx)
            dot.setOnClickListener { rv.smoothScrollToPosition(i) }
            dots.addView(dot, LinearLayout.LayoutParams(inactive, inactive).apply {
                marginStart = dp(ctx, 3); marginEnd = dp(ctx, 3)
            })
            dot
        }
        // shown holds the page last painted, so repeated scroll callbacks for the same page do
        // nothing.
        var shown = -1
        fun paint(page: Int) {
            if (page == shown) return
            shown = page
            dotViews.forEachIndexed { i, v ->
                val on = i == page
                // Each dot gets a fresh rounded background on every paint; a radius of half the
                // inactive size keeps the pill ends round.
                v.background = GradientDrawable().apply {
                    cornerRadius = inactive / 2f
                    setColor(ContextCompat.getColor(ctx,
                        if (on) R.color.accent else R.color.stroke))
                }
                val target = if (on) active else inactive
                val width = v.layoutParams.width
                if (width != target) {
                    // The width animates from its current layout width over 200 ms; each frame
                    // reassigns layoutParams, which requests a new layout.
                    ValueAnimator.ofInt(width, target)
                        .apply {
                            duration = 200
                            addUpdateListener { a ->
                                v.layoutParams = v.layoutParams.apply { this.width = a.animatedValue as Int }
                            }
                        }.start()
                }
            }
        }
        // The first page is shown as active before any scroll.
        paint(0)
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only a fully visible page moves the dots, so a partial swipe keeps the old dot
                // until the snap completes.
                val pos = lm.findFirstCompletelyVisibleItemPosition()
                if (pos != RecyclerView.NO_POSITION) paint(pos)
            }
        })
        b.content.addView(dots, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(ctx, 12) })
    }

    /** Artist row; a tap opens the artist's channel. */
    private fun addArtists(shelf: OnlineRepository.Shelf) {
        addSection(shelf.title, null)
        val adapter = ArtistAdapter {
            openDrill(it, isChannel = true)
        }
        adapter.submit(shelf.hits)
        addList(hList(adapter))
    }

    /** A strip of song covers; a tap plays within the shelf. */
    private fun addCovers(shelf: OnlineRepository.Shelf) {
        addSection(shelf.title) { PlayerState.play(shelf.songs.first(), shelf.songs) }
        // Cover items carry their song, and a tap on an item without a song does nothing.
        val adapter = CoverAdapter({
            it.song?.let { s -> PlayerState.tap(s, shelf.songs) }
        })
        // Item ids are the song ids, and no hit is set.
        adapter.submit(shelf.songs.map { s ->
            CoverItem(s.id, s.title, s.artist, s.artUrl, null, s, null)
        })
        coverAdapters.add(adapter)
        addList(hList(adapter))
    }

    private fun addPlaylists(shelf: OnlineRepository.Shelf) {
        addSection(shelf.title, null)
        // Playlist urls whose songs are being fetched.
        val loading = HashSet<String>()
        // Read by the callbacks after construction.
        lateinit var adapter: CoverAdapter
        // Of the callbacks passed, the second shows the playlist menu for the item's hit, whose
        // action opens its page; the third fetches and plays the playlist; the fourth returns its
        // cached songs or null.
        adapter = CoverAdapter({ }, { item, anchor ->
            item.hit?.let { h -> SongMenu
                .showPlaylist(anchor, h) { openDrill(h, isChannel = false) } }
        }, { item ->
            val url = item.hit?.url
            // loading.add returns false while the same url is still being fetched, so repeated
            // taps start a single fetch; the finally block frees the url even on failure or
            // cancellation.
            if (url != null && loading.add(url)) {
                // The toast shows only when the songs are not cached, meaning a wait is expected.
                if (OnlineRepository.cachedPlaylistSongs(url) == null)
                    Toast.makeText(requireContext(), R.string.osheet_pl_loading,
                        Toast.LENGTH_SHORT).show()
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val songs = OnlineRepository.playlistSongs(url)
                        if (_b != null && !songs.isNullOrEmpty()) {
                            // Plays from the first song with the whole playlist as the list, then
                            // redraws every card.
                            PlayerState.play(songs.first(), songs)
                            adapter.notifyDataSetChanged()
                        }
                    } finally {
                        loading.remove(url)
                    }
                }
            }
        }, { item -> item.hit?.let { OnlineRepository.cachedPlaylistSongs(it.url) } })
        coverAdapters.add(adapter)
        // Item ids come from the url's hash code; no song is set, and the hit is kept for the
        // callbacks.
        adapter.submit(shelf.hits.map { h ->
            CoverItem(h.url.hashCode().toLong(), h.title, h.subtitle, h.thumb, null, null, h)
        })
        // Cards without a song count in their subtitle get their songs fetched.
        for (h in shelf.hits.filter { !it.subtitle.endsWith("songs") }) {
            viewLifecycleOwner.lifecycleScope.launch {
                // Each such fetch redraws all cards when it returns songs; it stays tied to the
                // view lifecycle scope.
                if (OnlineRepository.playlistSongs(h.url) != null) adapter.notifyDataSetChanged()
            }
        }
        addList(hList(adapter))
    }

    // —— Search ——

    private fun runSearch(q: String) {
        // Switches to search chrome first, so even an attempt made offline shows the filters and
        // leaves a back path.
        applyChrome(false)
        inSearch = true
        syncBack()
        lastQuery = q
        b.chipScroll.visibility = View.GONE
        b.filterScroll.visibility = View.VISIBLE
        styleFilters()
        job?.cancel()
        // generation is bumped before the offline check, so a stale result cannot replace the
        // error screen.
        val gen = ++generation
        if (!hasInternet()) { showError(); return }
        showLoading(SkeletonLayout.Kind.RESULTS)
        job = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val page = OnlineRepository.withDeadline(LOAD_TIMEOUT_MS) {
                    OnlineRepository.searchHits(q, kind)
                }
                if (_b == null || gen != generation) return@launch
                // A missing first page is a hard failure that shows the error screen, unlike
                // refreshHits, which keeps the old list.
                if (page != null) onFirstPage(page)
                else showError()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (_b != null && gen == generation) showError()
            }
        }
    }

    /** Opens a playlist or channel as its own page. */
    private fun openDrill(hit: OnlineRepository.Hit, isChannel: Boolean) {
        // From the feed, a drill enters search mode with an empty query and hides both chip rows;
        // back then returns to the feed.
        if (!inSearch) {
            // Opened from the feed without a query.
            inSearch = true
            syncBack()
            lastQuery = ""
            b.chipScroll.visibility = View.GONE
            b.filterScroll.visibility = View.GONE
        }
        // The subtitle is kept as sub, and addPlaylistHero later reads the song total and the
        // owner from it.
        drill = Drill(hit.url, isChannel, hit.title, hit.thumb, hit.subtitle)
        // Channel drills keep the title and search rows; playlist drills hide them in favour of
        // their own header.
        applyChrome(!isChannel)
        job?.cancel()
        val gen = ++generation
        if (!hasInternet()) { showError(); return }
        showLoading(if (isChannel) SkeletonLayout.Kind.CHANNEL else SkeletonLayout.Kind.PLAYLIST)
        job = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val page = OnlineRepository.withDeadline(LOAD_TIMEOUT_MS) {
                    if (isChannel) OnlineRepository.channelHits(hit.url)
                    else OnlineRepository.playlistHits(hit.url)
                }
                if (_b == null || gen != generation) return@launch
                if (page != null) onFirstPage(page) else showError()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (_b != null && gen == generation) showError()
            }
        }
    }

    // —— Pagination ——

    /** The first page replaces all results. */
    private fun onFirstPage(page: OnlineRepository.HitPage) {
        // Replaces all results and the continuation, and clears loadingMore in case a request from
        // an older generation left it set.
        hits.clear()
        hits.addAll(page.hits)
        nextPage = page.next
        loadingMore = false
        renderHits()
    }

    private fun loadMore() {
        // Does nothing without a continuation, while a request is out, outside search, or without
        // a view.
        val page = nextPage ?: return
        if (loadingMore || !inSearch || _b == null) return
        loadingMore = true
        // generation and the drill are captured so the page goes to the list that requested it; a
        // search, drill change or refresh in between bumps generation and the page is dropped.
        val gen = generation
        val current = drill
        showFooter(true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val more = OnlineRepository.withDeadline(LOAD_TIMEOUT_MS) {
                    when {
                        // Search pages re-read lastQuery and kind; every path that changes either
                        // one also bumps generation, so a mismatched page cannot be appended.
                        current == null -> OnlineRepository.searchHits(lastQuery, kind, page)
                        current.isChannel -> OnlineRepository.channelHits(current.url, page)
                        else -> OnlineRepository.playlistHits(current.url, page)
                    }
                }
                // A page from a stale generation is discarded.
                if (gen != generation || _b == null) return@launch
                if (more != null) {
                    // Every new hit joins the list, but on a playlist page only the ones matching
                    // the filter get rows; channels and search show every hit.
                    hits.addAll(more.hits)
                    nextPage = more.next
                    val card = resultCard
                    if (card != null) more.hits
                        .filter { current == null || current.isChannel || plMatches(it) }
                        .forEach { addHitRow(card, it) }
                    // Keeps the playlist count up to date while no total is known.
                    paintPlaylistCount()
                } else nextPage = null        // failed or timed out → end of list
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An error also ends paging, so scrolling does not keep retrying.
                if (gen == generation && _b != null) nextPage = null
            } finally {
                // The flag and footer are reset only for the current generation; a newer load
                // resets them itself.
                if (gen == generation && _b != null) {
                    loadingMore = false
                    showFooter(false)
                    renderState()
                }
            }
        }
    }

    // —— Rendering ——

    /** Playlist hero or channel back row, then the result rows. */
    private fun renderHits() {
        clearContent()
        resultCard = null
        footer = null
        val ctx = requireContext()
        // The chrome follows the drill kind: hidden for playlists, shown for channels and for
        // search.
        val d = drill; applyChrome(d != null && !d.isChannel)

        // A playlist page puts its hero first even when it has no rows, so its back button still
        // works on an empty result.
        if (d != null && !d.isChannel) addPlaylistHero(d)
        else if (d != null) {
            // Channels get a thin back row.
            b.content.addView(TextView(ctx).apply {
                text = "‹  " + getString(R.string.search_back)
                setTextColor(ContextCompat.getColor(ctx, R.color.accent))
                textSize = 12f
                setPadding(dp(ctx, 20), dp(ctx, 12), dp(ctx, 20), dp(ctx, 4))
                // Returns to the search the drill came from, or to the feed when it was opened
                // from the feed.
                setOnClickListener {
                    if (lastQuery.isEmpty()) exitSearch()
                    else { drill = null; runSearch(lastQuery) }
                }
            })
        }

        // The empty state follows any drill header, and the query appears in the hint only when
        // there is one.
        if (hits.isEmpty()) {
            // Empty state.
            b.content.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(ctx, 32), dp(ctx, 96), dp(ctx, 32), 0)
                addView(ImageView(ctx).apply {
                    setImageResource(R.drawable.ic_search_none)
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO     // the text below says it
                }, LinearLayout.LayoutParams(dp(ctx, 56), dp(ctx, 56)))
                addView(TextView(ctx).apply {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    textSize = 18f
                    text = Sheets
                        .dotted(ctx, getString(R.string.search_no_results_title))
                    setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(ctx, 14)
                })
                if (lastQuery.isNotEmpty()) addView(TextView(ctx).apply {
                    text = getString(R.string.search_no_results_hint, lastQuery)
                    setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                    textSize = 12f
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(ctx, 8)
                })
            })
            showContent()
            return
        }

        // Playlist rows sit in a padded card; search and channel rows have no card background and
        // tighter side margins.
        val pl = d != null && !d.isChannel
        // The playlist hero already names the page.
        if (d != null && !pl) addHeader(d.title)
        val card = newCard()
        if (pl) {
            card.setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
            (card.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(ctx, 10)
        } else {
            // Search and channel results: no card background.
            card.background = null
            (card.layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = dp(ctx, 12)
                marginEnd = dp(ctx, 8)
                topMargin = dp(ctx, 8)
            }
        }
        // Rows go through addHitRow, so the first page and later pages choose row styles the same
        // way.
        hits.forEach { addHitRow(card, it) }
        b.content.addView(card)
        resultCard = card      // later pages append here
        b.content.addView(View(ctx), LinearLayout.LayoutParams(
            1, dp(ctx, 8)))
        showContent()
        renderState()
    }

    /** Whether [h] matches the playlist filter by title or artist. */
    internal fun plMatches(h: OnlineRepository.Hit) =
        plQuery.isEmpty()
            || h.title.contains(plQuery, true) || h.artist.contains(plQuery, true)

    /**
     * Returns songs only, so play all and shuffle leave out playlist, channel and video hits and
     * follow the current filter.
     */
    private fun plVisible(): List<OnlineRepository.Hit> {
        return hits.filter {
            it.kind == OnlineRepository.HitKind.SONG
                && plMatches(it)
        }
    }

    // —— Playlist hero ——

    private fun addPlaylistHero(d: Drill) {
        val ctx = requireContext()
        val hb = ViewPlaylistHeroBinding.inflate(layoutInflater, b.content, false)
        plHero = hb
        plQuery = ""                       // fresh screen → no stale filter
        hb.screenTitle.useDot()
        hb.screenTitle.text = Sheets
            .dotted(ctx, getString(R.string.playlist_caps))

        hb.albumName.text = d.title
        // The subtitle may hold a "<n> songs" part (the total) and an owner.
        val meta = d.sub.split(" • ").filter { it.isNotBlank() }
        // e.g. sub "Some Owner • 50 songs" splits into two parts: the part ending in "songs" gives
        // plTotal 50, and the first other part that is not "Album" becomes the artist line.
        val countPart = meta.firstOrNull { it.endsWith("songs") }
        // A count that does not parse, such as "1,200 songs", leaves -1.
        plTotal = countPart?.substringBefore(' ')?.toLongOrNull() ?: -1L
        val artist = meta.firstOrNull { it != countPart && it != "Album" }.orEmpty()
        hb.albumArtist.text = artist
        hb.albumArtist.visibility = if (artist.isNotEmpty()) View.VISIBLE else View.GONE
        paintPlaylistCount()

        // The same thumbnail is loaded twice at different sizes: 512 for the cover and 128 for the
        // spinning disc.
        ArtLoader.loadUrl(hb.cover, d.thumb, 512)
        ArtLoader.loadUrl(hb.discArt, d.thumb, 128)
        // The songs header row hides when the page has no hits.
        hb.songsRow.visibility = if (hits.isEmpty()) View.GONE else View.VISIBLE

        // No count in the subtitle: fetch the total.
        if (plTotal < 0) {
            val url = d.url
            // When a total arrives, it replaces the count of loaded rows.
            viewLifecycleOwner.lifecycleScope.launch {
                val total = OnlineRepository.playlistCount(url)
                if (_b != null && total != null) {
                    plTotal = total
                    paintPlaylistCount()
                }
            }
        }

        // Same back rule as the channel back row: back to the search, or to the feed when there
        // was no query.
        hb.btnBack.setOnClickListener {
            if (lastQuery.isEmpty()) exitSearch()
            else { drill = null; runSearch(lastQuery) }
        }
        hb.btnPlayAll.setOnClickListener {
            // Play all and shuffle use only the visible songs, so with a filter typed they play
            // the filtered set.
            val songs = plVisible().mapNotNull { it.song }
            if (songs.isNotEmpty()) PlayerState.playOrToggle(songs)
        }
        hb.btnShuffleAll.setOnClickListener {
            val songs = plVisible().mapNotNull { it.song }
            if (songs.isNotEmpty()) PlayerState.shuffleAll(songs)
        }

        hb.btnSearch.setOnClickListener { togglePlaylistSearch() }
        hb.btnClear.setOnClickListener { hb.plInput.setText("") }
        hb.plInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b4: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The filter is trimmed, and each change rebuilds the rows from the hits already
                // loaded.
                plQuery = s?.toString()?.trim().orEmpty()
                hb.btnClear.visibility = if (plQuery.isNotEmpty()) View.VISIBLE else View.GONE
                refilterPlaylist()
            }
        })

        b.content.addView(hb.root)
        // The spin starts as soon as the hero is added; onStop cancels it and onStart restarts it
        // while the hero is attached.
        startPlaylistSpin()
    }

    /** Spins the disc: one full turn per 14 seconds, forever. */
    private fun startPlaylistSpin() {
        // Any previous spin is cancelled first, so at most one animator drives the disc.
        plSpin?.cancel()
        plHero?.discArt?.let {
            plSpin = ObjectAnimator.ofFloat(it, View.ROTATION, 0f, 360f).apply {
                duration = 14_000; repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator(); start()
            }
        }
    }

    /** Track count: the known total, else the song rows loaded so far. */
    internal fun paintPlaylistCount() {
        val h = plHero ?: return
        // e.g. plTotal 42 shows 42 even with 20 rows loaded; with plTotal -1 and 20 song rows it
        // shows 20.
        val n: Int = if (plTotal >= 0) plTotal.toInt()
            else hits.count { it.kind == OnlineRepository.HitKind.SONG }
        h.albumMeta.text = if (n == 1) getString(R.string.album_songs_one)
            else getString(R.string.album_songs, n)
        // A count of zero hides the meta line.
        h.albumMeta.visibility = if (n > 0) View.VISIBLE else View.GONE
        // Without a filter the label shows the total; with a filter it counts the visible matching
        // songs.
        h.songsLabel.text = if (plQuery.isEmpty())
            getString(R.string.section_songs, n)
        else getString(R.string.section_results, plVisible().size)
    }

    private fun togglePlaylistSearch() {
        val h = plHero ?: return
        val open = h.searchBar.visibility != View.VISIBLE
        h.searchBar.visibility = if (open) View.VISIBLE else View.GONE
        if (open) {
            h.plInput.requestFocus()
            h.plInput.post {
                if (_b == null) return@post
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
                // The call is posted so the field already holds focus when the keyboard is requested.
                imm.showSoftInput(h.plInput, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            h.plInput.setText("")                    // the watcher refilters
            endEditing(h.plInput, b.root)
        }
    }

    /** Filters the loaded playlist rows in place, without a re-fetch. */
    private fun refilterPlaylist() {
        val h = plHero ?: return
        val card = resultCard ?: return
        // The hero block is hidden while a filter is typed.
        h.heroBlock.visibility = if (plQuery.isEmpty()) View.VISIBLE else View.GONE
        card.removeAllViews()
        // Only the row registries are emptied along with the card, so renderState repaints just
        // the rows that are rebuilt below.
        rowTitles.clear(); searchRows.clear(); hearts.clear(); plRows.clear()
        // plMatches also keeps non-song hits, and addHitRow draws those in the generic row style.
        hits.filter { plMatches(it) }.forEach { addHitRow(card, it) }
        paintPlaylistCount()
        renderState()
    }

    /** Playlist page row: art with now-playing dim and bars, title/artist, duration, ⋮. */
    private fun addPlaylistRow(card: LinearLayout, hit: OnlineRepository.Hit) {
        val row = ItemArtistSongBinding.inflate(layoutInflater, card, false)
        val s = OnlineRepository.songOf(hit)
        row.title.text = hit.title
        row.artist.text = hit.artist
        // Duration text is shown only for a positive duration.
        row.duration.text = if (hit.durationMs > 0) listDuration(s) else ""
        val cur = PlayerState.current
        // The current song is matched by id; the dim and the bars show on it, and the bars animate
        // only while playing.
        val isCur = cur?.id == s.id
        row.artDim.visibility = if (isCur) View.VISIBLE else View.GONE
        row.playing.visibility = if (isCur) View.VISIBLE else View.GONE
        row.playing.setPlaying(isCur && PlayerState.isPlaying)
        plRows.add(s.id to row)
        ArtLoader.load(row.art, s, 128)

        // Adds 14 dp to the start padding, sets the end padding to 6 dp and removes the vertical
        // padding.
        row.root.setPadding(row.root.paddingLeft + dp(requireContext(), 14), 0, dp(requireContext(), 6), 0)
        // A tap plays this song with every loaded song hit as the list, not only the filtered
        // ones.
        row.root.setOnClickListener { PlayerState.tap(s, hits.mapNotNull { it.song }) }
        row.btnMore.setOnClickListener { SongMenu.show(it, s) }

        rowTitles.add(s.id to row.title)
        card.addView(row.root)
    }

    /** One result row; playlists and channels open their page instead of playing. */
    internal fun addHitRow(card: LinearLayout, hit: OnlineRepository.Hit) {
        val d = drill
        // Song hits on a playlist page get playlist rows, song hits anywhere else get pick-style
        // rows, and every other kind falls through to the generic row below.
        if (d != null && !d.isChannel && hit.kind == OnlineRepository.HitKind.SONG) {
            addPlaylistRow(card, hit)
            return
        }
        if (hit.kind == OnlineRepository.HitKind.SONG) {
            addPickStyleRow(card, hit)
            return
        }
        val r = ItemSearchSongBinding.inflate(layoutInflater, card, false)
        val s = OnlineRepository.songOf(hit)
        r.title.text = hit.title
        // Generic rows show the subtitle under the title and hide the overflow button.
        r.artist.text = hit.subtitle
        r.duration.text = if (hit.durationMs > 0) listDuration(s) else ""
        ArtLoader.load(r.art, s, 128)
        r.btnMore.visibility = View.GONE

        when (hit.kind) {
            OnlineRepository.HitKind.SONG -> {
                r.root.setOnClickListener {
                    PlayerState.tap(s, hits.mapNotNull { it.song })
                }
                rowTitles.add(s.id to r.title)
            }
            // A video is passed to play alone, with no list.
            OnlineRepository.HitKind.VIDEO -> {
                r.root.setOnClickListener { PlayerState.play(s) }
            }
            // Playlist and channel rows open their drill page instead of playing.
            OnlineRepository.HitKind.PLAYLIST ->
                r.root.setOnClickListener { openDrill(hit, isChannel = false) }
            OnlineRepository.HitKind.CHANNEL ->
                r.root.setOnClickListener { openDrill(hit, isChannel = true) }
        }
        card.addView(r.root)
    }

    /** Song result row with heart, download and ⋮ actions. */
    private fun addPickStyleRow(card: LinearLayout, hit: OnlineRepository.Hit) {
        val ctx = requireContext()
        val r = ItemPickRowBinding
            .inflate(layoutInflater, card, false)
        val s = OnlineRepository.songOf(hit)
        r.title.text = hit.title
        // Falls back to the artist when the subtitle is blank.
        r.artist.text = hit.subtitle.ifBlank { hit.artist }
        r.meta.text = buildString {
            append(getString(R.string.online_stream_meta))
            // The bitrate is appended only when spec display is on and the song reports a positive
            // value; e.g. 160 adds " • 160 kbps" after the stream label.
            if (SettingsStore.showSpecs && s.bitrateKbps > 0)
                append(" • ").append(s.bitrateKbps).append(" kbps")
        }
        r.duration.text = if (hit.durationMs > 0) listDuration(s) else ""
        ArtLoader.load(r.art, s, 128)
        paintPickHeart(s, r, ctx)
        // Registered so renderState repaints this heart when favorites change elsewhere.
        hearts.add(s to r.btnFav)
        r.btnFav.setOnClickListener {
            PlayerState.toggleFavorite(s)
            // Repainted right after the toggle instead of waiting for a state callback.
            paintPickHeart(s, r, ctx)
        }
        r.btnDownload.setOnClickListener { SongMenu.download(it, s) }
        r.btnMore.setOnClickListener { SongMenu.show(it, s) }
        r.root.setOnClickListener { PlayerState.tap(s, hits.mapNotNull { it.song }) }
        // The initial now-playing look; renderState later updates the bars, duration and
        // background through searchRows.
        val cur = PlayerState.current
        val on = cur?.id == s.id
        r.playing.visibility = if (on) View.VISIBLE else View.GONE
        r.playing.setPlaying(on && PlayerState.isPlaying)
        r.duration.visibility = if (on) View.GONE else View.VISIBLE
        r.root.setBackgroundResource(
            if (on) R.drawable.bg_lib_row_on else 0,
        )
        r.title.setTextColor(ContextCompat.getColor(ctx, if (on)
            R.color.accent else R.color.text_primary))
        searchRows.add(s.id to r)
        card.addView(r.root)
    }

    private fun paintPickHeart(
        s: Song,
        r: ItemPickRowBinding,
        ctx: Context,
    ) {
        // Icon and tint both follow the favorite flag: a filled accent heart when saved, an
        // outline in secondary color otherwise.
        val fav = PlayerState.isFavorite(s)
        r.btnFav.setImageResource(if (fav)
            R.drawable.ic_heart_filled
        else R.drawable.ic_heart)
        ImageViewCompat.setImageTintList(
            r.btnFav, ColorStateList.valueOf(
                ContextCompat.getColor(ctx, if (fav) R.color.accent
                else R.color.text_secondary)))
    }

    /** Shows [anchor] and makes it open a one-item popup that runs [action]. */
    private fun moreMenu(anchor: View, titleRes: Int, action: () -> Unit) {
        anchor.visibility = View.VISIBLE
        anchor.setOnClickListener {
            val m = PopupMenu(requireContext(), anchor)
            m.menu.add(0, 1, 0, titleRes)
            m.setOnMenuItemClickListener { action(); true }
            m.show()
        }
    }

    /** Adds or removes the "loading more" skeleton at the end of the content. */
    internal fun showFooter(show: Boolean) {
        if (_b == null) return
        // Any existing footer is removed first, so at most one exists and hiding it is just this
        // removal.
        footer?.let { b.content.removeView(it) }
        footer = null
        if (!show) return
        val ctx = requireContext()
        val sk = SkeletonLayout(ctx)
        sk.show(SkeletonLayout.Kind.MORE)
        b.content.addView(sk, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(ctx, 8) })
        footer = sk
    }

    private fun addHeader(text: String) {
        // Upper-cased label with 20 dp side margins; used for channel titles and for row shelves
        // on For You.
        val h = ItemSearchSectionBinding.inflate(layoutInflater, b.content, false)
        h.label.text = text.uppercase()
        (h.root.layoutParams as ViewGroup.MarginLayoutParams).apply {
            marginStart = dp(requireContext(), 20)
            marginEnd = dp(requireContext(), 20)
        }
        b.content.addView(h.root)
    }

    private fun addHero(song: Song, list: List<Song>) {
        val h = ItemOnlineHeroBinding.inflate(layoutInflater, b.content, false)
        h.title.text = song.title
        h.artist.text = song.artist
        // The badge depends on the mood label: Trending gets its own badge, every other mood gets
        // the pick badge.
        h.badge.setText(
            if (mood.label == "Trending") R.string.online_hero_badge
            else R.string.online_hero_pick,
        )
        // Hero art is requested at 640, larger than the 128 used for row art.
        ArtLoader.load(h.art, song, 640)
        // The whole card and its play button play the song within the shelf.
        val tap = View.OnClickListener { PlayerState.tap(song, list) }
        h.root.setOnClickListener(tap)
        h.btnPlay.setOnClickListener(tap)
        h.btnMore.setOnClickListener { SongMenu.show(it, song) }
        // Kept with the song id so renderState can switch this play button for this song.
        hero = h
        heroId = song.id
        b.content.addView(h.root)
    }

    private fun addChart(songs: List<Song>, firstRank: Int, list: List<Song>) {
        val ctx = requireContext()
        val card = newCard()
        card.setPadding(0, dp(ctx, 4), 0, dp(ctx, 4))
        (card.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(ctx, 10)
        songs.forEachIndexed { i, s ->
            val row = ItemChartRowBinding
                .inflate(layoutInflater, card, false)
            // Ranks count up from firstRank; with firstRank 2 the rows read 2 to 8, and only 2 and
            // 3 take the accent color.
            val rank = firstRank + i
            row.rank.text = rank.toString()
            // Top three ranks in the accent color.
            if (rank <= 3) row.rank.setTextColor(ContextCompat.getColor(ctx, R.color.accent))
            row.title.text = s.title
            row.artist.text = s.artist
            row.duration.text = listDuration(s)
            // The duration hides for zero or unknown lengths.
            row.duration.visibility = if (s.durationMs > 0) View.VISIBLE else View.GONE
            ArtLoader.load(row.art, s, 128)
            paintChartHeart(s, row, ctx)
            hearts.add(s to row.btnFav)
            row.btnFav.setOnClickListener {
                PlayerState.toggleFavorite(s)
                paintChartHeart(s, row, ctx)
            }
            row.btnDownload.setOnClickListener { SongMenu.download(it, s) }
            row.btnMore.setOnClickListener { SongMenu.show(it, s) }
            // A tap plays with the full shelf list, which includes the hero song.
            row.root.setOnClickListener { PlayerState.tap(s, list) }
            // The title and heart are registered so renderState can recolor them.
            rowTitles.add(s.id to row.title)
            card.addView(row.root)
        }
        b.content.addView(card)
    }

    /** Filled accent heart when saved. */
    private fun paintChartHeart(
        s: Song,
        row: ItemChartRowBinding,
        ctx: Context,
    ) {
        val fav = PlayerState.isFavorite(s)
        row.btnFav.setImageResource(if (fav)
            R.drawable.ic_heart_filled
        else R.drawable.ic_heart)
        ImageViewCompat.setImageTintList(
            row.btnFav, ColorStateList.valueOf(
                ContextCompat.getColor(ctx, if (fav) R.color.accent
                else R.color.text_secondary)))
    }

    private fun addRow(shelf: OnlineRepository.Shelf) {
        addHeader(shelf.title)
        // Row shelves use FeaturedAdapter, registered in adapters so renderState repaints it.
        val adapter = FeaturedAdapter({ PlayerState.tap(it, shelf.songs) })
        adapter.submit(shelf.songs)
        adapters.add(adapter)
        addList(hList(adapter))
    }

    /**
     * A vertical card with 20 dp side margins and a 4 dp top margin; callers change its padding,
     * margins or background afterwards through the params object set here.
     */
    private fun newCard(): LinearLayout {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.bg_card)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.setMargins(dp(ctx, 20), dp(ctx, 4), dp(ctx, 20), 0) }
        }
    }

    // —— Player state ——

    internal fun renderState() {
        // Repaints the playback marks on everything registered, from PlayerState's current song
        // and playing flag; it runs on each PlayerState change while started and after each
        // render.
        if (_b == null) return
        val cur = PlayerState.current
        // -1 when nothing is playing.
        val curId = cur?.id ?: -1L
        val playing = PlayerState.isPlaying
        adapters.forEach { it.setState(curId, playing) }
        coverAdapters.forEach { it.setState(curId, playing) }
        pickAdapters.forEach { it.setState(curId, playing) }
        val ctx = requireContext()
        rowTitles.forEach { (id, v) ->
            v.setTextColor(ContextCompat.getColor(ctx,
                if (id == curId) R.color.accent else R.color.text_primary))
        }
        searchRows.forEach { (id, r) ->
            val on = id == curId
            r.playing.visibility = if (on) View.VISIBLE else View.GONE
            r.playing.setPlaying(on && playing)
            r.duration.visibility = if (on) View.GONE else View.VISIBLE
            r.root.setBackgroundResource(
                if (on) R.drawable.bg_lib_row_on else 0,
            )
        }
        plRows.forEach { (id, row) ->
            val on = id == curId
            row.artDim.visibility = if (on) View.VISIBLE else View.GONE
            row.playing.visibility = if (on) View.VISIBLE else View.GONE
            row.playing.setPlaying(on && playing)
        }
        hero?.let {
            it.btnPlay.setPlayPause(heroId == curId && playing)
        }
        // Hearts re-read favorites on every pass, so toggles made from menus or other screens show
        // here.
        hearts.forEach { (s, v) ->
            val fav = PlayerState.isFavorite(s)
            v.setImageResource(if (fav)
                R.drawable.ic_heart_filled
            else R.drawable.ic_heart)
            ImageViewCompat.setImageTintList(
                v, ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, if (fav) R.color.accent
                    else R.color.text_secondary)))
        }
    }

    private fun hideKeyboard() { if (_b != null) endEditing(b.input, b.root) }

    /** Dot font, enlarged by [extraPx], for the countdown digit. */
    private class DotFontSpan(private val face: Typeface, private val extraPx: Float) :
        MetricAffectingSpan() {
        /**
         * Applied for both drawing and measuring, so the layout makes room for the larger digit.
         */
        override fun updateDrawState(tp: TextPaint) = apply(tp)
        override fun updateMeasureState(tp: TextPaint) = apply(tp)
        private fun apply(tp: TextPaint) {
            tp.typeface = face
            // Adds to the size the text already has instead of setting a fixed size.
            tp.textSize += extraPx
        }
    }

    private companion object {
        /** Deadline for a single network load. */
        const val LOAD_TIMEOUT_MS = 30_000L
        /** How long the error screen waits between attempts. */
        const val RECONNECT_SECONDS = 5
    }
}
