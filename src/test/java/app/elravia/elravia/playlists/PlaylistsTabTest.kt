/*
 * Covers Library → Playlists on the default three-song library: creating playlists, adding songs
 * from a song's menu, and a card's rename, cover and delete actions. It also covers the smart
 * playlists shown above the user's playlists. The create helper closes the editor whenever the
 * name is refused, so the next step starts from the tab. Results are checked through the latest
 * toast, the texts on the cards, and PlaylistStore.
 */
package app.elravia.elravia.playlists

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.freshPlayer
import app.elravia.elravia.freshStores
import app.elravia.elravia.playlists.Screens.all
import app.elravia.elravia.playlists.Screens.sheet
import app.elravia.elravia.playlists.Screens.tap
import app.elravia.elravia.playlists.Screens.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Library → Playlists: create, add a song from its menu, and a card's menu. */
@RunWith(RobolectricTestRunner::class)
class PlaylistsTabTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // The default library holds Alpha, Beta and Gamma.
        main = Screens.fresh()
    }

    @After
    fun tearDown() = Host.stopPlayback()

    @Test
    fun createTakesOnlyANewName() {
        // An empty name is refused.
        create("")
        assertEquals("Enter a name", toast())
        create("Road")
        assertEquals("Playlist created", toast())
        // A new card shows the name and a song count.
        assertEquals(listOf("Road", "0 songs"), Host.texts(card("Road")))
        // Names are compared ignoring case and surrounding spaces
        create(" road ")
        assertEquals("A playlist with that name exists", toast())
        // Only one Road exists after the refused name.
        assertEquals(listOf("Road"), names())
    }

    @Test
    fun songMenuAddsToAPlaylistOnceOrToANewOne() {
        create("Road")
        // The sheet lists the playlists by name, and tapping one adds the song to it.
        addFromMenu("Beta") { tap(it, "Road") }
        assertEquals("Added to Road", toast())
        addFromMenu("Beta") {
            // A playlist that already holds the song is marked in the sheet, and choosing it adds
            // nothing.
            assertTrue(Host.texts(it).contains("Already in playlist"))
            tap(it, "Road")
        }
        assertEquals("Already in playlist", toast())
        // "New playlist" opens a naming sheet on top, which sheet() finds as the latest dialog.
        addFromMenu("Gamma") { tap(it, "New playlist"); type(sheet(), "Trip"); tap(sheet(), "Create") }
        assertEquals("Added to Trip", toast())
        assertEquals(mapOf("Road" to listOf("Beta"), "Trip" to listOf("Gamma")),
            PlaylistStore.list().associate { p -> p.name to p.songs.map { it.title } })
        assertEquals(listOf("Road", "1 song"), Host.texts(card("Road")))
    }

    @Test
    fun cardMenuRenamesChangesCoverAndDeletesAfterAsking() {
        create("Road"); create("Trip")
        Screens.menu(main, "Road", "Rename")
        // The refused rename leaves the sheet open, so the next name is typed into the same sheet.
        type(sheet(), "Trip"); tap(sheet(), "Save")
        assertEquals("A playlist with that name exists", toast())
        type(sheet(), "Night"); tap(sheet(), "Save")
        assertEquals("Playlist renamed", toast())
        assertEquals(listOf("Night", "Trip"), names())

        Screens.menu(main, "Night", "Change cover")
        // The stored cover 0 is shown as 1 of 20.
        assertTrue(Host.texts(sheet()).contains("Cover 1 of 20"))
        // The covers are the children of the first HorizontalScrollView's only child. Child 3 is
        // shown as Cover 4 and stored as 3.
        val strip = (all(sheet()).first { it is HorizontalScrollView } as ViewGroup).getChildAt(0) as ViewGroup
        strip.getChildAt(3).performClick()
        assertTrue(Host.texts(sheet()).contains("Cover 4 of 20"))
        tap(sheet(), "Save")
        assertEquals("Cover changed", toast())
        assertEquals(3, PlaylistStore.get("Night")!!.cover)

        Screens.menu(main, "Night", "Delete")
        tap(sheet(), "Cancel")
        assertEquals(listOf("Night", "Trip"), names())
        Screens.menu(main, "Night", "Delete")
        // The name and the warning are one text, split by a newline.
        assertTrue(Host.texts(sheet()).contains("Night\nThis playlist will be deleted. Songs stay on your device."))
        tap(sheet(), "Delete")
        assertEquals("Playlist deleted", toast())
        assertEquals(listOf("Trip"), names())
        // After the delete, the tab's list has no row for Night.
        assertEquals(null, Screens.rowOf(Screens.page(main).requireViewById(R.id.playlistList), "Night"))
    }

    @Test
    fun smartPlaylistsShowTheLibraryAndPlayFromTheirCardOrMenu() {
        val tab = Screens.playlists(main)
        val texts = Host.texts(tab)
        // Reads the texts between the two section headers: each smart card's name, then its count,
        // or "Empty". On a fresh install only Recently added holds songs.
        assertEquals(listOf("Most played", "Empty", "Recently added", "3 songs", "Favorites", "Empty"),
            texts.subList(texts.indexOf("Smart playlists") + 1, texts.indexOf("Your playlists")))
        Screens.click(smart("Favorites"))
        // An empty smart playlist refuses to play from its card.
        assertEquals("Playlist is empty", toast())

        // Newest first; the menu plays it
        smart("Recently added").requireViewById<View>(R.id.btnMore).performClick(); Host.settle()
        // Clicks the parent of the "Play" text in the menu sheet.
        all(sheet()).first { it is android.widget.TextView && it.text == "Play" }.let { (it.parent as View).performClick() }
        assertEquals("Gamma", PlayerState.current!!.title)
        // Newest first gives the reverse of the order the songs were given to the library.
        assertEquals(listOf("Gamma", "Beta", "Alpha"), PlayerState.queueSongs().map { it.title })
        Host.settle()

        smart("Recently added").requireViewById<View>(R.id.btnMore).performClick(); Host.settle()
        tap(sheet(), "Open")
        val page = Screens.page(main)
        assertEquals(listOf("SMART PLAYLIST", "Recently added", "3 songs · 2 min"),
            listOf(R.id.plKind, R.id.plName, R.id.plMeta).map { page.requireViewById<android.widget.TextView>(it).text.toString() })
        assertEquals(listOf("Gamma", "Beta", "Alpha"), Screens.rows(page.requireViewById(R.id.songsCard)))
        // A smart list is read-only
        assertEquals(listOf(false, false), listOf(R.id.btnEdit, R.id.btnAddSongs).map { page.requireViewById<View>(it).isShown })
    }

    /** The smart card titled [title]. */
    private fun smart(title: String): View {
        // Starts at the first TextView with the title and climbs to the nearest ancestor whose
        // subtree holds a more button, which is the card. Fails if the title is not shown.
        var v = all(Screens.page(main)).first { it is android.widget.TextView && it.text == title }
        while (v.findViewById<View>(R.id.btnMore) == null) v = v.parent as View
        return v
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun names() = PlaylistStore.list().map { it.name }
    private fun card(name: String) = Screens.card(Screens.playlists(main), name)

    /** Create, closing the editor again when it refuses the name. */
    private fun create(name: String) {
        Screens.create(main, name)
        // A refused name leaves the editor open, so it is dismissed to keep it from staying over
        // the tab.
        if (toast() != "Playlist created") ShadowDialog.getLatestDialog().dismiss()
        Host.settle()
    }

    /** Library → Songs → the row's ⋮ → Add to playlist, then [pick] in that sheet. */
    private fun addFromMenu(title: String, pick: (View) -> Unit) {
        // songRow waits until the library has loaded the row.
        Screens.songRow(main, title).requireViewById<View>(R.id.btnMore).performClick(); Host.settle()
        tap(sheet(), "Add to playlist")
        pick(sheet())
    }
}
