package app.elravia.elravia.lyrics

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.data.UpdateChecker
import app.elravia.elravia.data.online.LyricsRepository
import app.elravia.elravia.online
import app.elravia.elravia.ui.common.FloatingNavBar
import app.elravia.elravia.ui.player.NowPlayingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.MusicServer
import java.io.File

/** The lyrics store and the player are process singletons that outlive a test in this JVM: the store keeps
 *  the first application's files and what earlier tests cached, and the player its song, which passes for
 *  this test's song of the same id (ids restart at 1 in every library). A test that plays a new install
 *  starts them as a new process would, online. */
internal fun Host.freshNowPlaying() {
    val app = RuntimeEnvironment.getApplication()
    LyricsRepository::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(LyricsRepository, app)
    LyricsRepository.clearCache(app)
    PlayerState::class.java.getDeclaredField("current").apply { isAccessible = true }.set(PlayerState, null)
    online()
}

/** Runs the looper until [done] holds, for work that goes over the network. */
internal fun Host.until(done: () -> Boolean) {
    repeat(40) { if (done()) return; settle() }
}

/** Lyrics from LRCLIB (the stand-in), the caches and files beside songs; the update check. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class])
class LyricsUpdateTest {

    private val server = MusicServer()
    private var port = 0
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        port = server.start(0)
        point(port)
        System.setProperty("elravia.update.url", "http://127.0.0.1:$port/update.json")
        Host.freshNowPlaying()
    }

    @After
    fun tearDown() {
        server.stop()
        Host.stopPlayback()
    }

    private fun point(port: Int) = System.setProperty("elravia.lrclib.url", "http://127.0.0.1:$port")

    /** Starts the program on the given songs and opens the lyrics of the first, as a song menu does. */
    private fun lyricsOf(vararg songs: Host.Local): NowPlayingActivity {
        Host.library(*songs)
        main = Host.start()
        return open()
    }

    private fun open(): NowPlayingActivity {
        NowPlayingActivity.openWithLyrics(main, SongRepository.load(main).first())
        val page = Robolectric.buildActivity(NowPlayingActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        Host.until { page.requireViewById<View>(R.id.lyricsList).isShown || page.requireViewById<View>(R.id.lyricsState).isShown }
        return page
    }

    /** The lines on the card, or none while it shows a state. */
    private fun NowPlayingActivity.lines(): Int? =
        requireViewById<RecyclerView>(R.id.lyricsList).takeIf { it.isShown }?.adapter?.itemCount

    private fun NowPlayingActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private val goldenHour = Host.Local("Golden Hour", "Mira Sol", "Golden Hour", seconds = 203)

    @Test
    fun serverDownShowsTheErrorStateAndRetryFetchesAgain() {
        val down = MusicServer().let { s -> s.start(0).also { s.stop() } }
        point(down)
        val page = lyricsOf(goldenHour)
        assertEquals(page.getString(R.string.lyrics_error), page.text(R.id.lyricsStateTitle))
        point(port)
        page.requireViewById<View>(R.id.lyricsRetry).performClick()
        Host.until { page.lines() != null }
        assertEquals(8, page.lines())
        assertEquals(page.getString(R.string.lyrics_synced), page.text(R.id.lyricsLabel))
    }

    @Test
    fun cachedLyricsComeBackWithoutTheServer() {
        val first = lyricsOf(goldenHour)
        assertEquals(8, first.lines())
        server.stop()
        // A new process remembers only what is on disk.
        (LyricsRepository::class.java.getDeclaredField("cache").apply { isAccessible = true }
            .get(LyricsRepository) as MutableMap<*, *>).clear()
        first.finish()
        val again = open()
        assertEquals(8, again.lines())
        assertEquals(again.getString(R.string.lyrics_synced), again.text(R.id.lyricsLabel))
    }

    @Test
    fun lyricsBesideALocalFileAreUsedWhenTheServerHasNone() {
        val file = Host.library(Host.Local("Quiet Song", "Nobody", "Demo")).single()
        File(file.parentFile, "Quiet Song.lrc").writeText("[00:02.00] First line\n[00:20.00] Second line\n")
        main = Host.start()
        val page = open()
        assertEquals(2, page.lines())
        assertEquals(page.getString(R.string.lyrics_synced), page.text(R.id.lyricsLabel))
    }

    @Test
    fun aSongTheServerHasNoneForSaysSoAgainWhenReopened() {
        val first = lyricsOf(Host.Local("Quiet Song", "Nobody", "Demo"))
        assertEquals(first.getString(R.string.lyrics_none), first.text(R.id.lyricsStateTitle))
        first.finish()
        // Now known to have none, the song is not asked for again, and that is no network error
        assertEquals(first.getString(R.string.lyrics_none), open().text(R.id.lyricsStateTitle))
    }

    /** The texts of the update sheet's views, in drawing order. */
    private fun sheetTexts(dialog: android.app.Dialog): List<String> {
        fun walk(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(dialog.requireViewById(R.id.updList))
    }

    @Test
    fun aNewerVersionAtStartOpensTheUpdateSheet() {
        // Newer only in its third part: a compare of the leading number alone sees 1.0 = 1.0.
        server.latestVersion = "1.0.1"
        UpdateChecker.autoChecked = false
        Host.library()
        Host.start()
        Host.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Version 1.0.1", "Faster online search", "Fixes for lyrics timing"), sheetTexts(sheet))
        assertEquals("9.6 MB", sheet.requireViewById<TextView>(R.id.updSize).text.toString())
        assertEquals("v1.0 → v1.0.1", sheet.requireViewById<TextView>(R.id.updVersion).text.toString())
    }

    @Test
    fun anEqualVersionOpensNoSheetAndSettingsSaysItIsTheLatest() {
        server.latestVersion = "1.0"
        UpdateChecker.autoChecked = false
        Host.library()
        val main = Host.start()
        Host.settle()
        assertNull(ShadowDialog.getLatestDialog())
        server.latestVersion = "0.9.5"
        main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(4).performClick()
        Host.settle()
        main.requireViewById<View>(R.id.updatesButton).performClick()
        Host.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(main.getString(R.string.update_latest, "1.0"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun versionCompareTakesEachDottedPart() {
        assertTrue(UpdateChecker.compare("1.10", "1.9") > 0)
        assertTrue(UpdateChecker.compare("1.9", "1.10") < 0)
        assertTrue(UpdateChecker.compare("v2.0", "1.9.9") > 0)
        assertEquals(0, UpdateChecker.compare("1.0", "1.0.0"))
    }
}
