/*
 * One test checks that three destructive actions go through a confirm dialog: Cancel leaves the
 * data as it was, and for search history the dialog's own Clear all then clears it. Before the
 * shell starts, a local MusicServer is started and its address set as a system property, one
 * search is saved, and 16 KB are read through the stream cache. The test then visits the search
 * tab's recent searches and the Settings storage card. tearDown stops playback and the server.
 */
package app.elravia.elravia.songsheet

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.CacheStore
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.data.online.SearchHistory
import app.elravia.elravia.online
import app.elravia.elravia.playback.StreamCache
import app.elravia.elravia.ui.common.FloatingNavBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.MusicServer
import java.io.File

/** The small confirm dialog that guards clearing the search history, the stream data and all data. */
@RunWith(RobolectricTestRunner::class)
class ConfirmTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One server per test instance, started inside the test and stopped in tearDown.
     */
    private val server = MusicServer()

    @After
    fun tearDown() {
        Host.stopPlayback()
        server.stop()
    }

    /**
     * The view followed by all its descendants, depth first, each parent before its children.
     */
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the control showing [label] under [root]. */
    private fun tapText(root: View, label: String) {
        // Only shown TextViews count, so a hidden view with the same text is skipped; the tap goes
        // to the nearest ancestor with a click listener.
        val view = all(root).first { it is TextView && it.isShown && it.text.toString() == label }
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        Host.settle()
    }

    /**
     * Decor view of the dialog on top; throws when no dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    /** The confirm dialog on top shows [message]; its Cancel closes it. */
    private fun cancelAsked(message: String) {
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(Host.texts(dialog()).contains(message))
        tapText(dialog(), app.getString(android.R.string.cancel))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    private fun tab(main: MainActivity, index: Int) {
        main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(index).performClick(); Host.settle()
    }

    @Test
    fun clearingSearchHistoryStreamDataAndAllDataAskFirst() {
        // The value server.start(0) returns becomes the port in the address the online code reads.
        System.setProperty("elravia.standin.url", "http://127.0.0.1:${server.start(0)}")
        OnlineRepository.clearCache()
        Host.online()
        // One earlier search, and a song streamed earlier whose bytes went through the stream cache
        SearchHistory.init(app)
        // Cleared first, so the history holds exactly the one search added next.
        SearchHistory.clear()
        SearchHistory.add("golden hour")
        val streamed = File(app.filesDir, "streamed.bin").apply { writeBytes(ByteArray(16 * 1024)) }
        StreamCache.init(app)
        StreamCache.Factory(FileDataSource.Factory()).createDataSource().run {
            open(DataSpec.Builder().setUri(Uri.fromFile(streamed)).setKey("streamed").build())
            // Two full 8 KB reads cover the 16 KB, then the end of input.
            while (read(ByteArray(8192), 0, 8192) != C.RESULT_END_OF_INPUT) Unit
            close()
        }
        // The size is read back rather than assumed, and the expected dialog message is built from
        // it.
        val cached = StreamCache.size(app)
        val main = Host.start()

        // The search bar's recent searches: Clear all asks, Cancel keeps them, the dialog's Clear all clears
        tab(main, 3)
        // Focusing the input shows the recent-search list, which holds the Clear all control.
        main.requireViewById<View>(R.id.input).requestFocus(); Host.settle()
        val suggest = main.requireViewById<View>(R.id.suggestList)
        tapText(suggest, app.getString(R.string.search_clear_all))
        cancelAsked(app.getString(R.string.search_clear_msg))
        assertEquals(listOf("golden hour"), SearchHistory.list())
        tapText(suggest, app.getString(R.string.search_clear_all))
        // The dialog's confirm button has the same label as the list's control, so searching under
        // the dialog's root taps the button, not the list entry.
        tapText(dialog(), app.getString(R.string.search_clear_all))
        assertEquals(emptyList<String>(), SearchHistory.list())

        // Settings' storage card: stream data and all data are kept when the question is cancelled
        tab(main, 4)
        main.requireViewById<View>(R.id.storageHead).performClick(); Host.run(800)
        main.requireViewById<View>(R.id.rowStreamData).performClick()
        Thread.sleep(300); Host.settle()
        // The stream-data question names the current cache size, formatted by CacheStore.
        cancelAsked(app.getString(R.string.settings_stream_data_msg, CacheStore.format(cached)))
        assertEquals(cached, StreamCache.size(app))

        main.requireViewById<View>(R.id.rowClearAll).performClick(); Host.settle()
        cancelAsked(app.getString(R.string.settings_all_data_msg))
        // Cancelling the erase leaves the app's user data uncleared.
        assertFalse(shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).isApplicationUserDataCleared)
    }
}
