package app.elravia.elravia.online

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.online.SearchHistory
import app.elravia.elravia.ui.common.FloatingNavBar
import app.elravia.elravia.ui.library.LibraryFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.MusicServer

/** Online search: suggestions, recent searches, the four kinds and paging. */
@RunWith(RobolectricTestRunner::class)
class OnlineSearchTest {

    private lateinit var server: MusicServer
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        server = OnlineHost.serve()
        main = Host.start()
        // Recent searches are kept in the app's preferences, which outlive one test in this JVM
        SearchHistory.clear()
        // The tab is opened last, after the history is cleared, so it starts from an empty
        // history.
        OnlineHost.openTab(main)
    }

    @After
    fun tearDown() {
        Host.stopPlayback()
        server.stop()
    }

    /**
     * These are getters, not stored values, so each use looks the view up again in the current
     * activity's tree.
     */
    private val input get() = main.requireViewById<EditText>(R.id.input)
    private val suggestions get() = main.requireViewById<ViewGroup>(R.id.suggestList)
    private val content get() = main.requireViewById<ViewGroup>(R.id.content)

    /**
     * Focus comes before the text, because the first test relies on an empty bar with focus
     * listing recent searches; Host.settle lets the change be handled before the caller presses
     * search or asserts.
     */
    private fun type(text: String) {
        input.requestFocus()
        input.setText(text)
        Host.settle()
    }

    /** Types [text] and presses the keyboard's search key; waits for a result titled [first]. */
    private fun submit(text: String, first: String) {
        type(text)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Both conditions must hold: the kind chips are shown only with results, and the title
        // check ties the wait to this query, e.g. "mira" waits for "Paper Planes".
        OnlineHost.waitFor("results for $text") { main.requireViewById<View>(R.id.filterScroll).isShown && OnlineHost.shown(content, first) }
    }

    @Test
    fun suggestionsAndRecentSearchesAddRemoveAndClear() {
        type("gol")
        OnlineHost.waitFor("suggestions") { OnlineHost.shown(suggestions, "golden hour") }
        OnlineHost.tap(OnlineHost.text(suggestions, "golden hour"))
        OnlineHost.waitFor("results") { OnlineHost.shown(content, "Golden Hour") }
        // The tapped suggestion was searched first and "mira" second, so the history lists them
        // newest first: [mira, golden hour].
        submit("mira", "Paper Planes")
        assertEquals(listOf("mira", "golden hour"), SearchHistory.list())

        // An empty focused bar lists recent searches, newest first
        type("")
        OnlineHost.waitFor("recent searches") { OnlineHost.shown(suggestions, main.getString(R.string.search_recent_title)) }
        // The suggestion list also holds its title and clear-all texts, so only the two queries
        // are kept before their order is compared.
        assertEquals(listOf("mira", "golden hour"),
            Host.texts(suggestions).filter { it == "mira" || it == "golden hour" })
        // Walks up the parents from the query's text until it reaches the view whose parent is the
        // list itself, which is the whole row that holds its remove button.
        val row = generateSequence<View>(OnlineHost.text(suggestions, "golden hour")) { it.parent as? View }
            .first { it.parent === suggestions }
        row.requireViewById<View>(R.id.btnRemove).performClick()
        Host.settle()
        assertFalse(OnlineHost.shown(suggestions, "golden hour"))
        assertEquals(listOf("mira"), SearchHistory.list())

        // The clear-all label appears twice, first in the list and then as the dialog's confirm
        // button, so the second lookup searches only the dialog's views.
        OnlineHost.tap(OnlineHost.text(suggestions, main.getString(R.string.search_clear_all)))
        val dialog = ShadowDialog.getLatestDialog()
        OnlineHost.tap(OnlineHost.text(dialog.window!!.decorView, main.getString(R.string.search_clear_all)))
        assertEquals(emptyList<String>(), SearchHistory.list())
        // With no history left, the suggestion area is hidden rather than shown empty.
        assertFalse(main.requireViewById<View>(R.id.suggestScroll).isShown)
    }

    @Test
    fun eachKindListsItsResultsAndSongsPageOnScroll() {
        // Every song holds one of the artists' names
        submit("mira rahul nodi quiet neon", "Golden Hour")
        // A page holds 10 songs, counted by the favourite button that each song row has once.
        assertEquals(10, rows(R.id.btnFav))
        // Scrolling to the end brings the next pages, until there are none
        val scroll = main.requireViewById<NestedScrollView>(R.id.scroll)
        // Each scroll to the bottom loads one more page: 10 becomes 20, and then 22 on a final
        // page of 2.
        for (expected in listOf(20, 22)) {
            scroll.scrollTo(0, content.height)
            OnlineHost.waitFor("page up to $expected") { rows(R.id.btnFav) == expected }
            Host.settle()
        }
        // Scrolling back up and then to the bottom again fetches nothing, so the count stays at 22
        // once the last page is loaded.
        scroll.scrollTo(0, 0); scroll.scrollTo(0, content.height); Host.settle()
        assertEquals(22, rows(R.id.btnFav))
        // A song row plays within everything loaded
        OnlineHost.tap(OnlineHost.text(content, "Afterglow"))
        assertEquals("Afterglow", PlayerState.current?.title)
        // The queue is every loaded song, all 22, and not only the first page.
        assertEquals(22, PlayerState.queueSongs().size)

        // More songs: every track, the short and the live one left out
        kind("More songs")
        assertEquals(10, rows(R.id.btnFav))
        for (expected in listOf(20, 22)) {
            scroll.scrollTo(0, content.height)
            OnlineHost.waitFor("more songs up to $expected") { rows(R.id.btnFav) == expected }
            Host.settle()
        }
        assertFalse(OnlineHost.shown(content, "Lofi Radio 24/7"))
        assertFalse(OnlineHost.shown(content, "Pulse (Dance Challenge)"))

        kind("Albums")
        assertTrue(OnlineHost.shown(content, "Golden Hour"))
        assertTrue(OnlineHost.shown(content, "Mira Sol • 4 songs"))
        kind("Artists")
        assertTrue(OnlineHost.shown(content, "Mira Sol"))
        assertTrue(OnlineHost.shown(content, "1.2M subscribers"))

        // Back from another tab, the results and the kind chips are as they were
        main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(2).performClick()
        OnlineHost.waitFor("the library") { main.supportFragmentManager.findFragmentById(R.id.container) is LibraryFragment }
        OnlineHost.openTab(main)
        OnlineHost.waitFor("the kept results") { OnlineHost.shown(content, "1.2M subscribers") }
        assertTrue(main.requireViewById<View>(R.id.filterScroll).isShown)
    }

    @Test
    fun noResultsShowTheEmptyStateAndAnOfflineSearchTheErrorScreen() {
        type("zzzz")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The empty-state hint is formatted with the query, so the wait matches this search only.
        OnlineHost.waitFor("the empty state") { OnlineHost.shown(content, main.getString(R.string.search_no_results_hint, "zzzz")) }

        OnlineHost.offline()
        type("mira")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Host.settle()
        // Offline, the error box shows the general online hint; OnlineShelvesTest checks the
        // separate hint shown when the server is down.
        assertTrue(main.requireViewById<View>(R.id.errorBox).isShown)
        assertEquals(main.getString(R.string.online_error_hint), main.requireViewById<TextView>(R.id.errorHint).text)
    }

    /** Taps the search kind chip [label] and waits for its results. */
    private fun kind(label: String) {
        // The old kind's more button is kept so that the wait ends only once it is detached and a
        // new, attached one appears; if there was none, before is null and the first condition
        // holds at once.
        val before = OnlineHost.tree(content).firstOrNull { it.id == R.id.btnMore }
        OnlineHost.tap(OnlineHost.text(main.requireViewById(R.id.filters), label))
        OnlineHost.waitFor("$label results") {
            before?.isAttachedToWindow != true && OnlineHost.tree(content).any { it.id == R.id.btnMore && it.isAttachedToWindow }
        }
    }

    /** Result rows drawn, counted by a view each row kind has once. */
    private fun rows(id: Int) = OnlineHost.tree(content).count { it.id == id }
}
