/*
 * Tests for the song sheet opened from a song row's ⋮: play next and add to queue, the favourite
 * toggle, adding to a playlist, editing tags, deleting with confirmation from the album page, and
 * setting a ringtone. Each test starts from Host.newInstall with three local songs, Amber and
 * Birch on album North and Cedar on South, and a started shell held in main. Sheets are opened
 * through menu, which returns the dialog on top so its buttons can be tapped by id, while tapText
 * reaches controls in a later dialog by their label. Results are read from toasts, PlayerState,
 * the stores, MediaStore and system settings.
 */
package app.elravia.elravia.songsheet

import android.app.AppOpsManager
import android.app.Dialog
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.home.homeRows
import app.elravia.elravia.newInstall
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.data.SongRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The song sheet, opened from the ⋮ of a song row on Home (and on the album page, where it can delete). */
@Config(qualifiers = "h1600dp", shadows = [ClockAudioTrack::class])
@RunWith(RobolectricTestRunner::class)
class SongSheetTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp before each test.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Host.newInstall()
        Host.library(
            Host.Local("Amber", "Ann", "North", track = 1),
            Host.Local("Birch", "Bo", "North", track = 2),
            Host.Local("Cedar", "Cy", "South"),
        )
        main = Host.start()
    }

    @After
    fun tearDown() = Host.stopPlayback()

    private fun rows() = main.homeRows()

    /**
     * A row's first text is taken as its title.
     */
    private fun homeTitles() = rows().map { Host.texts(it).first() }

    /** Opens the sheet from the ⋮ of the row showing [title] under [root]. */
    private fun menu(title: String, root: List<View> = rows()): Dialog {
        // Finds the first row under [root] whose texts include [title]; home rows by default, or
        // the album page's rows when they are passed in.
        root.first { Host.texts(it).contains(title) }.requireViewById<View>(R.id.btnMore).performClick()
        Host.settle()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.tap(id: Int) {
        requireViewById<View>(id).performClick(); Host.settle()
    }

    /** Taps the control showing [label] in the dialog on top. */
    private fun tapText(label: String) {
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // Only shown TextViews match, and the tap goes to the nearest ancestor with a click
        // listener.
        val view = all(root).first { it is TextView && it.isShown && it.text.toString() == label }
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        Host.settle()
    }

    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun queue() = PlayerState.queueSongs().map { it.title }

    @Test
    fun playNextAndAddToQueueChangeTheQueue() {
        // Tapping Amber queues all three home songs in order, with Amber current.
        rows().first { Host.texts(it).contains("Amber") }.performClick(); Host.settle()
        assertEquals(listOf("Amber", "Birch", "Cedar"), queue())

        menu("Cedar").tap(R.id.btnPlayNext)
        assertEquals(app.getString(R.string.osheet_play_next_done), ShadowToast.getTextOfLatestToast())
        // Play next inserts a copy after the current song and keeps the original: [Amber, Birch,
        // Cedar] becomes [Amber, Cedar, Birch, Cedar].
        assertEquals(listOf("Amber", "Cedar", "Birch", "Cedar"), queue())

        menu("Amber").tap(R.id.btnAddQueue)
        assertEquals(app.getString(R.string.added_queue), ShadowToast.getTextOfLatestToast())
        // Add to queue appends at the end and leaves the current song as Amber.
        assertEquals(listOf("Amber", "Cedar", "Birch", "Cedar", "Amber"), queue())
        assertEquals("Amber", PlayerState.current?.title)
    }

    @Test
    fun favouriteTogglesAndAddToPlaylistAdds() {
        val birch = SongRepository.cached.first { it.title == "Birch" }
        menu("Birch").tap(R.id.btnSheetFav)
        assertTrue(FavoritesStore.isFavorite(birch.id))
        assertEquals(app.getString(R.string.osheet_fav_on), ShadowToast.getTextOfLatestToast())
        // The same button turns the favourite off on a second tap, each time with its own toast.
        menu("Birch").tap(R.id.btnSheetFav)
        assertFalse(FavoritesStore.isFavorite(birch.id))
        assertEquals(app.getString(R.string.osheet_fav_off), ShadowToast.getTextOfLatestToast())

        PlaylistStore.init(app)
        PlaylistStore.create("Road", 0)
        // The playlist button opens a list of playlists, where Road is picked by its name.
        menu("Birch").tap(R.id.btnPlaylist)
        tapText("Road")
        assertTrue(PlaylistStore.contains("Road", birch))
        assertEquals(app.getString(R.string.pl_added, "Road"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editTagsChangesTheTitleInTheLibrary() {
        menu("Cedar").tap(R.id.btnEdit)
        val edit = ShadowDialog.getLatestDialog()
        edit.requireViewById<EditText>(R.id.etTitle).setText("Cypress")
        edit.tap(R.id.btnSave)
        Host.settle()
        assertEquals(app.getString(R.string.meta_saved), ShadowToast.getTextOfLatestToast())
        // The home list and MediaStore both show the new title, and both are in title order.
        assertEquals(listOf("Amber", "Birch", "Cypress"), homeTitles())
        // Query sorted by title; the sequence reads one title per row until moveToNext returns
        // false.
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.TITLE),
            null, null, MediaStore.Audio.Media.TITLE)!!.use { c ->
            assertEquals(listOf("Amber", "Birch", "Cypress"), generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList())
        }
    }

    @Test
    fun deleteRemovesTheSongAfterTheConfirmation() {
        // Home's sheet leads to the album page, whose sheet can delete
        val sheet = menu("Birch")
        // The sheet's info tab holds the album row, which opens North's page with Amber and Birch.
        sheet.tap(R.id.tabInfo)
        sheet.tap(R.id.rowAlbum)
        val card = main.requireViewById<ViewGroup>(R.id.songsCard)
        fun albumRows() = (0 until card.childCount).map { card.getChildAt(it) }

        // The sheet from an album row offers delete, and it asks before acting.
        menu("Birch", albumRows()).tap(R.id.btnDelete)
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.let { Host.texts(it) }
            .contains(app.getString(R.string.delete_msg)))
        // Cancel keeps both album songs.
        tapText(app.getString(android.R.string.cancel))
        assertEquals(listOf("Amber", "Birch"), albumRows().map { Host.texts(it).first() })

        menu("Birch", albumRows()).tap(R.id.btnDelete)
        tapText(app.getString(R.string.delete_forever))
        Host.settle()
        assertEquals(app.getString(R.string.delete_done), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Amber"), albumRows().map { Host.texts(it).first() })
        // Reloading the library no longer finds Birch.
        assertEquals(listOf("Amber", "Cedar"), SongRepository.load(app).map { it.title }.sorted())
    }

    @Test
    fun setAsRingtoneReportsItsResult() {
        val appOps = app.getSystemService(AppOpsManager::class.java)
        // Sets the write-settings app-op mode for this app's uid and package in the shadow.
        fun writeSettings(mode: Int) =
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, mode)
        val amber = SongRepository.cached.first { it.title == "Amber" }

        // Without the right to change system settings, its page opens and nothing is set
        writeSettings(AppOpsManager.MODE_ERRORED)
        menu("Amber").tap(R.id.btnRingtone)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.action)
        assertEquals("package:${app.packageName}", page.dataString)
        assertNull(Settings.System.getString(app.contentResolver, Settings.System.RINGTONE))

        writeSettings(AppOpsManager.MODE_ALLOWED)
        menu("Amber").tap(R.id.btnRingtone)
        assertEquals(app.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast())
        // Once allowed, the ringtone setting holds Amber's uri.
        assertEquals(amber.uri.toString(), Settings.System.getString(app.contentResolver, Settings.System.RINGTONE))
    }
}
