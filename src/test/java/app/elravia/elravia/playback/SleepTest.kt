/*
 * Tests the sleep timer sheet opened from Settings → Playback. The sleep helper opens Settings,
 * expands the Playback card, taps the Sleep timer row, and then taps a row in the sheet. Each
 * choice is checked through its toast and PlayerState's sleepMinutes or sleepEndOfTrack. The tests
 * cover a preset, Turn off, a typed custom time that pauses playback when it runs out, and End of
 * song.
 */
package app.elravia.elravia.playback

import android.widget.EditText
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The sleep timer sheet (Settings → Playback → Sleep timer): minutes, a custom time, end of song. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class])
class SleepTest {

    @After
    fun stop() = Host.stopPlayback()

    /** Opens the sleep timer sheet from Settings and taps the row [label]; the sheet closes by itself. */
    private fun sleep(main: MainActivity, label: String) {
        main.tab(4).apply { click(R.id.playbackHead); click(R.id.rowSleep) }
        dialog().tap(label)
    }

    @Test
    fun timerPausesWhenItsMinutesAreUp() {
        val main = start()
        sleep(main, "15 minutes")
        assertEquals("Sleep timer: 15 min", toast())
        // sleepMinutes holds the chosen minutes, and Turn off sets it back to 0.
        assertEquals(15, PlayerState.sleepMinutes)
        sleep(main, "Turn off")
        assertEquals("Sleep timer off", toast())
        assertEquals(0, PlayerState.sleepMinutes)

        main.tab(2).tap("Alpha")
        // A custom time: 1 minute, typed in
        sleep(main, "Custom")
        val ask = ShadowDialog.getLatestDialog().window!!.decorView
        // The custom dialog's field is found by its starting text of 30 and changed to 1. The
        // confirm button's label then follows the typed value.
        ask.find("30")!!.let { (it as EditText).setText("1") }
        ask.tap("Set 1 min")
        assertEquals("Sleep timer: 1 min", toast())
        // Playback started with the timer, so at 55 s it still plays and by 60 s it has paused.
        // The timer then clears itself back to 0.
        pass(55_000)
        assertTrue(PlayerState.isPlaying)
        pass(5_000)
        assertFalse(PlayerState.isPlaying)
        assertEquals(0, PlayerState.sleepMinutes)
    }

    @Test
    fun endOfSongPausesAtItsEnd() {
        val main = start()
        main.tab(2).tap("Alpha")
        pass(500)
        // 35 000 ms into Alpha leaves 5 s. passUntil gives it up to 6000 ms to stop.
        PlayerState.seekTo(35_000)
        sleep(main, "End of song")
        assertEquals("Stops after this song", toast())
        passUntil(6000) { !PlayerState.isPlaying }
        assertEquals("Alpha", PlayerState.current!!.title)
        assertTrue(PlayerState.positionMs() > 39_000)
        // The player stops at Alpha's very end, past 39 000 ms, and the end-of-song flag clears
        // itself. Two seconds later it is still paused, so it did not move on to Beta.
        assertFalse(PlayerState.sleepEndOfTrack)
        pass(2000)
        assertFalse(PlayerState.isPlaying)
    }
}
