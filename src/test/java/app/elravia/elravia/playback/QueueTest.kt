/*
 * Tests the play queue: adding from a song's menu, the queue sheet on the now-playing screen, and
 * the shuffle and repeat buttons. Each test checks the queue two ways. titles reads PlayerState's
 * queue, and playerTitles reads the media items in the service's single session player. After
 * every change the two must list the same songs in the same order. The now-playing screen is
 * opened as a user opens it: a click on the mini player records an intent, and Robolectric builds
 * the activity from that intent. Song menus are reached by walking up from a title to its
 * RecyclerView row and clicking that row's more button.
 */
package app.elravia.elravia.playback

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.ui.player.NowPlayingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The play queue: the song menu's Play next and Queue, the queue sheet, shuffle and repeat. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class])
class QueueTest {

    /**
     * Adds a fourth 40 s song on the same album as track 4. The Library's title order then becomes
     * Alpha, Beta, Delta, Gamma.
     */
    private val four = arrayOf(*trio, Host.Local("Delta", "Di", "Al", 40, 4))

    @After
    fun stop() = Host.stopPlayback()

    /** The titles of the songs loaded in the player, in its order. */
    private fun playerTitles(): List<String> {
        // single() throws unless the service holds exactly one session, so the check also proves
        // there is only one player.
        val player = Host.playback.sessions.single().player
        return (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaMetadata.title.toString() }
    }

    /** Opens the song menu of [title] in the list [list] and taps [button] in it. */
    private fun menu(list: View, title: String, button: Int) {
        // Walks up from the text view with the title to the ancestor whose parent is the
        // RecyclerView, which is the row itself. The menu that row opens is then the latest
        // dialog.
        val row = generateSequence(list.find(title)) { it.parent as? View }.first { it.parent is RecyclerView }
        row.click(R.id.btnMore)
        dialog().click(button)
    }

    /** Opens the now-playing screen from the mini player; returns its view. */
    private fun nowPlaying(main: MainActivity): View {
        main.mini.performClick()
        // The click only records a start intent. nextStartedActivity takes that intent, and
        // buildActivity runs the page through setup.
        return Robolectric.buildActivity(NowPlayingActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get().window.decorView.also { Host.settle() }
    }

    @Test
    fun playNextAndQueueFromTheSongMenu() {
        val main = start(*four)
        val list = main.tab(2)
        // With nothing loaded, queueing a song plays it
        menu(list, "Beta", R.id.btnAddQueue)
        assertEquals("Added to queue", toast())
        assertEquals("Beta", PlayerState.current!!.title)

        // Tapping Alpha replaces the queue with the Library's order: Alpha, Beta, Delta, Gamma.
        list.tap("Alpha")
        // Play next puts Delta straight after the current Alpha, giving Alpha, Delta, Beta, Delta,
        // Gamma. Queue then appends Beta at the end. A song can appear in the queue more than
        // once.
        menu(list, "Delta", R.id.btnPlayNext)
        assertEquals("Playing next", toast())
        menu(list, "Beta", R.id.btnAddQueue)
        val queue = listOf("Alpha", "Delta", "Beta", "Delta", "Gamma", "Beta")
        assertEquals(queue, titles())
        assertEquals(queue, playerTitles())
        // Next goes to the inserted Delta in second place, not to Beta.
        main.mini.click(R.id.btnNext)
        assertEquals("Delta", PlayerState.current!!.title)
    }

    @Test
    fun queueSheetRemovesReordersAndJumps() {
        val main = start(*four)
        main.tab(2).tap("Alpha")
        pass(500)
        nowPlaying(main).click(R.id.btnQueue)
        Host.run(500)
        val sheet = dialog()
        val header = sheet.requireViewById<TextView>(R.id.queueHeader)
        // The count includes the current song: 4 with all four queued, and 3 once Beta is removed.
        assertEquals("Up next · 4", header.text.toString())

        // The remove button is on Beta's own row, found the same way as the rows in menu.
        generateSequence(sheet.find("Beta")) { it.parent as? View }.first { it.parent is RecyclerView }.click(R.id.btnRemove)
        assertEquals("Up next · 3", header.text.toString())
        assertEquals(listOf("Alpha", "Delta", "Gamma"), titles())

        // Dragging Gamma's handle up over Delta swaps them
        Host.run(100)
        val rows = sheet.requireViewById<RecyclerView>(R.id.queueList)
        // After the removal the rows are Alpha, Delta and Gamma, so the child at index 2 is
        // Gamma's row.
        val gamma = rows.getChildAt(2)
        val handle = gamma.requireViewById<View>(R.id.handle)
        val x = handle.left + handle.width / 2f
        val t = SystemClock.uptimeMillis()
        // The list lays out between touches, as a frame on a screen would: the picked-up row asks for it
        fun touch(action: Int, y: Float) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
            // The list is measured and laid out at its own size after each event, so rows the drag
            // has moved take their new places before the next event.
            rows.measure(View.MeasureSpec.makeMeasureSpec(rows.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.height, View.MeasureSpec.EXACTLY))
            rows.layout(rows.left, rows.top, rows.right, rows.bottom)
        }
        val y = gamma.top + gamma.height / 2f
        touch(MotionEvent.ACTION_DOWN, y)
        // The handle is held at the middle of Gamma's row and moved up in three steps of 0.4 row
        // heights. That totals 1.2 rows, just past the middle of Delta's row above it.
        for (step in 1..3) touch(MotionEvent.ACTION_MOVE, y - gamma.height * 0.4f * step)
        touch(MotionEvent.ACTION_UP, y - gamma.height * 1.2f)
        Host.settle()
        assertEquals(listOf("Alpha", "Gamma", "Delta"), titles())
        // The reorder reaches the player's items too, not only PlayerState's queue.
        assertEquals(titles(), playerTitles())

        // Tapping a row in the sheet jumps to that song and plays it.
        sheet.tap("Delta")
        assertEquals("Delta", PlayerState.current!!.title)
        pass(500)
        assertTrue(PlayerState.isPlaying)
    }

    @Test
    fun shuffleAndRepeatFromNowPlaying() {
        val main = start()
        main.tab(2).tap("Alpha")
        pass(500)
        val page = nowPlaying(main)
        page.click(R.id.btnShuffle)
        assertTrue(PlayerState.shuffleOn)
        page.click(R.id.btnShuffle)
        assertFalse(PlayerState.shuffleOn)

        // Off, all, one, off
        val modes = (1..3).map { page.click(R.id.btnRepeat); PlayerState.repeatMode to page.icon(R.id.btnRepeat) }
        // All and Off share the ic_repeat icon, so only Repeat one can be told apart by icon.
        // Repeat mode is therefore also read from PlayerState.
        assertEquals(listOf(Player.REPEAT_MODE_ALL to R.drawable.ic_repeat, Player.REPEAT_MODE_ONE to R.drawable.ic_repeat_one,
            Player.REPEAT_MODE_OFF to R.drawable.ic_repeat), modes)

        // Repeating one song plays it again at its end
        page.click(R.id.btnRepeat); page.click(R.id.btnRepeat)
        // From Off, two more clicks give Repeat one. The seek to 39 000 ms leaves 1 s of the 40 s
        // song, so within 2000 ms Alpha ends and starts over, and the position ends up under 1500.
        PlayerState.seekTo(39_000)
        pass(2000)
        assertEquals("Alpha", PlayerState.current!!.title)
        assertTrue(PlayerState.positionMs() < 1500)
    }
}
