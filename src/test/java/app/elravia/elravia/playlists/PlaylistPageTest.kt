/*
 * Exercises one user playlist's page on a four-song library, using the Screens helpers that tap
 * and type the way a user would. Each test builds its playlist through the page's own Add songs
 * sheet. It then checks the page rows, the player's queue and the stored playlist after each
 * action, reading them through small helpers at the end of the class. drag() synthesizes a full
 * touch gesture on a row's grip in window coordinates to test reordering in edit mode.
 */
package app.elravia.elravia.playlists

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.freshPlayer
import app.elravia.elravia.freshStores
import app.elravia.elravia.playlists.Screens.click
import app.elravia.elravia.playlists.Screens.sheet
import app.elravia.elravia.playlists.Screens.tap
import app.elravia.elravia.playlists.Screens.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A user playlist's page: add many songs, play, shuffle, sort, search, and edit mode. */
@RunWith(RobolectricTestRunner::class)
class PlaylistPageTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Adds Delta by Di to the three shared songs, so the playlist has four songs to sort and
        // search.
        main = Screens.fresh(Screens.north, Screens.beta, Screens.south, Host.Local("Delta", "Di", "South"))
    }

    @After
    fun tearDown() = Host.stopPlayback()

    @Test
    fun addSongsSheetAddsThePickedSongsOnce() {
        Screens.create(main, "Road")
        val page = Screens.open(main, "Road")
        assertEquals("Add songs to this playlist", page.requireViewById<TextView>(R.id.emptyHint).text.toString())
        Screens.addSongs(page)
        // The library by title; picks are added in the order they were ticked
        assertEquals(listOf("Alpha", "Beta", "Delta", "Gamma"), Screens.rows(sheet().requireViewById(R.id.list)))
        tap(sheet(), "Gamma"); tap(sheet(), "Alpha")
        // The button label counts the songs ticked so far.
        assertEquals("Add 2", sheet().requireViewById<TextView>(R.id.btnAdd).text.toString())
        click(sheet().requireViewById(R.id.btnAdd))
        assertEquals("Added 2 songs", ShadowToast.getTextOfLatestToast())
        // Rows follow the order of the ticks: Gamma was ticked before Alpha.
        assertEquals(listOf("Gamma", "Alpha"), rows(page))
        assertEquals("2 songs · 1 min", text(page, R.id.plMeta))

        // Songs already in the list are marked and can't be picked; the search narrows the list
        Screens.addSongs(page)
        val list = sheet().requireViewById<RecyclerView>(R.id.list)
        // A song already in the playlist shows "Added" in its row, and tapping it leaves the count
        // at 0.
        assertEquals(listOf("Alpha", "Ann • 0:40", "Added"), Host.texts(Screens.rowOf(list, "Alpha")!!))
        tap(sheet(), "Alpha")
        assertEquals("Add 0", sheet().requireViewById<TextView>(R.id.btnAdd).text.toString())
        // "bo" matches the artist Bo, so the search covers artists as well as titles.
        type(sheet(), "bo")
        assertEquals(listOf("Beta"), Screens.rows(list))
        tap(sheet(), "Beta")
        click(sheet().requireViewById(R.id.btnAdd))
        // Beta is appended after the songs already stored, and their order does not change.
        assertEquals(listOf("Gamma", "Alpha", "Beta"), PlaylistStore.get("Road")!!.songs.map { it.title })
    }

    @Test
    fun playFollowsTheSortShuffleTheListAndSearchNarrowsIt() {
        // playlist() searches for each title and ticks it in the order given, so the stored order
        // is Gamma, Alpha, Beta, Delta.
        val page = Screens.playlist(main, "Road", "Gamma", "Alpha", "Beta", "Delta")
        assertEquals("Road", text(page, R.id.plName))
        assertEquals("4 songs · 2 min", text(page, R.id.plMeta))
        // User playlists keep the order songs were added in
        assertEquals(listOf("Gamma", "Alpha", "Beta", "Delta"), rows(page))

        click(page.requireViewById(R.id.btnFilter))
        tap(sheet(), "Title")
        val byTitle = listOf("Alpha", "Beta", "Delta", "Gamma")
        assertEquals(byTitle, rows(page))
        // What starts is read at the tap, before the player moves on
        page.requireViewById<View>(R.id.btnPlayAll).performClick()
        // Read before Host.settle, while the player is still on the first song of the sorted list.
        assertEquals("Alpha", PlayerState.current!!.title)
        assertEquals(byTitle, queue())
        Host.settle()

        page.requireViewById<View>(R.id.btnShuffleAll).performClick()
        // Shuffle plays a permutation of the list, and the current song is that permutation's
        // head.
        assertEquals(byTitle, queue().sorted())
        assertEquals(queue().first(), PlayerState.current!!.title)
        Host.settle()

        click(page.requireViewById(R.id.btnSearch))
        type(page, "zz")
        // Advances the clock 200 ms before the filtered rows are read.
        Host.run(200)
        assertEquals("No songs match \"zz\"", text(page, R.id.emptyHint))
        type(page, "t")
        Host.run(200)
        // Only Beta and Delta contain a "t". They stay in title order, and the section label
        // counts them.
        assertEquals(listOf("Beta", "Delta"), rows(page))
        assertEquals("Results · 2", text(page, R.id.songsLabel))
        // A found row (one not already playing, which a tap would pause) plays within the whole sorted list
        val found = listOf("Beta", "Delta").first { it != PlayerState.current?.title }
        Screens.rowOf(page.requireViewById(R.id.songsCard), found)!!.performClick()
        assertEquals(found, PlayerState.current!!.title)
        // The queue is the whole title-sorted list, not only the two search results.
        assertEquals(byTitle, queue())
        Host.settle()
    }

    @Test
    fun editModeReordersRemovesAndRemovesTheSelected() {
        val page = Screens.playlist(main, "Road", "Gamma", "Alpha", "Beta", "Delta")
        click(page.requireViewById(R.id.btnEdit))
        // Edit mode shows its own list, apart from the page's song card.
        val edit = page.requireViewById<RecyclerView>(R.id.editList)
        assertEquals(listOf("Gamma", "Alpha", "Beta", "Delta"), Screens.rows(edit))

        // Drag Alpha by its grip below Beta
        drag(Screens.rowOf(edit, "Alpha")!!, Screens.rowOf(edit, "Beta")!!)
        // The new order is stored as soon as the drag ends.
        assertEquals(listOf("Gamma", "Beta", "Alpha", "Delta"), stored())

        click(Screens.rowOf(edit, "Gamma")!!.requireViewById(R.id.btnRemove))
        click(Screens.rowOf(edit, "Delta")!!.requireViewById(R.id.btnRemove))
        assertEquals(listOf("Beta", "Alpha"), stored())

        // Select: first shows the ticks, then selects all, then clears
        val select = page.requireViewById<TextView>(R.id.btnSelect)
        // The button cycles through Select, Select all and Deselect all, then returns to Select.
        click(select)
        assertEquals("Select all", select.text.toString())
        click(select)
        assertEquals("Deselect all", select.text.toString())
        assertEquals("Remove 2", text(page, R.id.btnRemoveSel))
        click(select)
        assertEquals("Select", select.text.toString())
        // Shows the ticks again so that a single row can be ticked.
        click(select)
        click(Screens.rowOf(edit, "Alpha")!!)
        assertEquals("Remove 1", text(page, R.id.btnRemoveSel))
        click(page.requireViewById(R.id.btnRemoveSel))
        // The toast wording stays plural even for one song.
        assertEquals("Removed 1 songs", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Beta"), stored())

        // Back leaves edit mode, not the page
        main.onBackPressedDispatcher.onBackPressed(); Host.settle()
        // Back only hides the edit list, and the page shows the stored result.
        assertEquals(false, edit.isShown)
        assertEquals(listOf("Beta"), rows(page))
        assertEquals("1 song · 1 min", text(page, R.id.plMeta))
    }

    /**
     * Reads the stored playlist rather than the screen, so the checks do not depend on the page
     * refreshing.
     */
    private fun stored() = PlaylistStore.get("Road")!!.songs.map { it.title }
    private fun queue() = PlayerState.queueSongs().map { it.title }
    private fun text(page: View, id: Int) = page.requireViewById<TextView>(id).text.toString()
    private fun rows(page: View) = Screens.rows(page.requireViewById<ViewGroup>(R.id.songsCard))

    /** A finger on [row]'s grip, moved just past [target] (down the list), then lifted; window
     *  coordinates, as the screen sends them. */
    private fun drag(row: View, target: View) {
        // Gives a view's window location plus half its width and height, which is its center in
        // window coordinates.
        fun center(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { floatArrayOf(it[0] + v.width / 2f, it[1] + v.height / 2f) }
        val (x, y0) = center(row.requireViewById(R.id.handle))
        // Moves the finger by the distance between the two rows' bottoms plus 2 px. With bottoms
        // of 200 and 300, the finger travels 102 px down, just past the target.
        val y1 = y0 + (target.bottom - row.bottom) + 2f
        // All events share this down time, so they read as one gesture.
        val t = SystemClock.uptimeMillis()
        // Dispatched to the window's decor view, the way the screen delivers touches; each event
        // is recycled after dispatch.
        fun send(action: Int, y: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)
            .also { main.window.decorView.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, y0)
        // Four steps of a quarter of the distance each, with 50 ms of clock between them, so the
        // move unfolds over time.
        for (i in 1..4) { send(MotionEvent.ACTION_MOVE, y0 + (y1 - y0) * i / 4); Host.run(50) }
        send(MotionEvent.ACTION_UP, y1)
        // Lets the drop finish and its posted work run before the store is read.
        Host.run(500); Host.settle()
    }
}
