/*
 * Drives playback through the screens as a user would. Each test starts MainActivity with the trio
 * library, taps a Library row or a mini player control, lets clock time pass with pass, and then
 * checks both PlayerState and what the mini player shows. ClockAudioTrack is the audio shadow for
 * every test, and the player's position advances with the Robolectric clock. For that reason,
 * positions are compared with assertNear, except right after a seek. The tests cover starting from
 * a list, play, pause, next and previous, seeking by dragging across the mini player, a failing
 * song, and getting the last song back after a restart.
 */
package app.elravia.elravia.playback

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.data.PlayerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Playing from a list and the mini player's controls. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class])
class PlaybackTest {

    /**
     * Runs after every test, so a service still playing from one test does not carry into the
     * next.
     */
    @After
    fun stop() = Host.stopPlayback()

    /** Within [ms] of [expected]: the player moves by the clock, give or take its 10 ms work steps. */
    private fun assertNear(expected: Long, actual: Long, ms: Long = 500) =
        assertTrue("$actual is not near $expected", actual in expected - ms..expected + ms)

    /**
     * Tapping one song starts it inside the whole visible list. Beta is current, but the queue is
     * Alpha, Beta and Gamma in the Library's title order. After 2000 ms of clock time, the
     * position must fall between 1500 and 2500 with the default window.
     */
    @Test
    fun tapInTheLibraryPlaysWithinTheVisibleList() {
        val main = start()
        val lib = main.tab(2)
        lib.tap("Beta")
        assertEquals("Beta", PlayerState.current!!.title)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), titles())
        pass(2000)
        assertTrue(PlayerState.isPlaying)
        assertNear(2000, PlayerState.positionMs())
        // The mini player shows the current title and then its artist, and its button shows the
        // pause icon while playing.
        assertEquals(listOf("Beta", "Bo"), Host.texts(main.mini))
        assertEquals(R.drawable.ic_pause, main.mini.icon(R.id.btnPlay))
    }

    @Test
    fun miniPlayerPlaysPausesAndSteps() {
        val main = start()
        main.tab(2).tap("Beta")
        pass(3000)
        main.mini.click(R.id.btnPlay)
        // The position is read right after the pause click has settled. While paused, 3000 more ms
        // of clock must leave it unchanged to the millisecond.
        val at = PlayerState.positionMs()
        pass(3000)
        assertFalse(PlayerState.isPlaying)
        assertEquals(at, PlayerState.positionMs())
        assertEquals(R.drawable.ic_play, main.mini.icon(R.id.btnPlay))
        main.mini.click(R.id.btnPlay)
        pass(1000)
        // Resuming continues from at rather than restarting. If at was about 3000, the check
        // accepts 3500 to 4500.
        assertNear(at + 1000, PlayerState.positionMs())

        main.mini.click(R.id.btnNext)
        assertEquals("Gamma", PlayerState.current!!.title)
        // Next does nothing on the last song; Previous goes back even mid-song, and restarts the first
        main.mini.click(R.id.btnNext)
        assertEquals("Gamma", PlayerState.current!!.title)
        pass(4000)
        main.mini.click(R.id.btnPrev)
        assertEquals("Beta", PlayerState.current!!.title)
        // A second Previous straight after the first goes from Beta to Alpha, and the mini
        // player's texts follow the change of song.
        main.mini.click(R.id.btnPrev)
        assertEquals(listOf("Alpha", "Ann"), Host.texts(main.mini))
        pass(2000)
        // Alpha is first and 2000 ms in, so Previous restarts it and the position drops to near 0.
        main.mini.click(R.id.btnPrev)
        assertEquals("Alpha", PlayerState.current!!.title)
        assertNear(0, PlayerState.positionMs())
    }

    @Test
    fun scrubbingTheMiniPlayerSeeks() {
        val main = start()
        main.tab(2).tap("Alpha")
        pass(5000)
        main.mini.click(R.id.btnPlay)
        // The position is read while paused. The seek can then be checked exactly, with a 0 ms
        // window.
        val from = PlayerState.positionMs()
        val row = main.mini
        val y = row.height / 2f
        // Every event of a gesture shares t as its down time, as a real touch sequence does; only
        // the event time moves on.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
        // A quarter of the row's width is 25 s
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_MOVE, 60f)
        // The drag began at x 10, so the distance that counts is row.width / 4 measured from that
        // point, not from the row's left edge.
        touch(MotionEvent.ACTION_MOVE, 10f + row.width / 4f)
        assertEquals("+25s", row.requireViewById<TextView>(R.id.scrubDelta).text.toString())
        // While the finger is down, the row shows the target's offset as text and makes the scrub
        // box visible.
        assertEquals(View.VISIBLE, row.requireViewById<View>(R.id.scrubBox).visibility)
        touch(MotionEvent.ACTION_UP, 10f + row.width / 4f)
        Host.settle()
        // The seek lands exactly 25 000 ms after from, which is about 30 s into Alpha.
        assertNear(from + 25_000, PlayerState.positionMs(), 0)

        // Dragged back past the start it stops at 0:00; a cancelled drag seeks nowhere
        touch(MotionEvent.ACTION_DOWN, row.width - 10f)
        // The second drag starts near the right edge, which leaves room for a long move to the
        // left. As in the first drag, a small move comes before the large one.
        touch(MotionEvent.ACTION_MOVE, row.width - 60f)
        touch(MotionEvent.ACTION_MOVE, 0f)
        // The target time reads 00:00, so a move far past the start does not produce a negative
        // time.
        assertEquals("00:00", row.requireViewById<TextView>(R.id.scrubTime).text.toString())
        touch(MotionEvent.ACTION_CANCEL, 0f)
        Host.settle()
        // The position is still exactly where the first seek put it.
        assertNear(from + 25_000, PlayerState.positionMs(), 0)
    }

    /**
     * The files callback deletes the second and third song files before the library reads them.
     * The assertions show these are Beta and Gamma, so Beta fails after it is tapped.
     */
    @Test
    fun aSongThatFailsShowsTheErrorAndSkips() {
        val main = start { it[1].delete(); it[2].delete() }
        main.tab(2).tap("Beta")
        pass(4000)
        // The error text ends with a code in brackets, and the player has moved on to Gamma.
        assertEquals("Couldn't play this song, skipping to the next [IO_FILE_NOT_FOUND]", toast())
        assertEquals("Gamma", PlayerState.current!!.title)
        // The next song fails too, and it is the last: nothing is left to skip to
        pass(4000)
        // Gamma also fails and nothing follows it, so the message leaves out the skipping part.
        // The player stays on Gamma and stops, and the mini player's button goes back to the play
        // icon.
        assertEquals("Couldn't play this song [IO_FILE_NOT_FOUND]", toast())
        assertEquals("Gamma", PlayerState.current!!.title)
        assertFalse(PlayerState.isPlaying)
        assertEquals(R.drawable.ic_play, main.mini.icon(R.id.btnPlay))
    }

    /**
     * Beta is paused about 12 s in, so a position is saved along with the queue. The
     * notification's Close then shuts the service down before the app starts anew.
     */
    @Test
    fun theLastSongAndPositionComeBackAfterARestart() {
        val main = start()
        main.tab(2).tap("Beta")
        pass(12_000)
        main.mini.click(R.id.btnPlay)
        val at = PlayerState.positionMs()
        // The user closes the player from its notification; later the app and its service start anew
        notificationButton("Close")
        // The service is bound again first, then a new MainActivity is built from the launcher
        // intent, as a fresh launch would be.
        Host.bindPlayback()
        val again = Robolectric.buildActivity(MainActivity::class.java,
            main.packageManager.getLaunchIntentForPackage(main.packageName)).setup().get()
        Host.settle()
        assertEquals(listOf("Beta", "Bo"), Host.texts(again.mini))
        // Before any tap, the restored song shows as paused.
        assertEquals(R.drawable.ic_play, again.mini.icon(R.id.btnPlay))
        again.mini.click(R.id.btnPlay)
        pass(1000)
        assertTrue(PlayerState.isPlaying)
        assertEquals("Beta", PlayerState.current!!.title)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), titles())
        // Play resumes Beta from the saved position with the saved queue. One second on, the
        // position is near at + 1000.
        assertNear(at + 1000, PlayerState.positionMs())
    }
}
