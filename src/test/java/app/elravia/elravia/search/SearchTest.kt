/*
 * Tests Library → Search on the default library: matching by any part of a name and ignoring case,
 * then opening or playing each kind of result. search() types a query and polls until the
 * flattened result lines match. Polling is needed because matching finishes on a background
 * thread. results() flattens the page's sections in order into header lines and row first texts.
 */
package app.elravia.elravia.search

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.freshPlayer
import app.elravia.elravia.freshStores
import app.elravia.elravia.playlists.Screens
import app.elravia.elravia.ui.album.AlbumFragment
import app.elravia.elravia.ui.artist.ArtistFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Library → Search: songs, albums and artists found by any part of their names; each result opens or plays. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        main = Screens.fresh()
    }

    @After
    fun tearDown() = Host.stopPlayback()

    @Test
    fun findsSongsAlbumsAndArtistsIgnoringCase() {
        val page = openSearch()
        // Title, artist or album (songs newest first, as the library lists them); albums and artists by
        // their own names
        search(page, "NOR", "Songs · 2", "Beta", "Alpha", "Albums · 1", "NORTH")
        // "bo" matches the artist Bo and that artist's song Beta, but no album.
        search(page, "bo", "Songs · 1", "Beta", "Artists · 1", "Bo")
        // A match may start inside a title, as "amm" does in Gamma.
        search(page, "amm", "Songs · 1", "Gamma")
        Screens.type(page, "zz")
        // Waits for the background search to report no results.
        Screens.until { text(page, R.id.emptyHint) == "Nothing found for \"zz\"" }
        assertEquals(listOf("No results", "Nothing found for \"zz\""), listOf(text(page, R.id.emptyTitle), text(page, R.id.emptyHint)))
    }

    @Test
    fun aSongPlaysAnAlbumOrArtistOpens() {
        val page = openSearch()
        search(page, "North", "Songs · 2", "Beta", "Alpha", "Albums · 1", "NORTH")
        // Tapping a song row plays that song.
        row(page, "Beta").performClick()
        assertEquals("Beta", PlayerState.current!!.title)
        Host.settle()

        // Screens.click climbs to the album card's clickable view.
        Screens.click(row(page, "NORTH"))
        val album = main.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(album is AlbumFragment)
        assertTrue(Host.texts(album!!.requireView()).containsAll(listOf("Alpha", "Beta")))
        // Back returns to the same search page, which is reused below.
        main.onBackPressedDispatcher.onBackPressed(); Host.settle()

        search(page, "cy", "Songs · 1", "Gamma", "Artists · 1", "Cy")
        Screens.click(row(page, "Cy"))
        val artist = main.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(artist is ArtistFragment)
        assertTrue(Host.texts(artist!!.requireView()).contains("Gamma"))
    }

    private fun text(page: View, id: Int) = page.requireViewById<TextView>(id).text.toString()

    /** Types [query] and waits for the result lines (matching runs on a background thread) to be [lines]. */
    private fun search(page: View, query: String, vararg lines: String) {
        Screens.type(page, query)
        Screens.until { results(page) == lines.toList() }
        assertEquals(lines.toList(), results(page))
    }

    private fun openSearch(): View {
        Screens.click(Screens.tab(main, 2).requireViewById(R.id.btnSearch))
        return Screens.page(main)
    }

    /** The result lines: each section's header, then its rows' first texts. */
    private fun results(page: View): List<String> {
        val results = page.requireViewById<ViewGroup>(R.id.results)
        // A hidden results container counts as no lines.
        if (!results.isShown) return emptyList()
        fun firsts(g: ViewGroup) = (0 until g.childCount).mapNotNull { Host.texts(g.getChildAt(it)).firstOrNull() }
        return (0 until results.childCount).map { results.getChildAt(it) }.flatMap { child ->
            when {
                // The album cards' strip, and the artists' card of rows
                child is HorizontalScrollView -> firsts(child.getChildAt(0) as ViewGroup)
                // A group whose first child has a name view is read as a card of rows, one line a
                // row.
                child is ViewGroup && child.childCount > 0 && child.getChildAt(0).findViewById<View>(R.id.name) != null -> firsts(child)
                else -> listOfNotNull(Host.texts(child).firstOrNull())
            }
        }
    }

    /**
     * Screens.all walks the tree parent-first, so the outermost clickable view whose first text
     * matches is returned.
     */
    private fun row(page: View, first: String): View =
        Screens.all(page.requireViewById(R.id.results)).first { it.hasOnClickListeners() && Host.texts(it).firstOrNull() == first }
}
