/*
 * Robolectric tests drive the favourites screens through taps and then check the row titles shown,
 * the player queue, the toasts and the stored favourites. setUp commits one online favourite to
 * the "favorites" preferences before Screens.fresh() starts the app, so every test begins with Far
 * already favourited. Local songs gain hearts through heartFromMenu, and rows() reads what the
 * wheel currently shows. PlayerState and FavoritesStore are read directly after each tap, and
 * tearDown stops playback so no queue carries into the next test.
 */
package app.elravia.elravia.favorites

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.FavoritesStore
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.freshPlayer
import app.elravia.elravia.freshStores
import app.elravia.elravia.playlists.Screens
import app.elravia.elravia.playlists.Screens.sheet
import app.elravia.elravia.playlists.Screens.tap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The Favourites tab: its All / Offline / Online modes, sort, play and shuffle, and hearts given elsewhere. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // An online song favourited in an earlier session (the Online tab's heart stores it whole)
        RuntimeEnvironment.getApplication().getSharedPreferences("favorites", Context.MODE_PRIVATE).edit()
            .putString("songs", JSONArray().put(JSONObject().put("id", 900001).put("title", "Far").put("artist", "Net")
                .put("durationMs", 200_000).put("uri", "msonline://stream?url=https://music.example/far")
                .put("pageUrl", "https://music.example/far")).toString()).commit()
        main = Screens.fresh()
    }

    @After
    fun tearDown() = Host.stopPlayback()

    @Test
    fun modesSortPlayAndShuffle() {
        heartFromMenu("Gamma"); heartFromMenu("Alpha")
        val tab = Screens.tab(main, 1)
        // All, by title
        assertEquals(listOf("Alpha", "Far", "Gamma"), rows(tab))
        // Far is stored as 200_000 ms, which is 200 s of the 280 s total, so Alpha and Gamma
        // together account for the other 80 s.
        assertEquals("3 songs · 4 m 40 s", text(tab, R.id.count))
        tap(tab, "Offline")
        assertEquals(listOf("Alpha", "Gamma"), rows(tab))
        tap(tab, "Online")
        assertEquals(listOf("Far"), rows(tab))
        tap(tab, "All")

        // Recent: the newest favourite first
        Screens.click(tab.requireViewById(R.id.btnFilter)); tap(sheet(), "Recent")
        // Alpha was hearted after Gamma in this test, and Far comes from the earlier session, so
        // it sorts last.
        assertEquals(listOf("Alpha", "Gamma", "Far"), rows(tab))
        tab.requireViewById<View>(R.id.btnPlayAll).performClick()
        assertEquals("Alpha", PlayerState.current!!.title)
        // Play All queues the whole list in the order it is shown, starting with its first row.
        assertEquals(listOf("Alpha", "Gamma", "Far"), queue())
        Host.settle()

        tap(tab, "Offline")
        tab.requireViewById<View>(R.id.btnShuffleAll).performClick()
        // Shuffle order is random, so only the set of songs is compared, sorted, and it must hold
        // the offline favourites alone.
        assertEquals(listOf("Alpha", "Gamma"), queue().sorted())
        Host.settle()
    }

    @Test
    fun aHeartOnAPlaylistPageShowsInFavouritesAndItsSmartList() {
        val page = Screens.playlist(main, "Road", "Beta")
        Screens.click(Screens.rowOf(page.requireViewById(R.id.songsCard), "Beta")!!.requireViewById(R.id.btnFav))
        // Newest first
        assertEquals(listOf("Beta", "Far"), FavoritesStore.list().map { it.title })
        val smart = Host.texts(Screens.playlists(main))
        // In the text list, a smart list's song count is the first text after its name: Beta plus
        // Far gives 2.
        assertEquals("2 songs", smart[smart.indexOf("Favorites") + 1])

        // Taken back from the Favourites row's own menu, live; the Offline mode then tells what it misses
        val tab = Screens.tab(main, 1)
        Screens.click(rowOf(tab, "Beta").requireViewById(R.id.btnMore))
        Screens.click(sheet().requireViewById(R.id.btnSheetFav))
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Far"), rows(tab))
        tap(tab, "Offline")
        // With no offline favourites left, the Offline mode hides the list and shows the
        // empty-state title and hint instead.
        assertEquals(listOf("NO OFFLINE FAVORITES", "No local songs in your favorites"),
            listOf(R.id.emptyTitle, R.id.emptyHint).map { text(tab, it).trim() })
    }

    private fun queue() = PlayerState.queueSongs().map { it.title }
    private fun text(root: View, id: Int) = root.requireViewById<TextView>(id).text.toString()

    /** The wheel's songs in order from its start (with endless scroll the list repeats them). */
    private fun rows(tab: View): List<String> {
        val list = tab.requireViewById<RecyclerView>(R.id.list)
        // A hidden list means the empty state is showing, so no rows are reported.
        if (!list.isShown) return emptyList()
        val seen = HashSet<String>()
        // Attached children need not follow adapter order, so they are sorted by position first.
        // takeWhile stops at the first title seen again, where endless scroll begins repeating, so
        // this relies on titles being unique.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
            .map { Host.texts(it).first() }.takeWhile { seen.add(it) }
    }

    private fun rowOf(tab: View, title: String): View {
        val list = tab.requireViewById<RecyclerView>(R.id.list)
        // Only attached children are searched, so a row scrolled out of view makes first() throw.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { Host.texts(it).firstOrNull() == title }
    }

    /** Library → Songs → the row's ⋮ → the sheet's heart. */
    private fun heartFromMenu(title: String) {
        Screens.click(Screens.songRow(main, title).requireViewById(R.id.btnMore))
        Screens.click(sheet().requireViewById(R.id.btnSheetFav))
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast())
    }
}
