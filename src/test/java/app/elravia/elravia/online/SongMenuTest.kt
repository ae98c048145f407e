/*
 * Tests the actions of an online song's ⋮ menu in the For You feed: share, copy link, open,
 * interested and not interested. setUp saves TasteStore's private prefs field, sets it to null and
 * calls init again, so the test starts on fresh taste data; tearDown puts the saved object back
 * for later tests in the same JVM. menu finds a song's row, opens its sheet and taps an action by
 * its label in the latest dialog. Each result is then read from the intents started by the
 * activity, from the clipboard, from toasts, from TasteStore and from the cached shelves.
 */
package app.elravia.elravia.online

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.data.online.TasteStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.MusicServer

/** The song menu (⋮) of an online song in the Online tab. */
@RunWith(RobolectricTestRunner::class)
class SongMenuTest {

    private lateinit var server: MusicServer
    private lateinit var main: MainActivity

    /** The taste store keeps the preferences of the first test in this JVM; this test plays a new install. */
    private val tastePrefs = TasteStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }
    private var earlierTaste: Any? = null

    @Before
    fun setUp() {
        server = OnlineHost.serve()
        // The field is saved, then cleared before init, so that init runs on an unset store as it
        // would on a new install.
        earlierTaste = tastePrefs.get(TasteStore)
        tastePrefs.set(TasteStore, null)
        TasteStore.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // The saved preferences go back first, before playback and the server are stopped.
        tastePrefs.set(TasteStore, earlierTaste)
        Host.stopPlayback()
        server.stop()
    }

    private val content get() = main.requireViewById<ViewGroup>(R.id.content)

    /** Opens the menu of [song]'s row in Quick picks and taps its [action]. */
    private fun menu(song: Song, action: Int) {
        // Walks up from the title's text to the first ancestor that holds a more button, which is
        // that song's row.
        val row = generateSequence<View>(OnlineHost.text(content, song.title)) { it.parent as? View }
            .first { it.findViewById<View>(R.id.btnMore) != null }
        row.requireViewById<View>(R.id.btnMore).performClick()
        Host.settle()
        OnlineHost.tap(OnlineHost.text(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(action)))
    }

    @Test
    fun shareCopyOpenInterestedAndNotInterested() {
        main = Host.start()
        OnlineHost.openTab(main)
        val shelves = OnlineRepository.cached(OnlineRepository.moods.first())!!
        // A song whose title no playlist card shares, so its row is the only place it shows
        val cards = shelves.flatMap { s -> s.hits.map { it.title } }
        val song = shelves.first().songs.first { it.title !in cards }
        val page = song.pageUrl!!

        menu(song, R.string.osheet_share)
        // Share starts a chooser that wraps an ACTION_SEND whose text is "title - artist", a line
        // break, and then the page URL.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("${song.title} - ${song.artist}\n$page", send.getStringExtra(Intent.EXTRA_TEXT))

        menu(song, R.string.osheet_copy_link)
        val clip = main.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(page, clip.getItemAt(0).text.toString())

        menu(song, R.string.osheet_open_yt)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(page, view.dataString)

        menu(song, R.string.osheet_interested)
        assertTrue(TasteStore.isInterested(song))
        assertEquals(main.getString(R.string.osheet_interested_done), ShadowToast.getTextOfLatestToast())

        // Not interested: the song leaves the feed at once, and its like and liked-list entry are dropped
        menu(song, R.string.osheet_not_interested)
        assertEquals(main.getString(R.string.osheet_hidden_done), ShadowToast.getTextOfLatestToast())
        assertTrue(TasteStore.isHidden(song))
        assertFalse(TasteStore.isInterested(song))
        // Only the first 100 liked songs are searched for the page URL.
        assertFalse(TasteStore.likedSongs(100).any { it.pageUrl == page })
        // childCount > 0 keeps the wait from ending while the feed is empty during its rebuild.
        OnlineHost.waitFor("the feed without the song") { !OnlineHost.shown(content, song.title) && content.childCount > 0 }
        assertFalse(OnlineRepository.cached(OnlineRepository.moods.first())!!.any { s -> s.songs.any { it.id == song.id } })
    }
}
