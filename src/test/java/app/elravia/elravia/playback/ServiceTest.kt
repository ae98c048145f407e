/*
 * Tests what the playback service does beyond playing. This covers the notification's favourite
 * and close buttons, the Gapless and pause-on-headset-loss rows of Settings → Playback, and
 * closing the last screen. A notification button is pressed by passing its action's saved intent
 * to the service's onStartCommand. A setting is changed through View.setting on the Settings tab
 * (tab 4). Every test plays from the trio library in the Library tab and checks PlayerState or the
 * session player's items.
 */
package app.elravia.elravia.playback

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.ui.settings.SegmentedView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** What the playback service does beside playing: its notification and the Playback settings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class])
class ServiceTest {

    @After
    fun stop() = Host.stopPlayback()

    /** Opens the Playback card of Settings and turns the row [row] on or off with its switch. */
    private fun View.setting(row: Int, on: Boolean) {
        click(R.id.playbackHead)
        // The row's SegmentedView takes index 1 for on and 0 for off.
        requireViewById<View>(row).requireViewById<SegmentedView>(R.id.segN).select(if (on) 1 else 0)
        Host.settle()
    }

    @Test
    fun notificationFavouritesAndCloses() {
        val main = start()
        main.tab(2).tap("Beta")
        pass(1000)
        val song = PlayerState.current!!
        val was = PlayerState.isFavorite(song)
        // The notification offers notif_fav_remove for a liked song and notif_fav_add otherwise.
        // The button to press is therefore the one that matches the current state.
        fun heart(liked: Boolean) = main.getString(if (liked) R.string.notif_fav_remove else R.string.notif_fav_add)
        notificationButton(heart(was))
        assertNotEquals(was, PlayerState.isFavorite(song))
        pass(500)
        // After the change, the notification is read again and must now offer the opposite action.
        assertTrue(heart(!was) in notificationButtons())

        notificationButton(main.getString(R.string.notif_close))
        // Close leaves the session player with no items, stops the service from the inside, and
        // ends playback.
        assertEquals(0, Host.playback.sessions.single().player.mediaItemCount)
        assertTrue(shadowOf(Host.playback).isStoppedBySelf)
        assertFalse(PlayerState.isPlaying)
        // The mini player falls back to what was saved
        assertEquals(listOf("Beta", "Bo"), Host.texts(main.mini))
    }

    @Test
    fun gaplessOffLeavesAGapBetweenSongs() {
        val main = start()
        main.tab(4).setting(R.id.rowGapless, on = false)
        main.tab(2).tap("Alpha")
        pass(500)
        // 38 500 ms into a 40 s song leaves 1500 ms. passUntil fails if the song has not stopped
        // within 3000 ms.
        PlayerState.seekTo(38_500)
        // At its end the song stops; the next one starts 1.5 s later
        passUntil(3000) { !PlayerState.isPlaying }
        assertEquals("Alpha", PlayerState.current!!.title)
        pass(1000)
        // 1000 ms after the stop, Alpha is still current and nothing plays, because the gap is not
        // over.
        assertFalse(PlayerState.isPlaying)
        pass(1000)
        // By 2000 ms after the stop the gap has passed, and Beta plays.
        assertEquals("Beta", PlayerState.current!!.title)
        assertTrue(PlayerState.isPlaying)

        // Turned back on while playing, the next change of song has no gap
        main.tab(4).setting(R.id.rowGapless, on = true)
        // Beta is now playing, so the same 1500 ms remain. 2200 ms covers them plus 700 ms, and
        // without a gap Gamma is already playing.
        PlayerState.seekTo(38_500)
        pass(2200)
        assertEquals("Gamma", PlayerState.current!!.title)
        assertTrue(PlayerState.isPlaying)
    }

    @Test
    fun losingTheHeadsetPausesOnlyWhenSetTo() {
        val main = start()
        // The shadow of the AudioManager taken from the service's context. Output devices added or
        // removed here are what the service sees.
        val audio = shadowOf(Host.playback.getSystemService(AudioManager::class.java))
        fun unplug() {
            val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
            // Robolectric's builder leaves the port's role unset; an output's port is a sink
            val port = AudioDeviceInfo::class.java.getDeclaredField("mPort").apply { isAccessible = true }.get(headset)
            Class.forName("android.media.AudioPort").getDeclaredField("mRole").apply { isAccessible = true }
                .setInt(port, 2 /* AudioPort.ROLE_SINK */)
            // Adding and then removing the headset makes it appear and then disappear, as a
            // headset being unplugged would.
            audio.addOutputDevice(headset, true)
            audio.removeOutputDevice(headset, true)
            Host.settle()
        }
        main.tab(2).tap("Alpha")
        pass(1000)
        unplug()
        // With the setting left as it starts, losing the headset pauses.
        assertFalse(PlayerState.isPlaying)

        main.tab(4).setting(R.id.rowPause, on = false)
        // Playback is resumed before the second unplug, so the check shows the loss no longer
        // pauses.
        main.mini.click(R.id.btnPlay)
        pass(1000)
        unplug()
        assertTrue(PlayerState.isPlaying)
    }

    @Test
    fun closingTheLastScreenKeepsMusicOnAndUnloadsAPausedPlayer() {
        val main = start()
        fun closeLastScreen() {
            // A second MainActivity is set up, finished, and taken through pause, stop and
            // destroy, as when the user closes the last screen.
            Robolectric.buildActivity(MainActivity::class.java, main.packageManager.getLaunchIntentForPackage(main.packageName))
                .setup().apply { get().finish() }.pause().stop().destroy()
            Host.settle()
        }
        main.tab(2).tap("Alpha")
        pass(1000)
        closeLastScreen()
        assertTrue(PlayerState.isPlaying)
        // While playing, all three trio songs stay loaded after the screen is gone.
        assertEquals(3, Host.playback.sessions.single().player.mediaItemCount)

        main.mini.click(R.id.btnPlay)
        closeLastScreen()
        // Once paused, closing the last screen unloads the player and leaves it with no items.
        assertEquals(0, Host.playback.sessions.single().player.mediaItemCount)
    }
}
