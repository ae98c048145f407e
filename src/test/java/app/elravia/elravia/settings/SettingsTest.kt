/*
 * Robolectric tests that drive the Settings screen row by row and check that each choice reaches
 * the code that reads it. The targets are the player, the streaming tier and cache, dock timing,
 * haptics, night mode, the song lists, the start tab, the cache folders and the intents the screen
 * starts. Each test starts the shell with Host.start, opens nav tab 4, expands a card by its head
 * and then taps a row inside it. SettingsStore keeps its prefs in a static field, so fresh and end
 * null it by reflection around every test. Tests that build a second MainActivity forget the store
 * first, so that activity rereads the saved file the way a new process would.
 */
package app.elravia.elravia.settings

import android.app.ActivityManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.playback.StreamCache
import app.elravia.elravia.ui.common.FloatingNavBar
import app.elravia.elravia.ui.common.VinylDrawable
import app.elravia.elravia.ui.common.dockMs
import app.elravia.elravia.ui.library.LibraryFragment
import app.elravia.elravia.ui.settings.SegmentedView
import app.elravia.elravia.ui.settings.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVibrator
import java.io.File

/** Each Settings row writes its value and the part of the program that reads it follows. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The settings store keeps the file of the first app it was given, as a process does: each test is a
     *  new install, and a forgotten store is what a new process starts with. */
    private fun forgetSettings() =
        SettingsStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(SettingsStore, null)

    @Before
    fun fresh() = forgetSettings()

    @After
    fun end() {
        Host.stopPlayback()
        // Back to the defaults, for any later test that finds the store still holding this file
        app.getSharedPreferences("settings", 0).edit().clear().commit()
        forgetSettings()
        // AppCompatDelegate's default night mode is static, process-wide state, and the theme test
        // sets it to dark, so it is put back here or later tests would start in dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * Taps the nav bar child at [index] and settles; in these tests 4 opens Settings, 2 opens the
     * song list and 0 opens the first tab.
     */
    private fun tab(main: MainActivity, index: Int) {
        main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(index).performClick(); Host.settle()
    }

    /** Opens the Settings tab; returns its screen. */
    private fun settings(main: MainActivity): View {
        tab(main, 4)
        // The cast also serves as a check: if tab 4 put anything other than SettingsFragment in
        // the container, it throws.
        return (main.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment).requireView()
    }

    /** Opens the card whose head is [head] and taps the row [row] in it. */
    private fun View.tapRow(head: Int, row: Int) {
        // The head's click comes first and Host.run(800) follows, so the row is tapped only after
        // the card has been expanded.
        requireViewById<View>(head).performClick(); Host.run(800)
        requireViewById<View>(row).performClick(); Host.settle()
    }

    /**
     * Each segmented control shares the id R.id.seg, so the lookup is scoped to the given row
     * first.
     */
    private fun View.seg(row: Int) = requireViewById<View>(row).requireViewById<SegmentedView>(R.id.seg)

    /**
     * A row's second line is where the result of an action, such as the amount freed, is read
     * back.
     */
    private fun View.line2(row: Int) = requireViewById<View>(row).requireViewById<TextView>(R.id.line2).text.toString()

    /**
     * Depth-first search, children in order, for the first TextView whose whole text equals
     * [label]; returns null when none matches.
     */
    private fun View.find(label: String): View? = when {
        this is TextView && text.toString() == label -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(label) }
        else -> null
    }

    /** Taps the control labelled [label] in the dialog or sheet on top. */
    private fun tapInDialog(label: Int) {
        val text = app.getString(label)
        // The first !! throws when no dialog is showing and the second when the label is absent.
        val view = ShadowDialog.getLatestDialog().window!!.decorView.find(text)!!
        // The label's TextView is often not clickable itself, so the walk climbs parents to the
        // first view with a click listener; first throws if none has one.
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        Host.settle()
    }

    @Test
    fun gaplessRowReachesThePlayer() {
        // One local song, so single() on the loaded library succeeds.
        Host.library(Host.Local("One", "Ann", "First"))
        val main = Host.start()
        PlayerState.play(SongRepository.load(main).single()); Host.settle()
        val s = settings(main)
        // The one media session exists because playback started above; its player is a
        // ForwardingPlayer, and the ExoPlayer it wraps is what the row changes.
        val player = (Host.playback.sessions.single().player as ForwardingPlayer).wrappedPlayer as ExoPlayer
        assertFalse(player.pauseAtEndOfMediaItems)
        s.tapRow(R.id.playbackHead, R.id.rowGapless)
        // The same player object now has pauseAtEndOfMediaItems on, so the row applies to the
        // running player without a restart.
        assertTrue(player.pauseAtEndOfMediaItems)
    }

    @Test
    fun streamingRowsSetQualityStartModeAndCache() {
        val s = settings(Host.start())
        // The host's network is mobile data, so the mobile row sets the quality
        s.tapRow(R.id.streamHead, R.id.rowStreamCell)
        tapInDialog(R.string.sq_low); Host.run(500)
        // The low-quality choice maps to the DATA_SAVER tier that OnlineRepository reports.
        assertEquals(OnlineRepository.LiveQuality.DATA_SAVER, OnlineRepository.tierNow())

        // The stream card is already expanded, so the next rows are tapped directly.
        s.requireViewById<View>(R.id.rowStreamStart).performClick(); Host.settle()
        tapInDialog(R.string.ss_fixed); Host.run(500)
        // The fixed start mode pins for 3 hours: 3 × 3,600,000 ms = 10,800,000 ms.
        assertEquals(3 * 3600_000L, OnlineRepository.pinTtl())

        s.requireViewById<View>(R.id.rowStreamCache).performClick(); Host.settle()
        // After the cache row is tapped, the factory hands out a data source that is not a
        // CacheDataSource, so streamed bytes bypass the cache.
        assertFalse(StreamCache.Factory(FileDataSource.Factory()).createDataSource() is CacheDataSource)
    }

    @Test
    fun controlRowsSlowTheDockAndSilenceHaptics() {
        val main = Host.start()
        val s = settings(main)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The only vibration so far is the tap on the Settings tab, which lasted 22 ms.
        assertEquals(22L, vibrator.milliseconds) // the tab tap
        s.tapRow(R.id.controlsHead, R.id.rowDock)
        // The dock row stretches dock timings: 280 ms becomes 392 ms, a factor of 1.4.
        assertEquals(392L, dockMs(280L))
        s.requireViewById<View>(R.id.rowHaptic).performClick()
        // The shadow's record is cleared so the check below sees only the tap on tab 0; 0 ms means
        // that tap did not vibrate.
        ShadowVibrator.reset()
        tab(main, 0)
        assertEquals(0L, vibrator.milliseconds)
    }

    @Test
    fun themeRowSwitchesToDarkAndTheNextStartAppliesIt() {
        val s = settings(Host.start())
        s.requireViewById<View>(R.id.appearanceHead).performClick(); Host.run(800)
        // Segment index 2 is the dark choice; Host.run(1200) and Host.settle give the change time
        // to take effect before the mode is read.
        s.seg(R.id.rowTheme).select(2); Host.run(1200); Host.settle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // A new process starts in the system's mode with the store unread
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM); forgetSettings()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The rebuilt activity's configuration is dark although the default mode was reset, so
        // MainActivity reapplies the saved theme when it starts.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, again.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun miniPlayerRowTurnsTheArtIntoAVinylDisc() {
        Host.library(Host.Local("One", "Ann", "First"))
        val main = Host.start()
        PlayerState.play(SongRepository.load(main).single()); Host.settle()
        // The disc view is captured before the setting changes; the check below looks at this same
        // view, so the change reaches an already-shown mini player.
        val disc = main.requireViewById<View>(R.id.miniPlayer).requireViewById<View>(R.id.disc)
        assertFalse(disc.background is VinylDrawable)
        settings(main).tapRow(R.id.appearanceHead, R.id.rowMini)
        assertTrue(disc.background is VinylDrawable)
    }

    @Test
    fun displayRowsHideDurationAndSpecsInSongLists() {
        Host.library(Host.Local("One", "Ann", "First"))
        val main = Host.start()
        // Reopens tab 2 on each call, so the list is rebuilt after a setting changes; with one
        // song in the library, child 0 is its row.
        fun songRow(): View {
            tab(main, 2)
            val list = main.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
                .requireViewById<RecyclerView>(R.id.list)
            return list.getChildAt(0)
        }
        fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
        val before = songRow()
        // Before any change, the row shows the song's length and a specs line that begins with its
        // format.
        assertEquals("0:40", before.text(R.id.duration))
        assertTrue(before.text(R.id.meta).startsWith("WAV"))

        val s = settings(main)
        s.tapRow(R.id.customHead, R.id.rowDur)
        s.requireViewById<View>(R.id.rowSpecs).performClick()
        val after = songRow()
        // After both rows are tapped, the duration text is empty rather than the view being
        // removed, and the specs no longer name the format.
        assertEquals("", after.text(R.id.duration))
        assertFalse(after.text(R.id.meta).contains("WAV"))
    }

    @Test
    fun startTabRowChoosesTheTabANewStartOpens() {
        val s = settings(Host.start())
        s.requireViewById<View>(R.id.customHead).performClick(); Host.run(800)
        // No wait follows select, so the test passes only if the choice is stored as soon as it is
        // selected.
        s.seg(R.id.rowStartTab).select(2)
        forgetSettings()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get(); Host.settle()
        // Start-tab segment 2 corresponds to the library, which the new activity opens first.
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.container) is LibraryFragment)
    }

    @Test
    fun clearCacheKeepsDownloads() {
        // An 8 KB scratch file and a 4 KB file whose name starts with dl_ both sit in the cache
        // folder; only the first is expected to go.
        val junk = File(app.cacheDir, "lyrics_tmp").apply { writeBytes(ByteArray(8192)) }
        val download = File(app.cacheDir, "dl_song.m4a").apply { writeBytes(ByteArray(4096)) }
        val s = settings(Host.start())
        s.tapRow(R.id.storageHead, R.id.rowCache)
        // Both a real sleep and Host's steps pass before the files and the row text are checked.
        Thread.sleep(1300); Host.settle(); Host.run(1000)
        assertFalse(junk.exists())
        assertTrue(download.exists())
        // Formatting settings_cache_freed with an empty amount yields its fixed prefix, so the
        // check holds whatever size is reported.
        assertTrue(s.line2(R.id.rowCache).startsWith(app.getString(R.string.settings_cache_freed, "")))
    }

    @Test
    fun clearStreamDataAfterConfirming() {
        // A song streamed earlier: its bytes went through the stream cache
        val song = File(app.filesDir, "streamed.bin").apply { writeBytes(ByteArray(64 * 1024)) }
        // 64 KB are read through the stream cache factory under the key "song", so the cache holds
        // one 65,536-byte entry before Settings opens.
        StreamCache.init(app)
        StreamCache.Factory(FileDataSource.Factory()).createDataSource().run {
            open(DataSpec.Builder().setUri(Uri.fromFile(song)).setKey("song").build())
            val buffer = ByteArray(8192)
            // Reads 8 KB at a time until END_OF_INPUT: eight full reads for 65,536 bytes, then the
            // end.
            while (read(buffer, 0, buffer.size) != C.RESULT_END_OF_INPUT) Unit
            close()
        }
        assertEquals(64 * 1024L, StreamCache.size(app))

        val s = settings(Host.start())
        s.tapRow(R.id.storageHead, R.id.rowStreamData)
        Thread.sleep(300); Host.settle()
        // The row only asks; nothing is cleared until the dialog's confirm button is tapped.
        tapInDialog(R.string.settings_stream_data_btn)
        Thread.sleep(1100); Host.settle(); Host.run(1000)
        assertEquals(0L, StreamCache.size(app))
        // The freed amount shown is the cache's 65,536 bytes, formatted as "64 KB".
        assertEquals(app.getString(R.string.settings_cache_freed, "64 KB"), s.line2(R.id.rowStreamData))
    }

    @Test
    fun eraseAllDataAfterConfirming() {
        val s = settings(Host.start())
        s.tapRow(R.id.storageHead, R.id.rowClearAll)
        tapInDialog(R.string.settings_all_data_btn)
        // The confirmed erase goes through ActivityManager's clear of the app's user data, which
        // the shadow records.
        assertTrue(shadowOf(app.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
    }

    @Test
    fun aboutShowsTheVersionAndSharesTheApp() {
        val main = Host.start()
        val s = settings(main)
        // The version line is settings_version filled with "1.0".
        assertEquals(app.getString(R.string.settings_version, "1.0"), s.requireViewById<TextView>(R.id.aboutVersion).text.toString())
        s.requireViewById<View>(R.id.shareRow).performClick()
        // nextStartedActivity hands back the last started intent: a chooser wrapping an
        // ACTION_SEND that carries the share text.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(app.getString(R.string.settings_share_text), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun legalAndSocialLinksOpenTheirPages() {
        val main = Host.start()
        val s = settings(main)
        // nextStartedActivity hands back each link's intent as soon as it is clicked, so each pass
        // of the loop checks the ACTION_VIEW started by its own link and the address it opens.
        mapOf(
            R.id.linkPrivacy to "https://legal.example/elravia-legal/privacy.html",
            R.id.linkTerms to "https://legal.example/elravia-legal/terms.html",
            R.id.linkFacebook to "https://www.facebook.com/ExampleDev",
            R.id.linkX to "https://x.com/ExampleDev",
            R.id.linkGithub to "https://github.com/ExampleDev",
        ).forEach { (link, url) ->
            s.requireViewById<View>(link).performClick()
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
    }
}
