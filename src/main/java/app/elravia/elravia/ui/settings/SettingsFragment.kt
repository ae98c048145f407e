/*
 * Builds the settings screen: seven collapsible cards of setting rows, each row tied to a value in
 * SettingsStore or StreamUi, with every card's header summary rebuilt whenever one of its values
 * changes. onViewCreated does the wiring in a fixed order: bind the rows, group them into
 * ExpandCard instances so that opening one closes the others, set up each row through the small
 * helpers at the end of the class, fill the summaries, then start background sizing of the caches
 * and the library. Long tasks lock their row, run on a plain Thread or a repository callback, and
 * finish on the UI thread. Every finishing step checks _b first so it never touches a destroyed
 * view, and flags such as clearing, scanning and checkingUpdate turn away repeat taps while a task
 * is running.
 */
package app.elravia.elravia.ui.settings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import app.elravia.elravia.R
import app.elravia.elravia.data.CacheStore
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.data.UpdateChecker
import app.elravia.elravia.databinding.FragmentSettingsBinding
import app.elravia.elravia.databinding.ItemSettingHeadBinding
import app.elravia.elravia.databinding.ItemSettingRowBinding
import app.elravia.elravia.databinding.ItemSettingWideBinding
import app.elravia.elravia.playback.StreamCache
import app.elravia.elravia.ui.common.SpringValue
import app.elravia.elravia.ui.common.afterFirstFrame
import app.elravia.elravia.ui.common.dp
import app.elravia.elravia.ui.common.useDot
import app.elravia.elravia.ui.library.PlaylistActions
import app.elravia.elravia.ui.player.EqualizerSheet
import app.elravia.elravia.ui.player.SleepSheet
import app.elravia.elravia.ui.player.UpdateSheet
import app.elravia.elravia.widget.WidgetUpdater

class SettingsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. The accessor below throws once this is
     * null, so every delayed or background callback tests _b == null before it uses b or a row
     * binding.
     */
    private var _b: FragmentSettingsBinding? = null
    private val b get() = _b!!
    /**
     * Holds the cards in the order they are added in onViewCreated. The close-the-others callbacks
     * and the stop() calls in onDestroyView both walk this list.
     */
    private val cards = ArrayList<ExpandCard>()
    /**
     * Stopped and cleared in onDestroyView, together with the cards.
     */
    private val segSprings = ArrayList<SpringValue>()

    /**
     * Assigned only in onViewCreated. The summary helpers (playbackSummary, customSummary and the
     * rest) dereference these, so they must not run before the grouping step.
     */
    private lateinit var playback: ExpandCard
    private lateinit var streaming: ExpandCard
    private lateinit var controls: ExpandCard
    private lateinit var appearance: ExpandCard
    private lateinit var custom: ExpandCard
    private lateinit var library: ExpandCard
    private lateinit var storage: ExpandCard

    /**
     * Stores the binding in _b before returning the root, so b is usable from onViewCreated
     * onward.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FragmentSettingsBinding.inflate(inflater, container, false).also { _b = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before any SettingsStore read below; each row takes its initial selection from the
        // store as it is being set up.
        SettingsStore.init(requireContext())
        b.title.useDot()
        b.aboutTitle.useDot(); b.aboutTitle.isAllCaps = true
        b.title.text = getString(R.string.settings_title)

        // These rows share the ItemSettingRowBinding layout. The theme, now-playing and start-tab
        // rows use the wide layout, which has a multi-option seg control.
        val rowGapless   = bindRow(b.rowGapless.root)
        val rowPause     = bindRow(b.rowPause.root)
        val rowSwipe     = bindRow(b.rowSwipe.root)
        val rowSleep     = bindRow(b.rowSleep.root)
        val rowEq        = bindRow(b.rowEq.root)
        val rowStreamWifi  = bindRow(b.rowStreamWifi.root)
        val rowStreamCell  = bindRow(b.rowStreamCell.root)
        val rowStreamStart = bindRow(b.rowStreamStart.root)
        val rowStreamCodec  = bindRow(b.rowStreamCodec.root)
        val rowStreamBuffer = bindRow(b.rowStreamBuffer.root)
        val rowStreamCache  = bindRow(b.rowStreamCache.root)
        val rowStreamQuota  = bindRow(b.rowStreamQuota.root)
        val rowDock      = bindRow(b.rowDock.root)
        val rowHaptic    = bindRow(b.rowHaptic.root)
        val rowTheme     = ItemSettingWideBinding.bind(b.rowTheme.root)
        val rowMini      = bindRow(b.rowMini.root)
        val rowNow       = ItemSettingWideBinding.bind(b.rowNow.root)
        val rowSpecs     = bindRow(b.rowSpecs.root)
        val rowHd        = bindRow(b.rowHd.root)
        val rowDur       = bindRow(b.rowDur.root)
        val rowPlays     = bindRow(b.rowPlays.root)
        val rowEndless   = bindRow(b.rowEndless.root)
        val rowPlayerSpecs = bindRow(b.rowPlayerSpecs.root)
        val rowStartTab  = ItemSettingWideBinding.bind(b.rowStartTab.root)
        val rowShort     = bindRow(b.rowShort.root)
        val rowRescan    = bindRow(b.rowRescan.root)
        val rowFolders   = bindRow(b.rowFolders.root)
        // Kept in fields and not as locals because refreshCache, clearCache, startRescan and
        // librarySummary update these rows long after onViewCreated has returned.
        cacheRow     = bindRow(b.rowCache.root)
        streamDataRow = bindRow(b.rowStreamData.root)
        val rowClearAll  = bindRow(b.rowClearAll.root)
        rescanRow = rowRescan
        foldersRow = rowFolders

        // Each row root is cast to LinearLayout, so a row whose root is any other view type throws
        // ClassCastException here.
        fun group(card: View, head: View, body: ViewGroup, icon: Int, title: Int, vararg r: View): ExpandCard =
            ExpandCard(card, ItemSettingHeadBinding.bind(head), body, r.map { it as LinearLayout }, icon, title)
        playback   = group(b.playbackCard, b.playbackHead.root, b.playbackBody, R.drawable.ic_playback, R.string.settings_playback,
            rowGapless.root, rowPause.root, rowSwipe.root, rowSleep.root, rowEq.root)
        streaming  = group(b.streamCard, b.streamHead.root, b.streamBody, R.drawable.ic_stream, R.string.settings_stream,
            rowStreamWifi.root, rowStreamCell.root, rowStreamStart.root, rowStreamCodec.root, rowStreamBuffer.root,
            rowStreamCache.root, rowStreamQuota.root)
        controls   = group(b.controlsCard, b.controlsHead.root, b.controlsBody, R.drawable.ic_controls, R.string.settings_controls,
            rowDock.root, rowHaptic.root)
        appearance = group(b.appearanceCard, b.appearanceHead.root, b.appearanceBody, R.drawable.ic_palette, R.string.settings_appearance,
            rowTheme.root, rowMini.root, rowNow.root)
        custom     = group(b.customCard, b.customHead.root, b.customBody, R.drawable.ic_layout_dashboard, R.string.settings_custom,
            rowSpecs.root, rowHd.root, rowDur.root, rowPlays.root, rowEndless.root, rowPlayerSpecs.root, rowStartTab.root)
        library    = group(b.libraryCard, b.libraryHead.root, b.libraryBody, R.drawable.ic_folder_line, R.string.settings_library,
            rowShort.root, rowRescan.root, rowFolders.root)
        storage    = group(b.storageCard, b.storageHead.root, b.storageBody, R.drawable.ic_storage_line, R.string.settings_storage,
            cacheRow.root, streamDataRow.root, rowClearAll.root)
        // All seven cards must be in the list before the onOpen loop that follows. Each card's
        // callback closes every other card found by reference identity, so a card added after the
        // loop would not be closed when another opens.
        cards.add(storage); cards.add(playback); cards.add(streaming); cards.add(custom)
        cards.add(library); cards.add(controls); cards.add(appearance)
        // one leaf open at a time: open a card and the others collapse
        for (c in cards) c.onOpen = { cards.forEach { it.takeIf { o -> o !== c }?.close() } }

        // Each toggle callback first writes the store and then rebuilds its card's summary, so the
        // header text matches the new value straight away.
        toggleRow(rowGapless, R.drawable.ic_gapless, R.string.settings_gapless, R.string.settings_gapless_sub,
            SettingsStore.gapless) { SettingsStore.gapless = it; playbackSummary() }
        toggleRow(rowPause, R.drawable.ic_headphones_line, R.string.settings_pause_disconnect, R.string.settings_pause_disconnect_sub,
            SettingsStore.pauseOnDisconnect) { SettingsStore.pauseOnDisconnect = it; playbackSummary() }
        toggleRow(rowSwipe, R.drawable.ic_swipe, R.string.settings_swipe, R.string.settings_swipe_sub,
            SettingsStore.swipeChange) { SettingsStore.swipeChange = it; playbackSummary() }
        // Sleep and equalizer only open their sheets; nothing is stored from this screen.
        actionRow(rowSleep, R.drawable.ic_timer, R.string.settings_sleep, R.string.settings_sleep_sub,
            R.string.settings_set) { SleepSheet(requireActivity() as AppCompatActivity).show() }
        actionRow(rowEq, R.drawable.ic_equalizer, R.string.settings_eq, R.string.settings_eq_sub,
            R.string.settings_adjust) { EqualizerSheet(requireActivity() as AppCompatActivity).show() }
        setupStreaming(rowStreamWifi, rowStreamCell, rowStreamStart, rowStreamCodec, rowStreamBuffer, rowStreamCache, rowStreamQuota)
        // With segRow the first option maps to true, so picking "snappy" (index 0) stores
        // dockSnappy = true.
        segRow(rowDock, R.drawable.ic_dock, R.string.settings_dock, R.string.settings_dock_sub,
            R.string.settings_snappy, R.string.settings_normal, SettingsStore.dockSnappy) { SettingsStore.dockSnappy = it; controlsSummary() }
        toggleRow(rowHaptic, R.drawable.ic_haptic, R.string.settings_haptic, R.string.settings_haptic_sub,
            SettingsStore.haptics) { SettingsStore.haptics = it; controlsSummary() }
        // The activity and the application context are captured before posting. The delayed
        // lambdas therefore never call requireActivity later, which would throw once the fragment
        // is detached. The widget refresh goes through a main-looper Handler and not through
        // b.root, so it does not depend on the view still being attached when its 700 ms delay
        // ends.
        wideRow(rowTheme, R.drawable.ic_moon, R.string.settings_theme, R.string.settings_theme_sub,
            listOf(R.string.settings_system, R.string.settings_light, R.string.settings_dark), SettingsStore.theme) {
            SettingsStore.theme = it; appearanceSummary()
            val choice = it; val act = requireActivity(); val app = requireContext().applicationContext
            // The 380 ms delay puts the store write and the summary update ahead of the theme
            // change.
            b.root.postDelayed({
                ThemeSwitch.change(act, choice)
                Handler(Looper.getMainLooper()).postDelayed({ WidgetUpdater.refresh(app) }, 700)
            }, 380)
        }
        segRow(rowMini, R.drawable.ic_disc, R.string.settings_mini, R.string.settings_mini_sub,
            R.string.settings_vinyl_disc, R.string.settings_album_art, SettingsStore.miniVinyl, hPad = 9) { SettingsStore.miniVinyl = it; appearanceSummary() }
        // Compacts the text of the vinyl/album-art row, which is also built with the narrower hPad
        // of 9 in place of the default 12.
        oneLine(rowMini)
        wideRow(rowNow, R.drawable.ic_album_style, R.string.settings_now, R.string.settings_now_sub,
            listOf(R.string.settings_style_cover, R.string.settings_style_vinyl,
                   R.string.settings_style_turntable, R.string.settings_style_cassette),
            SettingsStore.nowPlayingStyle) { SettingsStore.nowPlayingStyle = it; appearanceSummary() }
        toggleRow(rowSpecs, R.drawable.ic_file_music, R.string.settings_specs, R.string.settings_specs_sub,
            SettingsStore.showSpecs) { SettingsStore.showSpecs = it; customSummary() }
        toggleRow(rowHd, R.drawable.ic_hq, R.string.settings_hd, R.string.settings_hd_sub,
            SettingsStore.hdBadge) { SettingsStore.hdBadge = it; customSummary() }
        toggleRow(rowDur, R.drawable.ic_clock, R.string.settings_duration, R.string.settings_duration_sub,
            SettingsStore.showDuration) { SettingsStore.showDuration = it; customSummary() }
        toggleRow(rowPlays, R.drawable.ic_play, R.string.settings_plays, R.string.settings_plays_sub,
            SettingsStore.showPlays) { SettingsStore.showPlays = it; customSummary() }
        toggleRow(rowEndless, R.drawable.ic_infinity, R.string.settings_endless, R.string.settings_endless_sub,
            SettingsStore.endlessScroll) { SettingsStore.endlessScroll = it; customSummary() }
        toggleRow(rowPlayerSpecs, R.drawable.ic_album_style, R.string.settings_player_specs, R.string.settings_player_specs_sub,
            SettingsStore.playerSpecs) { SettingsStore.playerSpecs = it; customSummary() }
        // Changing the start tab only writes the store; none of the summary helpers reads
        // startTab.
        wideRow(rowStartTab, R.drawable.ic_pin, R.string.settings_start_tab, R.string.settings_start_tab_sub,
            listOf(R.string.tab_home, R.string.tab_favorites, R.string.tab_library, R.string.tab_online),
            SettingsStore.startTab) { SettingsStore.startTab = it }
        // library: minimum track duration filter
        val minOpts = listOf(0, 30, 60)
        // Built inline and not with toggleRow because this pill has three options, while toggleRow
        // always offers two.
        rowShort.icon.setImageResource(R.drawable.ic_library)
        rowShort.line1.setText(R.string.settings_short)
        rowShort.line2.setText(R.string.settings_short_sub)
        rowShort.toggle.isVisible = false; rowShort.segN.isVisible = true
        // A stored value outside minOpts makes indexOf return -1, and coerceAtLeast falls back to
        // index 0 (Off). For example, a stored 45 selects Off.
        rowShort.segN.setOptions(listOf(R.string.settings_off, R.string.settings_s30, R.string.settings_s60),
            minOpts.indexOf(SettingsStore.minTrackSec).coerceAtLeast(0), false)
        oneLine(rowShort)
        // The pill index maps back to seconds, so index 2 stores 60. The library is then loaded
        // again and republished through reloadLibrary(rescan = true).
        rowShort.segN.onSelect = { SettingsStore.minTrackSec = minOpts[it]; reloadLibrary(rescan = true) }
        // A sub of 0 leaves line2 as it is; librarySummary fills it later with the song count and
        // the folder filter state.
        actionRow(rowRescan, R.drawable.ic_refresh_line, R.string.settings_rescan, 0, R.string.settings_rescan_btn) { startRescan() }
        actionRow(rowFolders, R.drawable.ic_folder_line, R.string.settings_folders, 0, R.string.settings_configure) { showFolderFilters() }
        // storage: generated cache, the offline stream store and all app data
        actionRow(cacheRow, R.drawable.ic_trash_line, R.string.settings_cache, 0, R.string.settings_cache_btn) { clearCache() }
        actionRow(streamDataRow, R.drawable.ic_cloud_down, R.string.settings_stream_data, 0, R.string.settings_stream_data_btn) { askClearStream() }
        actionRow(rowClearAll, R.drawable.ic_trash_line, R.string.settings_all_data, R.string.settings_all_data_sub,
            R.string.settings_all_data_btn) { askClearAll() }

        // Fills every summary once from the stored values. shownSongs is still -1 here, so the
        // library summary is written directly and does not animate.
        playbackSummary(); controlsSummary(); appearanceSummary(); customSummary(); librarySummary()
        // If the package lookup throws or versionName is null, the version reads as an empty
        // string and is still formatted into the label.
        val ver = runCatching { requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName }.getOrNull().orEmpty()
        b.aboutVersion.text = getString(R.string.settings_version, ver)
        // updates section hosts the manual "check for updates"
        b.updatesVersion.text = getString(R.string.settings_version, ver)
        b.updatesButton.setText(R.string.settings_check)
        b.updatesButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
        b.updatesButton.setOnClickListener { checkForUpdates() }
        b.shareRow.setOnClickListener { shareApp() }
        b.shareButton.setOnClickListener { shareApp() }
        // The two legal pages open in an in-app Custom Tab; the three profile links below go to
        // whatever app handles a plain VIEW intent.
        b.linkPrivacy.setOnClickListener { openInApp("https://legal.example/elravia-legal/privacy.html") }
        b.linkTerms.setOnClickListener { openInApp("https://legal.example/elravia-legal/terms.html") }
        b.linkFacebook.setOnClickListener { openLink("https://www.facebook.com/ExampleDev") }
        b.linkX.setOnClickListener { openLink("https://x.com/ExampleDev") }
        b.linkGithub.setOnClickListener { openLink("https://github.com/ExampleDev") }
        // Library stats and store sizes are requested through afterFirstFrame rather than inline
        // during view setup.
        afterFirstFrame { reloadLibrary(); refreshCache() }
    }

    private fun bindRow(v: View) = ItemSettingRowBinding.bind(v)

    /**
     * Sends the share text as a text/plain ACTION_SEND wrapped in a chooser titled with
     * settings_share.
     */
    private fun shareApp() {
        val text = getString(R.string.settings_share_text)
        startActivity(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
        }.let { Intent.createChooser(it, getString(R.string.settings_share)) })
    }

    /**
     * Turns away taps while a check is in flight. The callback clears the flag before its _b
     * check, so a result that arrives after the view is gone still allows a later check.
     */
    private var checkingUpdate = false
    private fun checkForUpdates() {
        if (checkingUpdate) return
        checkingUpdate = true
        b.updatesButton.setText(R.string.update_checking)
        UpdateChecker.check(requireContext()) { r ->
            checkingUpdate = false
            if (_b == null) return@check
            b.updatesButton.setText(R.string.settings_check)
            // If the fragment has no activity any more, the result is dropped without any message.
            // Available opens UpdateSheet, UpToDate shows a toast with the current version, and
            // any other result shows the failure toast.
            val act = activity as? AppCompatActivity ?: return@check
            when (r) {
                is UpdateChecker.Result.Available -> UpdateSheet(act).show(r.info, r.current)
                is UpdateChecker.Result.UpToDate -> Toast.makeText(act, getString(R.string.update_latest, r.current), Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(act, R.string.update_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Open a (legal) URL in a themed in-app Custom Tab; fall back to [openLink]. */
    private fun openInApp(url: String) {
        // The tab's toolbar takes the app's bg colour. Any exception from building or launching
        // the tab, for example when no browser can host it, makes ok false and falls back to
        // openLink.
        val bar = ContextCompat.getColor(requireContext(), R.color.bg)
        val ok = runCatching {
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder().setToolbarColor(bar).build())
                .setShowTitle(true).build().launchUrl(requireContext(), Uri.parse(url))
        }.isSuccess
        if (!ok) openLink(url)
    }
    /**
     * Any exception from startActivity, such as no app able to handle the URL, is swallowed and
     * the tap does nothing.
     */
    private fun openLink(url: String) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }

    private lateinit var cacheRow: ItemSettingRowBinding
    private lateinit var streamDataRow: ItemSettingRowBinding
    private lateinit var rescanRow: ItemSettingRowBinding
    private lateinit var foldersRow: ItemSettingRowBinding
    /**
     * Each flag is set when its clear starts and reset in its finish step; the matching ask/clear
     * method returns early while it is true.
     */
    private var clearing = false
    private var clearingStream = false
    /**
     * The last stream-store size passed to showStream. storageSummary reads it so that cache
     * updates keep the stream part of the storage header current.
     */
    private var streamBytes = 0L

    /** Size both on-disk stores off the UI thread (safe to re-run), then show the stream
     *  store on its row and the cache on its row and in the storage summary. */
    private fun refreshCache() {
        // Both sizes are read on one background thread, and a size that throws counts as 0.
        val app = requireContext().applicationContext
        Thread {
            val size = runCatching { CacheStore.size(app) }.getOrDefault(0L)
            val stream = runCatching { StreamCache.size(app) }.getOrDefault(0L)
            // showStream runs before showCache because showCache builds the storage summary, which
            // reads the streamBytes that showStream has just set.
            activity?.runOnUiThread { if (_b != null) { showStream(stream); showCache(size) } }
        }.start()
    }

    /**
     * Joins the cache text and the stream store text. For example, "Occupied 12 MB" becomes
     * "Occupied 12 MB • " followed by settings_summary_stream filled with the formatted
     * streamBytes.
     */
    private fun storageSummary(occupied: String) =
        storage.summary("$occupied • " + getString(R.string.settings_summary_stream, CacheStore.format(streamBytes)))

    private fun showStream(bytes: Long) {
        streamBytes = bytes
        // A size of 0 or less shows the empty-store message rather than a zero byte count.
        streamDataRow.line2.text = if (bytes > 0) getString(R.string.settings_occupied, CacheStore.format(bytes))
        else getString(R.string.settings_stream_data_empty)
    }

    /** Confirm before deleting the offline stream store. */
    private fun askClearStream() {
        // Measures the store again before asking. If it is empty, the row is reset to empty and a
        // toast is shown without any dialog. Otherwise the confirm dialog quotes the size and runs
        // clearStream only when the user confirms.
        if (clearingStream) return
        val act = activity as? AppCompatActivity ?: return
        val app = act.applicationContext
        // size check off the UI thread, then the confirm dialog
        Thread {
            val size = runCatching { StreamCache.size(app) }.getOrDefault(0L)
            // Posted through the captured activity, not requireActivity, because the fragment may
            // have been detached while the size was being read.
            act.runOnUiThread {
                if (_b == null) return@runOnUiThread
                if (size <= 0L) {
                    showStream(0L)
                    Toast.makeText(act, R.string.settings_stream_data_empty, Toast.LENGTH_SHORT).show()
                } else {
                    PlaylistActions(act).confirm(
                        R.string.settings_stream_data_title,
                        getString(R.string.settings_stream_data_msg, CacheStore.format(size)),
                        R.string.settings_stream_data_btn, R.drawable.ic_cloud_down, ::clearStream)
                }
            }
        }.start()
    }

    /**
     * Reentry is guarded twice, in askClearStream and again here, since a dialog may already be
     * open when a clear starts.
     */
    private fun clearStream() {
        if (clearingStream) return
        clearingStream = true
        val app = requireContext().applicationContext
        val row = streamDataRow
        val started = SystemClock.uptimeMillis()
        // Locks the row and widens the pill to 84 dp while the "clearing" label and the ticking
        // size are shown.
        row.action.isEnabled = false; row.root.isClickable = false
        row.action.minWidth = dp(requireContext(), 84)
        row.action.text = getString(R.string.settings_clearing)
        row.line2.text = getString(R.string.settings_clearing)
        Thread {
            // before, freed and after are each read separately, and any one that throws becomes 0.
            // They feed the tick-down animation and the final freed message.
            val before = runCatching { StreamCache.size(app) }.getOrDefault(0L)
            val freed = runCatching { StreamCache.clear(app) }.getOrDefault(0L)
            val after = runCatching { StreamCache.size(app) }.getOrDefault(0L)
            // Keeps the clearing state on screen for at least 800 ms. If the clear took 300 ms the
            // thread sleeps 500 ms; if it took 1200 ms, wait is -400 and it does not sleep.
            val wait = 800 - (SystemClock.uptimeMillis() - started)
            Thread.sleep(if (wait > 0) wait else 0)
            activity?.runOnUiThread { finishClearStream(before, after, freed) }
        }.start()
    }

    /**
     * The flag resets before the _b check so that, even with the view gone, the next clear is not
     * blocked.
     */
    private fun finishClearStream(before: Long, after: Long, freed: Long) {
        clearingStream = false
        if (_b == null) return
        val row = streamDataRow
        row.action.text = getString(R.string.settings_rescan_done)
        // Animates the shown size from before to after over 650 ms with deceleration. For example,
        // 50 MB to 0 passes through values such as 30 MB and 8 MB. When the animation ends the row
        // shows the amount freed, or the empty message if nothing was freed.
        ValueAnimator.ofFloat(before.toFloat(), after.toFloat()).apply {
            duration = 650; interpolator = DecelerateInterpolator()
            addUpdateListener {
                if (_b == null) return@addUpdateListener
                row.line2.text = getString(R.string.settings_occupied, CacheStore.format((it.animatedValue as Float).toLong()))
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (_b == null) return
                    row.line2.text = if (freed > 0) getString(R.string.settings_cache_freed, CacheStore.format(freed))
                    else getString(R.string.settings_stream_data_empty)
                }
            })
            start()
        }
        // After 1800 ms, well past the 650 ms animation, the pill gets back its label and natural
        // width, input is unlocked, and refreshCache reads the sizes on disk again.
        row.action.postDelayed({
            if (_b == null) return@postDelayed
            row.action.setText(R.string.settings_stream_data_btn)
            row.action.minWidth = 0
            row.action.isEnabled = true; row.root.isClickable = true
            refreshCache()
        }, 1800)
    }

    /** ⚠ Erase everything: asks the system to clear all app data after a confirm. */
    private fun askClearAll() {
        val act = activity as? AppCompatActivity ?: return
        // API level 29 (Q) and above use one confirm message, and older releases use
        // settings_all_data_msg_old.
        val msg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) R.string.settings_all_data_msg
                  else R.string.settings_all_data_msg_old
        PlaylistActions(act).confirm(
            R.string.settings_all_data_title, getString(msg), R.string.settings_all_data_btn,
            R.drawable.ic_trash_line) {
            // system-owned wipe; the call kills the process on success. If it fails,
            // a toast reports it.
            val am = act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Counts as success only if the call returns true. A false result or a thrown
            // exception (which getOrNull turns into null) both lead to the failure toast.
            val ok = runCatching { am.clearApplicationUserData() }.getOrNull() == true
            if (!ok) Toast.makeText(act, R.string.settings_all_data_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The same occupied text goes to both the storage header and the cache row.
     */
    private fun showCache(bytes: Long) {
        val occupied = getString(R.string.settings_occupied, CacheStore.format(bytes))
        storageSummary(occupied)
        cacheRow.line2.text = occupied
    }

    /**
     * Follows the same lock, clear in background, pad, then finish sequence as clearStream, but
     * against CacheStore and with a 1000 ms minimum.
     */
    private fun clearCache() {
        if (clearing) return
        clearing = true
        val app = requireContext().applicationContext
        val row = cacheRow
        val started = SystemClock.uptimeMillis()
        // lock + widen the action pill so the occupied size can tick down calmly
        row.action.isEnabled = false; row.root.isClickable = false
        row.action.minWidth = dp(requireContext(), 84)
        row.action.text = getString(R.string.settings_clearing)
        row.line2.text = getString(R.string.settings_clearing)
        Thread {
            val before = runCatching { CacheStore.size(app) }.getOrDefault(0L)
            val freed = runCatching { CacheStore.clear(app) }.getOrDefault(0L)
            val after = runCatching { CacheStore.size(app) }.getOrDefault(0L)
            // For example, a clear that took 250 ms sleeps 750 ms before finishClear is posted.
            val wait = 1000 - (SystemClock.uptimeMillis() - started)
            Thread.sleep(if (wait > 0) wait else 0)
            activity?.runOnUiThread { finishClear(before, after, freed) }
        }.start()
    }

    /**
     * Resets clearing even when the view is gone, for the same reason as finishClearStream.
     */
    private fun finishClear(before: Long, after: Long, freed: Long) {
        clearing = false
        if (_b == null) return
        val row = cacheRow
        row.action.text = getString(R.string.settings_rescan_done)
        // number ticks down; re-enable the pill after a beat
        ValueAnimator.ofFloat(before.toFloat(), after.toFloat()).apply {
            duration = 650; interpolator = DecelerateInterpolator()
            addUpdateListener {
                if (_b == null) return@addUpdateListener
                val n = (it.animatedValue as Float).toLong()
                row.line2.text = getString(R.string.settings_occupied, CacheStore.format(n))
                // The storage header follows each ticked value. After the end listener swaps the
                // row text to the freed message, the header keeps the last ticked size until
                // refreshCache runs 1800 ms later.
                storageSummary(row.line2.text.toString())
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (_b == null) return
                    row.line2.text = if (freed > 0) getString(R.string.settings_cache_freed, CacheStore.format(freed))
                    else getString(R.string.settings_cache_clean)
                }
            })
            start()
        }
        // pivotX 0 anchors the scale at the left edge, so the text grows from 96% back to full
        // width over 300 ms without shifting its start.
        row.line2.scaleX = 0.96f; row.line2.pivotX = 0f
        row.line2.animate().scaleX(1f).setDuration(300).start()
        row.action.postDelayed({
            if (_b == null) return@postDelayed
            row.action.setText(R.string.settings_cache_btn)
            row.action.minWidth = 0
            row.action.isEnabled = true; row.root.isClickable = true
            refreshCache()   // pick up the settled size
        }, 1800)
    }

    /**
     * The running song-count animation, if any. It is cancelled whenever librarySummary runs again
     * so that two animators never write the same views.
     */
    private var countAnim: ValueAnimator? = null
    /**
     * -1 means no count has been shown yet; librarySummary does not animate from that state.
     */
    private var shownSongs = -1
    /**
     * Number of distinct non-empty folder strings, set by reloadLibrary and read by
     * librarySummaryText.
     */
    private var folderTotal = 0

    /**
     * For example, with a 30-second minimum, 135 songs and 4 folders this joins the min part, the
     * songs part and the folders part with " • ".
     */
    private fun librarySummaryText(songs: Int): String {
        val min = SettingsStore.minTrackSec
        val minPart = if (min > 0) getString(R.string.settings_summary_min, min) else getString(R.string.settings_summary_no_min)
        return minPart + " • " + getString(R.string.settings_summary_songs, songs) + " • " + getString(R.string.settings_summary_folders, folderTotal)
    }

    /** Refresh the library summary. With [animate], when the song count changed and no scan
     *  is running, the shown number counts to the new value. */
    private fun librarySummary(animate: Boolean = false) {
        // Cancelling an Android ValueAnimator also fires its onAnimationEnd, so the previous
        // animator writes its own final count once before this call writes over it.
        val songs = SongRepository.cached.size
        val from = shownSongs
        countAnim?.cancel(); countAnim = null
        // Animates only on request, after a count has been shown, when the count has changed, and
        // while no scan is running; otherwise the scan's progress text on the rescan row would be
        // overwritten. For example, going from 120 to 135 songs counts up over 500 ms.
        if (animate && from >= 0 && from != songs && !scanning) {
            countAnim = ValueAnimator.ofInt(from, songs).apply {
                duration = 500; interpolator = DecelerateInterpolator()
                addUpdateListener { if (_b == null) return@addUpdateListener
                    val n = it.animatedValue as Int
                    library.summary(librarySummaryText(n))
                    rescanRow.line2.text = getString(R.string.settings_songs_found, n) }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if (_b == null) return
                        library.summary(librarySummaryText(songs))
                        rescanRow.line2.text = getString(R.string.settings_songs_found, songs)
                    }
                })
                start()
            }
        } else {
            library.summary(librarySummaryText(songs))
            rescanRow.line2.text = getString(R.string.settings_songs_found, songs)
        }
        // Set to the target at once, even while the animation is still running, so the next call
        // compares against the final count.
        shownSongs = songs
        val excluded = SettingsStore.excludedFolders; val included = SettingsStore.includedFolders
        // With no folder filters the row reads "all folders". Otherwise, for example, 2 excluded
        // and 1 included give both parts joined by " • ".
        foldersRow.line2.text = if (excluded.isEmpty() && included.isEmpty()) getString(R.string.settings_folders_all)
        else listOfNotNull(
            if (excluded.isNotEmpty()) getString(R.string.ff_sum_black, excluded.size) else null,
            if (included.isNotEmpty()) getString(R.string.ff_sum_white, included.size) else null
        ).joinToString(" • ")
    }

    /** Stats for the summary line, computed off the UI thread. With [rescan] the library is
     *  reloaded and the new list is published. */
    private fun reloadLibrary(rescan: Boolean = false) {
        // Everything inside runCatching may fail without notice; the summary is still refreshed
        // afterwards from whatever SongRepository.cached holds.
        val app = requireContext().applicationContext
        Thread {
            runCatching {
                // read the snapshot already in memory unless we're rescanning or it's empty
                if (rescan || SongRepository.everything.isEmpty()) {
                    val songs = SongRepository.load(app)
                    // Empty folder strings are mapped to null and dropped before the distinct
                    // count, so folders "A", "A", "" and "B" give 2.
                    folderTotal = SongRepository.everything.mapNotNull { it.folder.ifEmpty { null } }.distinct().size
                    // The loaded list is published only for a rescan. The load that runs just
                    // because the snapshot is empty only feeds the folder count.
                    if (rescan) SongRepository.publish(songs)
                } else {
                    folderTotal = SongRepository.everything.mapNotNull { it.folder.ifEmpty { null } }.distinct().size
                }
            }
            // Requests the animated summary; librarySummary still skips the animation on the first
            // count or while a scan is running.
            activity?.runOnUiThread { if (_b != null) librarySummary(animate = true) }
        }.start()
    }

    private var scanning = false

    /** Rescan the library, reporting progress (%) from the scanner's callback. */
    private fun startRescan() {
        // before is recorded now so finishRescan can count from the old total and not from the
        // progress text.
        if (scanning) return
        scanning = true
        val ctx = requireContext()
        val started = SystemClock.uptimeMillis()
        val before = SongRepository.cached.size
        val row = rescanRow
        // lock the row and give the status pill a little room so "N%" ticking reads calmly
        row.action.isEnabled = false; row.root.isClickable = false
        row.action.minWidth = dp(ctx, 96)
        row.action.text = getString(R.string.settings_scanning)
        row.line2.text = getString(R.string.settings_scanning)
        SongRepository.rescan(ctx, { done, total ->
            if (_b == null || !scanning || total <= 0) return@rescan
            row.action.text = "${done * 100 / total}%"
            row.line2.text = getString(R.string.settings_scanning_progress, done, total)
        }) { songs, diff ->
            // hold the "Scanning" state a beat minimum, then settle with the final count
            val wait = 500 - (SystemClock.uptimeMillis() - started)
            row.root.postDelayed({ finishRescan(before, songs, diff) }, if (wait > 0) wait else 0)
        }
    }

    /**
     * scanning resets before the _b check, so progress callbacks stop updating and a new rescan is
     * allowed even if the view is gone.
     */
    private fun finishRescan(before: Int, after: Int, diff: Int) {
        scanning = false
        if (_b == null) return
        val row = rescanRow
        // count-up to the new total; fold the diff into the label so the final state reads sentence-style
        row.action.text = getString(R.string.settings_rescan_done)
        // Counts the found number from before to after over 600 ms. At the end, diff picks the
        // wording: 5 gives the new-songs message with after and 5, -3 gives the gone message with
        // 3, and 0 gives the plain count.
        ValueAnimator.ofInt(before, after).apply {
            duration = 600; interpolator = DecelerateInterpolator()
            addUpdateListener {
                if (_b == null) return@addUpdateListener
                row.line2.text = getString(R.string.settings_songs_found, it.animatedValue)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (_b == null) return
                    row.line2.text = when {
                        diff > 0 -> getString(R.string.settings_songs_found_new, after, diff)
                        diff < 0 -> getString(R.string.settings_songs_found_gone, after, -diff)
                        else -> getString(R.string.settings_songs_found, after)
                    }
                }
            })
            start()
        }
        // a soft settle so the count never snaps into place
        row.line2.scaleX = 0.96f; row.line2.pivotX = 0f
        row.line2.animate().scaleX(1f).setDuration(300).start()
        // Called after scanning is false, so the summary update it triggers may animate and the
        // folder count is recomputed.
        reloadLibrary()
        // settle back to the neutral "Rescan" pill after a calm beat, unlocking input
        row.action.postDelayed({
            if (_b == null) return@postDelayed
            row.action.setText(R.string.settings_rescan_btn)
            row.action.minWidth = 0
            row.action.isEnabled = true; row.root.isClickable = true
        }, 1600)
    }

    private fun showFolderFilters() {
        val act = activity as? AppCompatActivity ?: return
        // When the sheet calls back, the library is reloaded with rescan so the new folder filters
        // take effect in the published list.
        FolderFilterSheet(act).show { reloadLibrary(rescan = true) }
    }

    /**
     * Lists the short label of each enabled display option in a fixed order; with all six off, the
     * summary reads settings_nothing_shown.
     */
    private fun customSummary() {
        val on = ArrayList<String>()
        if (SettingsStore.showSpecs) on.add(getString(R.string.settings_short_specs))
        if (SettingsStore.hdBadge) on.add(getString(R.string.settings_short_hd))
        if (SettingsStore.showDuration) on.add(getString(R.string.settings_short_duration))
        if (SettingsStore.showPlays) on.add(getString(R.string.settings_short_plays))
        if (SettingsStore.endlessScroll) on.add(getString(R.string.settings_short_endless))
        if (SettingsStore.playerSpecs) on.add(getString(R.string.settings_short_player))
        custom.summary(if (on.isEmpty()) getString(R.string.settings_nothing_shown) else on.joinToString(" • "))
    }

    /** Finite-option wide-row setup; writes back its option index. */
    private fun wideRow(r: ItemSettingWideBinding, icon: Int, title: Int, sub: Int,
                        choices: List<Int>, current: Int, onSel: (Int) -> Unit) {
        // onSel receives the index into choices, and each caller stores that index in
        // SettingsStore as it is.
        r.icon.setImageResource(icon); r.line1.setText(title); r.line2.setText(sub)
        r.seg.setOptions(choices, current, true)
        r.seg.onSelect = onSel
    }

    /**
     * Both lists must match the order used by the wideRow calls for theme and style, since the
     * stored value is an index into them.
     */
    private fun appearanceSummary() {
        val theme = listOf(R.string.settings_system, R.string.settings_light, R.string.settings_dark)
        val styles = listOf(R.string.settings_style_cover, R.string.settings_style_vinyl,
            R.string.settings_style_turntable, R.string.settings_style_cassette)
        val mini = getString(if (SettingsStore.miniVinyl) R.string.settings_vinyl_disc else R.string.settings_album_art)
        // coerceIn clamps stored indexes that are out of range. For example, a theme of 5 shows
        // Dark and a style of -1 shows Cover.
        appearance.summary(getString(R.string.settings_theme) + ": " +
            getString(theme[SettingsStore.theme.coerceIn(0, 2)]) + " • " +
            mini + " • " + getString(styles[SettingsStore.nowPlayingStyle.coerceIn(0, 3)]))
    }

    /** Header-only card (no inner rows) whose summary shows [sub]. */
    private fun headerOnly(head: View, icon: Int, title: Int, sub: Int) {
        // Built with a null body and no rows. Adding the card to cards means onDestroyView stops
        // it.
        val c = ExpandCard(head, ItemSettingHeadBinding.bind(head), null, emptyList(), icon, title)
        c.summary(getString(sub))
        cards.add(c)
    }

    /** Per-network streaming quality + start/codec/buffer/quota — flat rows, each opening its
     *  option sheet. Values refresh on pick. */
    private fun setupStreaming(wifi: ItemSettingRowBinding, cell: ItemSettingRowBinding,
                               start: ItemSettingRowBinding, codec: ItemSettingRowBinding,
                               buffer: ItemSettingRowBinding, cache: ItemSettingRowBinding,
                               quota: ItemSettingRowBinding) {
        // refresh is a local function that reads every option list and the current indexes again,
        // rebuilds all six value rows and the streaming summary, and runs again from each sheet
        // callback after the new index is stored.
        val act = requireActivity() as AppCompatActivity
        val ctx = requireContext()
        fun refresh() {
            val q = StreamUi.quality(ctx)
            val st = StreamUi.start(ctx); val cd = StreamUi.codec(ctx)
            val bf = StreamUi.buffer(ctx); val qt = StreamUi.quota()
            streamingValue(wifi, R.drawable.ic_wifi, R.string.stream_wifi, q[StreamUi.wifi].desc, q[StreamUi.wifi].pill) {
                StreamSheets.quality(act, R.drawable.ic_wifi, R.string.stream_wifi, R.string.stream_wifi_sheet, q, StreamUi.wifi) { StreamUi.wifi = it; refresh() }
            }
            streamingValue(cell, R.drawable.ic_cell, R.string.stream_cell, q[StreamUi.cell].desc, q[StreamUi.cell].pill) {
                StreamSheets.quality(act, R.drawable.ic_cell, R.string.stream_cell, R.string.stream_cell_sheet, q, StreamUi.cell) { StreamUi.cell = it; refresh() }
            }
            streamingValue(start, R.drawable.ic_playback, R.string.stream_start, st[StreamUi.start].desc, st[StreamUi.start].pill) {
                StreamSheets.choice(act, R.string.stream_start, st, StreamUi.start) { StreamUi.start = it; refresh() }
            }
            streamingValue(codec, R.drawable.ic_cpu, R.string.stream_codec, cd[StreamUi.codec].desc, cd[StreamUi.codec].pill) {
                StreamSheets.choice(act, R.string.stream_codec, cd, StreamUi.codec) { StreamUi.codec = it; refresh() }
            }
            streamingValue(buffer, R.drawable.ic_hourglass, R.string.stream_buffer, bf[StreamUi.buffer].desc, bf[StreamUi.buffer].pill) {
                StreamSheets.choice(act, R.string.stream_buffer, bf, StreamUi.buffer) { StreamUi.buffer = it; refresh() }
            }
            // The quota row shows the selected option's title both in its sub-line template and on
            // the pill.
            streamingValue(quota, R.drawable.ic_database, R.string.stream_quota,
                getString(R.string.stream_quota_limit, qt[StreamUi.quota].title), qt[StreamUi.quota].title) {
                StreamSheets.choice(act, R.string.stream_quota, qt, StreamUi.quota) { StreamUi.quota = it; refresh() }
            }
            // The streaming header summarises only the Wi-Fi quality, the cellular quality and the
            // start option's pill text.
            streaming.summary(
                getString(R.string.stream_summary_wifi, q[StreamUi.wifi].title) + " • " +
                getString(R.string.stream_summary_cell, q[StreamUi.cell].title) + " • " +
                st[StreamUi.start].pill)
        }
        refresh()
        // Set up once, outside refresh, because the cache toggle does not depend on the option
        // lists and feeds no summary.
        toggleRow(cache, R.drawable.ic_cloud_down, R.string.stream_cache, R.string.stream_cache_sub,
            StreamUi.cache) { StreamUi.cache = it }
    }

    /** Mount a value row: icon + title, description on the sub-line, value pill on the right.
     *  Tapping the pill or the row opens the row's sheet. */
    private fun streamingValue(r: ItemSettingRowBinding, icon: Int, title: Int, sub: String,
                               pill: String, onClick: () -> Unit) {
        // Calling this again from refresh replaces both click listeners, since setOnClickListener
        // keeps only the last one set, so handlers do not pile up.
        r.icon.setImageResource(icon); r.line1.setText(title); r.line2.text = sub
        r.toggle.isVisible = false; r.action.isVisible = true
        r.action.text = pill
        r.action.setOnClickListener { onClick() }
        r.root.setOnClickListener { onClick() }
    }

    /**
     * Rebuilt after each playback toggle from the three stored flags, each mapped to its own on or
     * off phrase.
     */
    private fun playbackSummary() {
        val g = getString(if (SettingsStore.gapless) R.string.settings_summary_gapless_on else R.string.settings_summary_gapless_off)
        val p = getString(if (SettingsStore.pauseOnDisconnect) R.string.settings_summary_pause_on else R.string.settings_summary_pause_off)
        val s = getString(if (SettingsStore.swipeChange) R.string.settings_summary_swipe_on else R.string.settings_summary_swipe_off)
        playback.summary("$g • $p • $s")
    }

    private fun controlsSummary() {
        val d = getString(if (SettingsStore.dockSnappy) R.string.settings_summary_snappy else R.string.settings_summary_normal)
        val h = getString(if (SettingsStore.haptics) R.string.settings_summary_haptics_on else R.string.settings_summary_haptics_off)
        controls.summary("$d • $h")
    }

    /**
     * Index 0 is Off and index 1 is On, so onSelect maps 1 to true. The row tap computes 1 -
     * selectedIndex, which flips 0 to 1 and 1 to 0.
     */
    private fun toggleRow(r: ItemSettingRowBinding, icon: Int, title: Int, sub: Int, initial: Boolean, onSet: (Boolean) -> Unit) {
        r.icon.setImageResource(icon); r.line1.setText(title); r.line2.setText(sub)
        r.toggle.isVisible = false
        r.segN.isVisible = true   // flat off/on pill instead of the switch
        r.segN.setOptions(listOf(R.string.settings_off, R.string.settings_on), if (initial) 1 else 0, false)
        r.segN.onSelect = { onSet(it == 1) }
        // tapping anywhere on the row selects the other half of the pill
        r.root.setOnClickListener { r.segN.select(1 - r.segN.selectedIndex) }
    }

    /**
     * A sub of 0 leaves line2 as it is for callers that fill it in later. Both the pill and the
     * row run the same onClick.
     */
    private fun actionRow(r: ItemSettingRowBinding, icon: Int, title: Int, sub: Int, push: Int, onClick: () -> Unit) {
        r.icon.setImageResource(icon); r.line1.setText(title)
        if (sub != 0) r.line2.setText(sub)
        r.toggle.isVisible = false; r.action.isVisible = true; r.action.setText(push)
        r.action.setOnClickListener { onClick() }
        r.root.setOnClickListener { onClick() }
    }

    /** Binary chip row: `first` selects [a], otherwise [b]. */
    private fun segRow(r: ItemSettingRowBinding, icon: Int, title: Int, sub: Int,
                       a: Int, b: Int, first: Boolean, hPad: Int = 12, onFirst: (Boolean) -> Unit) {
        // Unlike toggleRow, index 0 means true here: choosing a stores true and choosing b stores
        // false. hPad is passed on to setOptions.
        r.icon.setImageResource(icon); r.line1.setText(title); r.line2.setText(sub)
        r.toggle.isVisible = false; r.seg.isVisible = false
        r.segN.isVisible = true
        r.segN.setOptions(listOf(a, b), if (first) 0 else 1, false, hPad)
        r.segN.onSelect = { onFirst(it == 0) }
        r.root.setOnClickListener { r.segN.select(1 - r.segN.selectedIndex) }
    }

    /** Compact text: smaller sizes, the title on one line and the subtitle on at most two, ellipsized. */
    private fun oneLine(r: ItemSettingRowBinding) {
        // Text sizes are in scaled pixels, so they follow the user's font scale.
        r.line1.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
        r.line2.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11f)
        r.line1.maxLines = 1; r.line1.ellipsize = TextUtils.TruncateAt.END
        r.line2.maxLines = 2; r.line2.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Cards and springs are stopped before _b is cleared. After this, every pending callback in
     * this class finds _b null and returns without touching the views.
     */
    override fun onDestroyView() {
        cards.forEach { it.stop() }; cards.clear()
        segSprings.forEach { it.stop() }; segSprings.clear()
        super.onDestroyView(); _b = null
    }
}
