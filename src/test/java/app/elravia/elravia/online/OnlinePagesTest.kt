package app.elravia.elravia.online

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SongRepository
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.ui.artist.ArtistFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.MusicServer

/** Online album pages and artist pages. */
@RunWith(RobolectricTestRunner::class)
class OnlinePagesTest {

    /**
     * Started per test by OnlineHost.serve, which also records its port in OnlineHost.port.
     */
    private lateinit var server: MusicServer
    /**
     * Set by each test from Host.start; lateinit, so content and search throw if called before a
     * test assigns it.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // serve also clears OnlineRepository's cache and channel tabs and resets the player, so no
        // page or song carries over from an earlier test.
        server = OnlineHost.serve()
    }

    @After
    fun tearDown() {
        Host.stopPlayback()
        server.stop()
    }

    /**
     * A getter, so each use looks the container up again on the current main rather than holding a
     * view from an earlier page.
     */
    private val content get() = main.requireViewById<ViewGroup>(R.id.content)

    /** Searches [query] under the kind chip [kind] and waits for [first] among the results. */
    private fun search(query: String, kind: String, first: String) {
        val input = main.requireViewById<EditText>(R.id.input)
        input.requestFocus()
        input.setText(query)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Song results are taken as loaded once the filter chips are shown and at least one row
        // carries a favourite button.
        OnlineHost.waitFor("song results") { main.requireViewById<View>(R.id.filterScroll).isShown && OnlineHost.tree(content).any { it.id == R.id.btnFav } }
        OnlineHost.tap(OnlineHost.text(main.requireViewById(R.id.filters), kind))
        // The kind's results have replaced the song rows once no favourite button is left and
        // [first] is shown.
        OnlineHost.waitFor("$kind results") { OnlineHost.tree(content).none { it.id == R.id.btnFav } && OnlineHost.shown(content, first) }
    }

    @Test
    fun albumPagePlaysAllShufflesAndFilters() {
        main = Host.start()
        OnlineHost.openTab(main)
        search("golden", "Albums", "Golden Hour")
        // With the server down the page fails; once it is back, Retry opens the same page
        OnlineHost.point(OnlineHost.deadPort())
        OnlineHost.tap(OnlineHost.text(content, "Golden Hour"))
        OnlineHost.waitFor("the error screen") { main.requireViewById<View>(R.id.errorBox).isShown }
        // Pointing back at the live server's port lets Retry succeed with the same page.
        OnlineHost.point(OnlineHost.port)
        OnlineHost.tap(main.requireViewById(R.id.btnRetry))
        OnlineHost.waitFor("the album page") { OnlineHost.shown(content, "Falling Slow") }
        // The album's songs in page order, which Play all must keep.
        val album = listOf("Golden Hour", "Summer Letters", "Falling Slow", "City Lights")
        assertEquals("4 songs", content.requireViewById<TextView>(R.id.albumMeta).text)
        assertEquals("Mira Sol", content.requireViewById<TextView>(R.id.albumArtist).text)

        OnlineHost.tap(content.requireViewById(R.id.btnPlayAll))
        assertEquals("Golden Hour", PlayerState.current?.title)
        assertEquals(album, PlayerState.queueSongs().map { it.title })

        OnlineHost.tap(content.requireViewById(R.id.btnShuffleAll))
        // Shuffle keeps the same four songs in another order, compared sorted; playback starts at
        // the queue's first song.
        assertEquals(album.sorted(), PlayerState.queueSongs().map { it.title }.sorted())
        assertEquals(PlayerState.queueSongs().first().id, PlayerState.current?.id)

        // The page's own filter narrows the rows, the count and what Play all plays
        OnlineHost.tap(content.requireViewById(R.id.btnSearch))
        // The filter runs on the text change alone, with no editor action; settle lets it run.
        content.requireViewById<EditText>(R.id.plInput).setText("summer")
        Host.settle()
        assertEquals(listOf("Summer Letters"), album.filter { OnlineHost.shown(content, it) })
        assertEquals(main.getString(R.string.section_results, 1), content.requireViewById<TextView>(R.id.songsLabel).text)
        OnlineHost.tap(content.requireViewById(R.id.btnPlayAll))
        assertEquals("Summer Letters", PlayerState.current?.title)
        // Play all under the filter queued only the one matching song.
        assertTrue(PlayerState.isSource(listOf(PlayerState.current!!)))
    }

    @Test
    fun anAlbumPagesFilterStaysOffTheSearchResultsLaterPages() {
        main = Host.start()
        OnlineHost.openTab(main)
        // This query returns enough songs for two pages of ten, which the end of the test needs.
        search("mira rahul nodi quiet neon", "Albums", "Golden Hour")
        OnlineHost.tap(OnlineHost.text(content, "Golden Hour"))
        OnlineHost.waitFor("the album page") { OnlineHost.shown(content, "Falling Slow") }
        OnlineHost.tap(content.requireViewById(R.id.btnSearch))
        content.requireViewById<EditText>(R.id.plInput).setText("summer")
        Host.settle()
        main.onBackPressedDispatcher.onBackPressed()
        // The filter field going away shows that the back press left the album page.
        OnlineHost.waitFor("the album results") { content.findViewById<View>(R.id.plInput) == null && OnlineHost.shown(content, "Golden Hour") }
        OnlineHost.tap(OnlineHost.text(main.requireViewById(R.id.filters), "Songs"))
        OnlineHost.waitFor("song results") { OnlineHost.tree(content).count { it.id == R.id.btnFav } == 10 }
        // Scrolling to the bottom loads the next page; a count of 20 shows it arrived whole, not
        // narrowed by the album page's "summer" filter.
        main.requireViewById<View>(R.id.scroll).scrollTo(0, content.height)
        OnlineHost.waitFor("the second page whole") { OnlineHost.tree(content).count { it.id == R.id.btnFav } == 20 }
    }

    @Test
    fun artistChannelFromSearchPlaysItsSongs() {
        main = Host.start()
        OnlineHost.openTab(main)
        search("mira", "Artists", "Mira Sol")
        OnlineHost.tap(OnlineHost.text(content, "Mira Sol"))
        // The channel's tracks tab: Mira Sol's six songs under her name
        OnlineHost.waitFor("the channel page") { OnlineHost.shown(content, "MIRA SOL") && OnlineHost.shown(content, "Rainy Day Window") }
        OnlineHost.tap(OnlineHost.text(content, "Paper Planes"))
        assertEquals("Paper Planes", PlayerState.current?.title)
        // The queue starts with the channel's six songs in this order, with the tapped song
        // playing.
        assertEquals(listOf("Golden Hour", "Summer Letters", "Falling Slow", "City Lights", "Paper Planes", "Rainy Day Window"),
            PlayerState.queueSongs().take(6).map { it.title })
    }

    @Test
    fun artistPageOnlineFromSongMenuAndLibraryArtistFallingBackToOnline() {
        Host.library(Host.Local("Morning Light", "Ada Vale", "First Steps"))
        main = Host.start()
        OnlineHost.openTab(main)
        // "Go to artist" in an online song's menu opens the artist page online
        val picks = OnlineRepository.cached(OnlineRepository.moods.first())!!.first().songs
        val row = OnlineHost.text(content, picks.first().title)
        // Walks up from the title to the first ancestor holding a more button, which is the song's
        // row.
        val more = generateSequence<View>(row) { it.parent as? View }.first { it.findViewById<View>(R.id.btnMore) != null }
        more.requireViewById<View>(R.id.btnMore).performClick()
        Host.settle()
        // The song menu opens as a dialog, so its text is searched under the dialog's decor view.
        OnlineHost.tap(OnlineHost.text(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.go_artist)))
        assertArtistPage(picks.first().artist, picks.first().title)

        // The library opens artists by name; one with no local songs is looked up online
        ArtistFragment.open(main.supportFragmentManager, "Nodi Band")
        assertArtistPage("Nodi Band", "Nodir Pare", "Megher Gaan", "Bhalobasha", "Ghore Phera")
        // A library change, as after a rescan, leaves the page's online songs in place
        var reloaded = false
        SongRepository.reload(main) { reloaded = true }
        OnlineHost.waitFor("the library reload") { reloaded }
        assertArtistPage("Nodi Band", "Nodir Pare", "Megher Gaan", "Bhalobasha", "Ghore Phera")
    }

    /** Waits for the artist page on top to show [name]'s online songs, [titles] among them. */
    private fun assertArtistPage(name: String, vararg titles: String) {
        OnlineHost.waitFor("$name's page") {
            // Runs pending transactions so a just-opened ArtistFragment is in the fragment list.
            main.supportFragmentManager.executePendingTransactions()
            val page = main.supportFragmentManager.fragments.lastOrNull { it is ArtistFragment }?.view
            // The name is compared ignoring case; the page counts as loaded once its songs label
            // no longer reads zero songs.
            page != null && page.requireViewById<TextView>(R.id.artistName).text.toString().equals(name, ignoreCase = true) &&
                page.requireViewById<TextView>(R.id.songsLabel).text != main.getString(R.string.section_songs, 0)
        }
        // The last ArtistFragment is the page on top.
        val page = main.supportFragmentManager.fragments.last { it is ArtistFragment }.requireView()
        val songs = Host.texts(page.requireViewById(R.id.songsCard))
        titles.forEach { assertTrue("$it in $songs", it in songs) }
    }
}
