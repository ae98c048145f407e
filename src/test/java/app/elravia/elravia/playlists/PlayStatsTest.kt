package app.elravia.elravia.playlists

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.StatsStore
import app.elravia.elravia.freshPlayer
import app.elravia.elravia.freshStores
import app.elravia.elravia.playlists.Screens.sheet
import app.elravia.elravia.playlists.Screens.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** Listening stats: plays and listening time, the play counts in rows, and what ranks by them. */
@RunWith(RobolectricTestRunner::class)
class PlayStatsTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Long songs, so none ends while the test listens
        main = Screens.fresh(Host.Local("Alpha", "Ann", "North", 900), Host.Local("Beta", "Bo", "North", 900),
            Host.Local("Gamma", "Cy", "South", 900))
    }

    @After
    fun tearDown() = Host.stopPlayback()

    @Test
    fun playingCountsAPlayPerStartAndTimeOnlyWhilePlaying() {
        Screens.songRow(main, "Beta").performClick()
        assertEquals(1, StatsStore.plays(id("Beta")))
        // A second of listening for each second of the clock while it plays (the host's clock may run on
        // past what a test asks for while screens animate)
        var total = StatsStore.totalMs()
        val start = SystemClock.uptimeMillis()
        Host.run(3000)
        val listened = StatsStore.totalMs() - total
        assertTrue(listened >= 3000L && abs(SystemClock.uptimeMillis() - start - listened) < 1000L)

        // The mini player's button pauses whatever plays (the host's audio may have moved on to the next song)
        val toggle = main.requireViewById<View>(R.id.miniPlayer).requireViewById<View>(R.id.btnPlay)
        toggle.performClick()
        Host.run(1000)    // the pause ends the ticks at their next second
        total = StatsStore.totalMs()
        Host.run(3000)
        assertEquals(total, StatsStore.totalMs())
        // A resume is another play of that song
        val song = PlayerState.current!!
        val plays = StatsStore.plays(song.id)
        toggle.performClick()
        assertEquals(plays + 1, StatsStore.plays(song.id))
        Host.settle()
    }

    @Test
    fun playCountsShowInRowsAndRankTheMostPlayed() {
        var list = songs()
        fun tapSong(title: String) = Screens.rowOf(list, title)!!.performClick()
        tapSong("Beta"); tapSong("Beta"); Host.run(1000); tapSong("Beta"); tapSong("Gamma")
        Host.settle()
        list = songs()
        assertEquals("2 plays", meta(list, "Beta").substringAfterLast(" • "))
        assertEquals(false, meta(list, "Alpha").contains("plays"))
        // Settings → Show plays off takes the counts out of the rows
        val settings = Screens.tab(main, 4)
        Screens.click(Screens.all(settings).first { it is TextView && it.text == "Show plays" })
        list = songs()
        assertEquals(false, meta(list, "Beta").contains("plays"))

        // The library's Most played sort, least played first until the direction is flipped
        click(Screens.page(main).requireViewById(R.id.btnFilter)); tap(sheet(), "Most played")
        assertEquals(listOf("Alpha", "Gamma", "Beta"), Screens.rows(list))

        // The smart playlist of the most played, best first
        val tab = Screens.playlists(main)
        var most = Screens.all(tab).first { it is TextView && it.text == "Most played" }
        while (most.findViewById<View>(R.id.btnMore) == null) most = most.parent as View
        assertEquals(listOf("Most played", "2 songs"), Host.texts(most))
        most.requireViewById<View>(R.id.btnMore).performClick(); Host.settle()
        Screens.all(sheet()).first { it is TextView && it.text == "Play" }.let { (it.parent as View).performClick() }
        assertEquals("Beta", PlayerState.current!!.title)
        assertEquals(listOf("Beta", "Gamma"), PlayerState.queueSongs().map { it.title })
        Host.settle()
    }

    private fun songs(): RecyclerView {
        Screens.songRow(main, "Alpha")
        return Screens.page(main).requireViewById(R.id.list)
    }

    private fun meta(list: RecyclerView, title: String) =
        Screens.rowOf(list, title)!!.requireViewById<TextView>(R.id.meta).let { if (it.isShown) it.text.toString() else "" }

    private fun id(title: String) = app.elravia.elravia.data.SongRepository.cached.first { it.title == title }.id

    private fun click(v: View) = Screens.click(v)
}
