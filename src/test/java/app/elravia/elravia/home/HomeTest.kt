package app.elravia.elravia.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.newInstall
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.ui.common.FloatingNavBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Home tab: the library's songs, play all and shuffle, the stats section and the featured strip. */
// A tall screen, so every row of the small library is laid out below the header.
@Config(qualifiers = "h1600dp", shadows = [ClockAudioTrack::class])
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Host.newInstall()
        Host.library(
            Host.Local("Birch", "Bo", "North", track = 2),
            Host.Local("Amber", "Ann", "North", track = 1),
            Host.Local("Cedar", "Cy", "South"),
        )
        main = Host.start()
    }

    @After
    fun tearDown() = Host.stopPlayback()

    private fun rows() = main.homeRows()

    private fun row(title: String) = rows().first { Host.texts(it).contains(title) }

    private fun titles(songs: List<app.elravia.elravia.data.Song>) = songs.map { it.title }

    @Test
    fun songsShowAndATapPlaysOne() {
        // Sorted by title, the library's first order
        assertEquals(listOf("Amber", "Birch", "Cedar"), rows().map { Host.texts(it).first() })

        row("Birch").performClick()
        assertEquals("Birch", PlayerState.current?.title)
        assertTrue(PlayerState.isPlaying)
        assertEquals(listOf("Amber", "Birch", "Cedar"), titles(PlayerState.queueSongs()))
        Host.settle()
        assertTrue(PlayerState.hasPlayback)
    }

    @Test
    fun playAllAndShuffleStartPlayback() {
        val play = main.requireViewById<View>(R.id.allBtnPlay)
        play.performClick()
        assertEquals("Amber", PlayerState.current?.title)
        assertEquals(listOf("Amber", "Birch", "Cedar"), titles(PlayerState.queueSongs()))
        Host.settle()
        assertTrue(PlayerState.isPlaying)
        // While this list plays, the same button pauses it
        play.performClick(); Host.settle()
        assertFalse(PlayerState.isPlaying)

        main.requireViewById<View>(R.id.allBtnShuffle).performClick()
        assertTrue(PlayerState.isPlaying)
        assertEquals(setOf("Amber", "Birch", "Cedar"), titles(PlayerState.queueSongs()).toSet())
        assertEquals(PlayerState.queueSongs().first(), PlayerState.current)
    }

    @Test
    fun afterASongHasPlayedTheStatsShowItsPlays() {
        val hint = main.requireViewById<android.widget.TextView>(R.id.statsHint)
        assertEquals(main.getString(R.string.stats_hint), hint.text.toString())

        // Played for two seconds, then paused: a pause is where the section counts again
        row("Cedar").performClick(); Host.settle()
        Host.run(2000)
        row("Cedar").performClick(); Host.settle()
        assertFalse(PlayerState.isPlaying)
        assertTrue(hint.text.startsWith(main.getString(R.string.stat_today)))
        main.requireViewById<View>(R.id.statsHeader).performClick(); Host.settle()
        val stats = Host.texts(main.requireViewById(R.id.statsBody))
        val top = stats.indexOf(main.getString(R.string.most_played))
        assertEquals(listOf("1", "Cedar", "Cy", main.getString(R.string.plays_count, 1)), stats.subList(top + 1, top + 5))
    }

    @Test
    fun aFeaturedCardPlaysItsSong() {
        val strip = main.requireViewById<RecyclerView>(R.id.featured)
        // Before anything was played: the newest additions first (two cards fit the screen)
        val cards = (0 until strip.childCount).map { strip.getChildAt(it) }
        assertEquals(listOf("Cedar", "Amber"), cards.map { Host.texts(it).first() })

        cards[1].requireViewById<View>(R.id.btnPlay).performClick()
        assertEquals("Amber", PlayerState.current?.title)
        assertTrue(PlayerState.isPlaying)
        assertEquals(listOf("Cedar", "Amber", "Birch"), titles(PlayerState.queueSongs()))
        Host.settle()

        // Back on Home after another tab: once something has played, the strip holds the most played
        val nav = main.requireViewById<FloatingNavBar>(R.id.navBar)
        nav.getChildAt(2).performClick(); Host.run(400)
        nav.getChildAt(0).performClick(); Host.settle()
        val again = main.requireViewById<RecyclerView>(R.id.featured)
        assertEquals(listOf("Amber"), (0 until again.childCount).map { Host.texts(again.getChildAt(it)).first() })
    }
}

/** The song rows of the Home list: every item after its header. */
internal fun MainActivity.homeRows(): List<View> = requireViewById<RecyclerView>(R.id.homeScroll).let { list ->
    (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) > 0 }
}
