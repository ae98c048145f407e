/*
 * Drives playlist export and import through the system document pickers on Robolectric, with a
 * library of five songs that includes two titled Echo by different artists. The nested provider
 * gives each picked document a display name. answer() backs the document's content uri with the
 * temporary folder's file of that name, sends RESULT_OK to the waiting picker request, and waits
 * for the toast that ends the background work. pick() first checks that the app asked for a new
 * document of the expected type, and importFile() first presses Import on the Playlists tab. The
 * provider must be registered in setUp before any pick is answered.
 */
package app.elravia.elravia.playlists

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.PlaylistStore
import app.elravia.elravia.freshPlayer
import app.elravia.elravia.freshStores
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/** Export a playlist to m3u and json through the save picker, and import such files through the open picker. */
@RunWith(RobolectricTestRunner::class)
class PlaylistFilesTest {

    /** The document picker's provider: it names each document; the streams of a picked document are the
     *  test folder's file of that name (registered with the resolver as the pick is answered). */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Holds no data: reads and writes of a picked document go through the stream suppliers
         * registered on the shadow resolver in answer().
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @get:Rule val folder = TemporaryFolder()

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        // The two Echo songs differ only in artist and album, so an import must use the artist to
        // choose between them.
        main = Screens.fresh(Screens.north, Screens.beta, Screens.south, Host.Local("Echo", "Ann", "East"), Host.Local("Echo", "Bo", "West"))
    }

    @After
    fun tearDown() = Host.stopPlayback()

    @Test
    fun exportWritesM3uAndJson() {
        // The slash in the name checks how exported file names are derived from playlist names.
        Screens.playlist(main, "Road/Trip", "Gamma", "Alpha")
        // Back on the Playlists tab the card tells what was added on the page
        assertEquals(listOf("Road/Trip", "2 songs"), Host.texts(Screens.card(Screens.playlists(main), "Road/Trip")))
        Screens.menu(main, "Road/Trip", "Export as M3U")
        // The suggested file name replaces the slash, so Road/Trip becomes Road_Trip.m3u.
        assertEquals("Road_Trip.m3u", pick("audio/x-mpegurl"))
        val music = File(Environment.getExternalStorageDirectory(), "Music")
        // Each song gives an EXTINF line with its seconds and "artist - title", then its file
        // path. The songs are written in the order they were added, and the header keeps the
        // playlist's unaltered name.
        assertEquals("#PLAYLIST:Road/Trip\n#EXTINF:40,Cy - Gamma\n$music/South/Gamma.wav\n#EXTINF:40,Ann - Alpha\n$music/North/Alpha.wav\n",
            File(folder.root, "Road_Trip.m3u").readText())
        assertEquals("Playlist exported", ShadowToast.getTextOfLatestToast())

        Screens.menu(main, "Road/Trip", "Export as JSON")
        assertEquals("Road_Trip.json", pick("application/json"))
        val json = JSONObject(File(folder.root, "Road_Trip.json").readText())
        // The JSON envelope carries the app name, format version 1, the playlist name and the
        // default cover 0.
        assertEquals(listOf("ElraVia", 1, "Road/Trip", 0), listOf(json["app"], json["version"], json["name"], json["cover"]))
        val songs = json.getJSONArray("songs")
        assertEquals(listOf("Gamma" to "Cy", "Alpha" to "Ann"),
            (0 until songs.length()).map { songs.getJSONObject(it).let { s -> s["title"] to s["artist"] } })
    }

    @Test
    fun importM3uMatchesTitlesThenFileNamesPreferringTheArtist() {
        // The file lists five paths. 1.mp3 has EXTINF data for Bo's Echo; gamma.flac has none and
        // can only match by file name; nothing.mp3 matches no song; and two Beta entries follow, a
        // URL with EXTINF data and /y/Beta.ogg.
        file("road trip.m3u", "#EXTM3U\n#EXTINF:40,Bo - Echo\n/sdcard/x/1.mp3\n/sdcard/x/gamma.flac\n" +
            "#EXTINF:10,Nobody - Nothing\n/sdcard/x/nothing.mp3\n#EXTINF:40,Bo - Beta\nhttp://x/beta\n/y/Beta.ogg\n")
        importFile("road trip.m3u")
        // The playlist is named after the file name without its extension, and the toast counts
        // matched entries against all five.
        assertEquals("Imported road trip: 3 of 5 songs", ShadowToast.getTextOfLatestToast())
        val p = PlaylistStore.get("road trip")!!
        // Bo's Echo is chosen over Ann's through the artist, and Beta appears once, although two
        // entries name it.
        assertEquals(listOf("Echo" to "Bo", "Gamma" to "Cy", "Beta" to "Bo"), p.songs.map { it.title to it.artist })
        assertEquals(listOf("road trip", "3 songs"), Host.texts(Screens.card(Screens.page(main), "road trip")))

        file("none.m3u", "#EXTINF:10,Nobody - Nothing\n/sdcard/x/nothing.mp3\n")
        // When no entry in the file matches a library song, the import reports failure.
        importFile("none.m3u")
        assertEquals("Import failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importJsonMatchesByIdAndTitleElseTitleAndArtistUnderAFreeName() {
        Screens.create(main, "Mix")
        // An existing playlist called Mix makes the import take the next free name.
        file("list.json", JSONObject().put("name", "Mix").put("cover", 4).put("songs", org.json.JSONArray()
            // The library's own id and title; a stale id with a known title and artist; an id whose title
            // changed; an online song, kept as it is
            .put(song(3, "Gamma", "Cy")).put(song(99, "Echo", "Ann")).put(song(2, "Renamed", "Bo"))
            .put(song(7, "Far", "Net").put("uri", "msonline://stream?url=https://music.example/far"))).toString())
        importFile("list.json")
        // Of four entries, three are kept. The id-2 entry, whose title no longer matches, is the
        // one that is left out.
        assertEquals("Imported Mix (2): 3 of 4 songs", ShadowToast.getTextOfLatestToast())
        val p = PlaylistStore.get("Mix (2)")!!
        // The cover index is taken from the file.
        assertEquals(4, p.cover)
        assertEquals(listOf("Gamma" to "Cy", "Echo" to "Ann", "Far" to "Net"), p.songs.map { it.title to it.artist })
    }

    /**
     * The uri is built from the id, in the form of the platform's audio media uris.
     */
    private fun song(id: Long, title: String, artist: String) = JSONObject().put("id", id).put("title", title)
        .put("artist", artist).put("uri", "content://media/external/audio/media/$id")

    /**
     * Written where answer() looks for the document's streams.
     */
    private fun file(name: String, text: String) = File(folder.root, name).writeText(text)

    /** Answers the save picker the app opened (its type given) with a new document of the suggested name. */
    private fun pick(type: String): String {
        // Takes the next activity that the app started for a result, so each pick consumes its own
        // request.
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
        assertEquals(type, asked.intent.type)
        // EXTRA_TITLE is the suggested document name. The test answers with that same name, so the
        // export lands in the folder's file of that name.
        val name = asked.intent.getStringExtra(Intent.EXTRA_TITLE)!!
        answer(asked, name)
        return name
    }

    /** Library → Playlists → Import, answered with document [name]. */
    private fun importFile(name: String) {
        // playlists() first backs out of any page opened over the tab.
        Screens.playlists(main).requireViewById<android.view.View>(R.id.btnImport).performClick()
        // Runs the click's posted work so the picker request has been started before it is read.
        Host.settle()
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        answer(asked, name)
    }

    private fun answer(asked: org.robolectric.shadows.ShadowActivity.IntentForResult, name: String) {
        // Picked reports the last segment of this uri as the document's display name.
        val uri = Uri.parse("content://picked/$name")
        val file = File(folder.root, name)
        // The suppliers are lambdas, so every open gets a fresh stream. FileOutputStream creates
        // the file or truncates it.
        shadowOf(main.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        shadowOf(main.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        // The count is taken before the result is sent, so the wait ends only on a new toast and
        // not on one from an earlier step.
        val before = ShadowToast.shownToastCount()
        // The result goes back to the same intent the app started, so it reaches that request's
        // callback.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The file is read or written on the library's background thread, then a toast tells how it went
        Screens.until { ShadowToast.shownToastCount() > before }
    }
}
