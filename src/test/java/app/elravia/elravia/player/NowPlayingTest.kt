/*
 * Tests NowPlayingActivity as opened by a tap on the mini player. setUp starts a local MusicServer
 * on the port that start(0) returns and points the lyrics URL property at it. It then resets the
 * now-playing state, adds two songs on one album to the library, and starts MainActivity.
 * openFromMini plays the album from track 1 and builds the page from the intent the mini player's
 * click started. The tests check the page's texts, its transport, shuffle and repeat buttons, the
 * sheet each button opens, and the lyrics card for a song the server knows and one it does not.
 */
package app.elravia.elravia.player

import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.lyrics.freshNowPlaying
import app.elravia.elravia.lyrics.until
import app.elravia.elravia.ui.player.NowPlayingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.MusicServer

/** The now-playing screen, opened from the mini player as a user opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class])
class NowPlayingTest {

    /**
     * One server per test instance. It is started in setUp and stopped in tearDown.
     */
    private val server = MusicServer()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Lyrics requests go to the local server at the port start(0) returned.
        System.setProperty("elravia.lrclib.url", "http://127.0.0.1:${server.start(0)}")
        Host.freshNowPlaying()
        // "Golden Hour" has synced lyrics at the stand-in; "Quiet Song" is unknown to it.
        Host.library(
            Host.Local("Golden Hour", "Mira Sol", "Golden Hour", seconds = 203, track = 1),
            Host.Local("Quiet Song", "Nobody", "Golden Hour", track = 2),
        )
        // MainActivity starts after the library is filled, so both songs are there to load.
        main = Host.start()
    }

    @After
    fun tearDown() {
        server.stop()
        Host.stopPlayback()
    }

    /** Plays the album from its first song, then taps the mini player and opens the page it starts. */
    private fun openFromMini(): NowPlayingActivity {
        // Sorting by track number makes songs[0] Golden Hour and the queue follows the album
        // order.
        val songs = SongRepository.load(main).sortedBy { it.trackNumber }
        PlayerState.play(songs[0], songs)
        Host.settle()
        // The mini player ignores taps within 800 ms of its last launch.
        Host.run(1000)
        main.requireViewById<View>(R.id.miniPlayer).performClick()
        // The click only records an intent. nextStartedActivity hands it to buildActivity, which
        // sets up the page.
        val page = Robolectric.buildActivity(NowPlayingActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        Host.settle()
        return page
    }

    private fun NowPlayingActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun miniPlayerOpensThePlayingSong() {
        val page = openFromMini()
        assertEquals("Golden Hour", page.text(R.id.title))
        assertEquals("Mira Sol", page.text(R.id.artist))
        // 203 s is 3 minutes and 23 seconds, shown as 3:23.
        assertEquals("3:23", page.text(R.id.timeTotal))
    }

    @Test
    fun transportButtonsChangeThePlayer() {
        val page = openFromMini()
        assertTrue(PlayerState.isPlaying)
        page.requireViewById<View>(R.id.btnPlay).performClick(); Host.settle()
        // The page's play button pauses the playing song.
        assertTrue(!PlayerState.isPlaying)
        page.requireViewById<View>(R.id.btnNext).performClick(); Host.settle()
        assertEquals("Quiet Song", PlayerState.current?.title)
        // After Next, both PlayerState and the page's title show Quiet Song.
        assertEquals("Quiet Song", page.text(R.id.title))
        page.requireViewById<View>(R.id.btnPrev).performClick(); Host.settle()
        assertEquals("Golden Hour", page.text(R.id.title))
        page.requireViewById<View>(R.id.btnPlay).performClick(); Host.settle()
        assertTrue(PlayerState.isPlaying)
    }

    @Test
    fun shuffleAndRepeatButtonsChangeThePlayer() {
        val page = openFromMini()
        val shuffle = page.requireViewById<View>(R.id.btnShuffle)
        shuffle.performClick(); Host.settle()
        assertTrue(PlayerState.shuffleOn)
        // The shuffle button is fully opaque when shuffle is on. Repeat, back at Off after three
        // clicks, is not.
        assertEquals(1f, shuffle.alpha)
        val repeat = page.requireViewById<View>(R.id.btnRepeat)
        val modes = (1..3).map { repeat.performClick(); Host.settle(); PlayerState.repeatMode }
        assertEquals(listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF), modes)
        assertNotEquals(1f, repeat.alpha)
    }

    @Test
    fun eachSheetOpensFromItsButton() {
        val page = openFromMini()
        // Each button and a view only its own sheet has.
        val sheets = mapOf(
            R.id.btnQueue to R.id.queueHeader, R.id.btnSpeed to R.id.pbBody, R.id.btnInfo to R.id.fsTitle,
            R.id.btnEq to R.id.eqContent, R.id.btnSleep to R.id.sleepList, R.id.btnMore to R.id.rowAlbum,
        )
        // Each sheet is dismissed before the next button is clicked, so getLatestDialog is always
        // the sheet that button opened.
        for ((button, content) in sheets) {
            page.requireViewById<View>(button).performClick(); Host.settle()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue("sheet of ${page.resources.getResourceEntryName(button)}",
                dialog.isShowing && dialog.findViewById<View>(content) != null)
            dialog.dismiss(); Host.settle()
        }
        // The song sheet's album row opens the album page in the main screen
        page.requireViewById<View>(R.id.btnMore).performClick(); Host.settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rowAlbum)!!.performClick(); Host.settle()
        // The album row starts an activity whose intent carries the album name in
        // EXTRA_ALBUM_NAME.
        assertEquals("Golden Hour", shadowOf(page).nextStartedActivity.getStringExtra(MainActivity.EXTRA_ALBUM_NAME))
    }

    @Test
    fun lyricsFromTheServerShowAndASongWithNoneShowsNone() {
        val page = openFromMini()
        page.requireViewById<View>(R.id.btnLyrics).performClick()
        val list = page.requireViewById<RecyclerView>(R.id.lyricsList)
        // The lyrics come from the server, so the test waits until the list is shown rather than
        // for a fixed time.
        Host.until { list.isShown }
        assertEquals(page.getString(R.string.lyrics_synced), page.text(R.id.lyricsLabel))
        // Golden Hour's synced lyrics as the server serves them fill 8 items.
        assertEquals(8, list.adapter!!.itemCount)
        // The card follows the player to a song the service has nothing for.
        page.requireViewById<View>(R.id.btnNext).performClick()
        val state = page.requireViewById<View>(R.id.lyricsState)
        Host.until { state.isShown }
        assertEquals(page.getString(R.string.lyrics_none), page.text(R.id.lyricsStateTitle))
        // The empty state takes the list's place, and the list is hidden.
        assertTrue(!list.isShown)
    }
}
