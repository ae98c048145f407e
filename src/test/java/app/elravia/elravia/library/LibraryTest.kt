package app.elravia.elravia.library

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.ui.album.AlbumFragment
import app.elravia.elravia.ui.artist.ArtistFragment
import app.elravia.elravia.ui.common.AlphaScroller
import app.elravia.elravia.ui.common.FloatingNavBar
import app.elravia.elravia.ui.common.LibraryOrder
import app.elravia.elravia.ui.common.SongSort
import app.elravia.elravia.ui.library.FolderRow
import app.elravia.elravia.ui.library.FoldersAdapter
import app.elravia.elravia.ui.library.LibraryFragment
import app.elravia.elravia.ui.settings.SegmentedView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The library: its tabs and pages, the Settings filters that shape it, and rescan. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowScanner::class, ClockAudioTrack::class])
class LibraryTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Six songs on four albums by three artists (title, artist, album, seconds, track). */
    private val songs = arrayOf(
        Host.Local("alder", "Ann", "North", 40, 2), Host.Local("Birch", "Cy", "South", 70, 1),
        Host.Local("Cedar", "Ann", "North", 50, 1), Host.Local("Dogwood", "Bo", "West", 35, 1),
        Host.Local("Elm", "Cy", "South", 45, 2), Host.Local("Fir", "Ann", "Pine", 60, 1),
    )

    @Before
    fun reset() {
        // The app's stores are process singletons that outlive a test's application: put back what
        // an earlier test in this JVM may have changed, and leave no list playing.
        SettingsStore.minTrackSec = 30
        SettingsStore.excludedFolders = emptySet()
        SettingsStore.includedFolders = emptySet()
        LibraryOrder.sort = SongSort.TITLE
        LibraryOrder.ascending = true
        PlayerState.dismiss()
    }

    @After
    fun stop() = Host.stopPlayback()

    @Test
    fun songsTabSortsPlaysLocatesAndShuffles() {
        Host.library(*songs)
        val root = openLibrary(Host.start()).requireView()
        val list = root.requireViewById<RecyclerView>(R.id.list)
        val label = root.requireViewById<TextView>(R.id.sortLabel)
        fun shown() = (list.adapter as LibraryFragment.LibAdapter).songs.map { it.title }
        assertEquals(listOf("alder", "Birch", "Cedar", "Dogwood", "Elm", "Fir"), shown())
        assertEquals("Title · A to Z", label.text.toString())

        sort(root, R.id.btnFilter, "Duration")
        val low = listOf("Dogwood", "alder", "Elm", "Cedar", "Fir", "Birch")
        assertEquals(low, shown())
        assertEquals("Duration · Low to high", label.text.toString())
        click(root, R.id.btnPlay)
        assertEquals("Dogwood", PlayerState.current!!.title)
        assertEquals(low, queue())

        click(root, R.id.sortLabel)
        assertEquals(low.reversed(), shown())
        assertEquals("Duration · High to low", label.text.toString())
        // The playing song is now the last row, below the fold; Locate brings it into view
        assertNull(rowOf(list, "Dogwood"))
        click(root, R.id.btnLocate)
        Host.run(1500)
        assertTrue(rowOf(list, "Dogwood")!!.requireViewById<View>(R.id.playing).isShown)

        tap(list, "alder")
        assertEquals("alder", PlayerState.current!!.title)
        assertEquals(low.reversed(), queue())
        click(root, R.id.btnShuffle)
        assertEquals(low.sorted(), queue().sorted())
        assertEquals(queue().first(), PlayerState.current!!.title)
    }

    @Test
    fun letterRailDrawsADragOnAListLeftShort() {
        Host.library(*songs)
        val list = openLibrary(Host.start()).requireView().requireViewById<RecyclerView>(R.id.list)
        val rail = (list.parent.parent as ViewGroup).getChildAt(1) as AlphaScroller
        // The keyboard and the mini player's padding leave the rail shorter than its letter bubble
        val dp = app.resources.displayMetrics.density
        list.setPadding(0, 0, 0, (rail.height - 48 * dp).toInt())
        rail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rail.width - 1f, 20 * dp, 0))
        rail.draw(Canvas(Bitmap.createBitmap(rail.width, rail.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun playingRowStaysMarkedAfterComingBackToTheTab() {
        Host.library(*songs)
        val main = Host.start()
        tap(openLibrary(main).requireView(), "Cedar")
        tab(main, 0)
        val list = openLibrary(main).requireView().requireViewById<RecyclerView>(R.id.list)
        assertTrue(rowOf(list, "Cedar")!!.requireViewById<View>(R.id.playing).isShown)
    }

    @Test
    fun albumsTabAndAlbumPage() {
        Host.library(*songs)
        val main = Host.start()
        val root = openLibrary(main).requireView()
        tap(root, "Albums")
        val grid = root.requireViewById<RecyclerView>(R.id.albumList)
        assertEquals(listOf("North", "Pine", "South", "West"), titles(grid))
        click(root, R.id.albumSortLabel)
        assertEquals(listOf("West", "South", "Pine", "North"), titles(grid))
        // Total length, the direction kept: South 115 s, North 90, Pine 60, West 35
        sort(root, R.id.btnAlbumFilter, "Duration")
        assertEquals(listOf("South", "North", "Pine", "West"), titles(grid))
        assertEquals("Duration · High to low", root.requireViewById<TextView>(R.id.albumSortLabel).text.toString())

        click(rowOf(grid, "South")!!, R.id.btnPlay)
        assertEquals(listOf("Birch", "Elm"), queue())
        click(root, R.id.btnAlbumPlay)
        assertEquals(listOf("Birch", "Elm", "Cedar", "alder", "Fir", "Dogwood"), queue())
        click(root, R.id.btnAlbumShuffle)
        assertEquals(6, queue().toSet().size)

        // The album page lists its tracks by number, and plays them in that order
        tap(grid, "North")
        val page = main.supportFragmentManager.findFragmentById(R.id.container) as AlbumFragment
        val card = page.requireView().requireViewById<ViewGroup>(R.id.songsCard)
        assertEquals("NORTH", page.requireView().requireViewById<TextView>(R.id.albumName).text.toString())
        assertEquals(listOf("Cedar", "alder"), titles(card))
        click(page.requireView(), R.id.btnPlayAll)
        assertEquals(listOf("Cedar", "alder"), queue())
        sort(page.requireView(), R.id.btnFilter, "Title")
        assertEquals(listOf("alder", "Cedar"), titles(card))
        tap(card, "alder")
        assertEquals("alder", PlayerState.current!!.title)
        assertEquals(listOf("alder", "Cedar"), queue())
    }

    @Test
    fun artistsTabAndArtistPage() {
        Host.library(*songs)
        val main = Host.start()
        val root = openLibrary(main).requireView()
        tap(root, "Artists")
        val rows = root.requireViewById<RecyclerView>(R.id.artistList)
        assertEquals(listOf("Ann", "Bo", "Cy"), titles(rows))
        sort(root, R.id.btnArtistFilter, "Song count")
        assertEquals(listOf("Bo", "Cy", "Ann"), titles(rows))
        click(root, R.id.artistSortLabel)
        assertEquals(listOf("Ann", "Cy", "Bo"), titles(rows))
        // An artist plays album by album, each in track order
        click(root, R.id.btnArtistPlay)
        assertEquals(listOf("Cedar", "alder", "Fir", "Birch", "Elm", "Dogwood"), queue())
        click(root, R.id.btnArtistShuffle)
        assertEquals(6, queue().toSet().size)

        tap(rows, "Ann")
        val page = (main.supportFragmentManager.findFragmentById(R.id.container) as ArtistFragment).requireView()
        val card = page.requireViewById<ViewGroup>(R.id.songsCard)
        assertEquals(listOf("alder", "Cedar", "Fir"), titles(card))
        assertEquals(listOf("PINE", "NORTH"), Host.texts(page.requireViewById(R.id.albumsStrip)).filter { it.all(Char::isUpperCase) })
        click(page, R.id.btnPlayAll)
        assertEquals(listOf("alder", "Cedar", "Fir"), queue())
        sort(page, R.id.btnFilter, "Duration", descending = true)
        assertEquals(listOf("Fir", "Cedar", "alder"), titles(card))
        tap(page.requireViewById(R.id.albumsStrip), "PINE")
        val album = main.supportFragmentManager.findFragmentById(R.id.container) as AlbumFragment
        assertEquals(listOf("Fir"), titles(album.requireView().requireViewById(R.id.songsCard)))
    }

    @Test
    fun folderTreeWithCrumbsAndBack() {
        Host.library()
        // Paths as on a phone: internal storage and a card. The Folders tab reads only the rows.
        deviceSong("Birch", "/storage/emulated/0/Music/Birch.mp3")
        deviceSong("Cedar", "/storage/emulated/0/Music/North/Cedar.mp3")
        deviceSong("alder", "/storage/emulated/0/Music/North/alder.mp3")
        deviceSong("Elm", "/storage/emulated/0/Music/South/Live/Elm.mp3")
        deviceSong("Talk", "/storage/sd1/Podcasts/Talk.mp3")
        deviceSong("News", "/storage/sd1/Podcasts/News.mp3")
        val main = Host.start()
        val root = openLibrary(main).requireView()
        tap(root, "Folders")
        val list = root.requireViewById<RecyclerView>(R.id.folderList)
        val crumbs = root.requireViewById<ViewGroup>(R.id.crumbs)
        fun rows() = (list.adapter as FoldersAdapter).rows.map {
            when (it) {
                is FolderRow.Card -> it.node.name + if (it.open) " (open)" else ""
                is FolderRow.Header -> "[" + it.node.name + "]"
                is FolderRow.Sub -> it.node.name
                is FolderRow.Track -> "· " + it.song.title
            }
        }
        assertEquals(listOf("Music", "Podcasts"), rows())
        assertEquals(listOf("All folders"), Host.texts(crumbs))
        // The chevron opens a card in place: its own songs by title, then each subfolder's
        click(cardOf(list, "Music"), R.id.chevron)
        assertEquals(listOf("Music (open)", "· Birch", "· alder", "· Cedar", "· Elm", "Podcasts"), rows())

        tap(list, "Music")
        assertEquals(listOf("All folders", "Internal storage", "Music"), Host.texts(crumbs))
        assertEquals(listOf("North", "South", "· Birch"), rows())
        click(cardOf(list, "North"), R.id.btnPlay)
        assertEquals(listOf("alder", "Cedar"), queue())
        click(root, R.id.btnFolderPlay)
        assertEquals(listOf("Birch", "alder", "Cedar", "Elm"), queue())
        click(root, R.id.btnFolderShuffle)
        assertEquals(listOf("Birch", "Cedar", "Elm", "alder"), queue().sorted())

        tap(list, "South")
        tap(list, "Live")
        assertEquals(listOf("All folders", "Internal storage", "Music", "South", "Live"), Host.texts(crumbs))
        assertEquals(listOf("[Live]", "· Elm"), rows())
        main.onBackPressedDispatcher.onBackPressed()
        Host.settle()
        assertEquals(listOf("All folders", "Internal storage", "Music", "South"), Host.texts(crumbs))
        tap(crumbs, "Music")
        assertEquals(listOf("All folders", "Internal storage", "Music"), Host.texts(crumbs))
        tap(crumbs, "All folders")
        // Song count is the folder's whole tree: Music 4, Podcasts 2
        sort(root, R.id.btnFolderFilter, "Song count")
        assertEquals(listOf("Podcasts", "Music"), rows())
        tap(list, "Podcasts")
        assertEquals(listOf("All folders", "sd1", "Podcasts"), Host.texts(crumbs))
        assertEquals(listOf("[Podcasts]", "· News", "· Talk"), rows())
    }

    @Test
    fun minimumLengthAndFolderFiltersShapeTheLibrary() {
        Host.library(*songs, Host.Local("Jingle", "Bo", "Northern", 20, 1))
        val main = Host.start()
        assertEquals(6, librarySongs(main).size)

        // Skip short tracks: Off shows the 20 s jingle, 60 s leaves the two longest
        shortTracks(librarySettings(main)).select(0)
        Host.settle()
        assertEquals(7, librarySongs(main).size)
        shortTracks(librarySettings(main)).select(2)
        Host.settle()
        assertEquals(listOf("Birch", "Fir"), librarySongs(main))
        val settings = librarySettings(main)
        shortTracks(settings).select(0)

        // Exclude North: Northern, beside it, stays
        folderSheet(settings) { sheet ->
            tap(sheet, app.getString(R.string.ff_add_folder))
            tap(sheet, "North")
            tap(sheet, app.getString(R.string.ff_add))
        }
        assertEquals(listOf("Birch", "Dogwood", "Elm", "Fir", "Jingle"), librarySongs(main))
        // Include only South
        folderSheet(librarySettings(main)) { sheet ->
            sheet.requireViewById<SegmentedView>(R.id.fSeg).select(1)
            tap(sheet, app.getString(R.string.ff_add_folder))
            tap(sheet, "South")
            tap(sheet, app.getString(R.string.ff_add))
        }
        assertEquals(listOf("Birch", "Elm"), librarySongs(main))
    }

    @Test
    fun rescanReportsAddedAndRemovedFiles() {
        val files = Host.library(songs[0], songs[1])
        val main = Host.start()
        val settings = librarySettings(main)
        val row = rowOf(settings, R.string.settings_rescan)
        // A file copied onto the phone
        File(files[0].parentFile!!.parentFile, "Oak/Oak.wav").apply { parentFile!!.mkdirs(); writeBytes(Host.wav(40)) }
        assertEquals("3 songs found, 1 new", rescan(row))
        // The Library card's summary counts the songs and their folders
        assertTrue(Host.texts(settings).toString(), Host.texts(settings).any { it.endsWith("3 songs • 3 folders") })
        // A file deleted from the phone
        assertTrue(files[0].delete())
        assertEquals("2 songs found, 1 removed", rescan(row))
        assertEquals(listOf("Birch", "Oak"), librarySongs(main))
    }

    // ----- helpers -----

    private fun tab(main: MainActivity, index: Int) {
        main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(index).performClick()
        Host.run(500)
        Host.settle()
    }

    private fun openLibrary(main: MainActivity): LibraryFragment {
        tab(main, 2)
        return main.supportFragmentManager.findFragmentById(R.id.container) as LibraryFragment
    }

    private fun librarySongs(main: MainActivity): List<String> {
        val list = openLibrary(main).requireView().requireViewById<RecyclerView>(R.id.list)
        return (list.adapter as LibraryFragment.LibAdapter).songs.map { it.title }
    }

    /** Opens Settings and its Library card; returns the Settings screen. */
    private fun librarySettings(main: MainActivity): View {
        tab(main, 4)
        val settings = main.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        tap(settings, app.getString(R.string.settings_library))
        return settings
    }

    private fun shortTracks(settings: View) = rowOf(settings, R.string.settings_short).requireViewById<SegmentedView>(R.id.segN)

    private fun queue() = PlayerState.queueSongs().map { it.title }

    /** The shown view under [root] whose text is exactly [label]. */
    private fun find(root: View, label: String): View? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == label -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), label) }
        else -> null
    }

    /** Taps the control that shows [label] (the text or the row it sits in). */
    private fun tap(root: View, label: String) {
        var v = find(root, label) ?: error("no \"$label\" in ${Host.texts(root)}")
        while (!v.isClickable || !v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        Host.run(400)
    }

    private fun click(root: View, id: Int) {
        root.requireViewById<View>(id).performClick()
        Host.run(400)
    }

    /** Opens a sort sheet with [button], picks [option] (and the descending direction), closes it. */
    private fun sort(root: View, button: Int, option: String, descending: Boolean = false) {
        click(root, button)
        val sheet = ShadowDialog.getLatestDialog()
        val view = sheet.window!!.decorView
        tap(view, option)
        if (descending) tap(view, app.getString(R.string.filter_ascending))
        sheet.dismiss()
        Host.run(400)
    }

    /** Titles (R.id.title) of the rows under [list], top to bottom. */
    private fun titles(list: ViewGroup) = (0 until list.childCount).mapNotNull {
        list.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString()
    }

    /** The row of [title] within the list's visible area, or null. */
    private fun rowOf(list: RecyclerView, title: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == title && it.bottom > 0 && it.top < list.height }

    /** The folder card named [name] in the Folders list. */
    private fun cardOf(list: RecyclerView, name: String): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.name)?.text?.toString() == name }

    /** The Settings row whose first line is [line1]. */
    private fun rowOf(settings: View, line1: Int): View {
        var v = find(settings, app.getString(line1))!!
        while (v.id != R.id.root && v.findViewById<View>(R.id.action) == null) v = v.parent as View
        return v
    }

    /** Opens the folder filter from the Settings Library card, runs [edit] on it, closes it with Done. */
    private fun folderSheet(settings: View, edit: (View) -> Unit) {
        tap(rowOf(settings, R.string.settings_folders), app.getString(R.string.settings_configure))
        Host.settle()
        val sheet = ShadowDialog.getLatestDialog()
        edit(sheet.window!!.decorView)
        sheet.window!!.decorView.requireViewById<View>(R.id.fDone).performClick()
        Host.run(600)
        Host.settle()
    }

    /** Rescans from Settings and returns what the row reports once done. */
    private fun rescan(row: View): String {
        tap(row, app.getString(R.string.settings_rescan_btn))
        Host.settle()
        // The report waits out a short beat; then the summary refresh it starts loads on a thread of its
        // own, which is given its time before the clock runs on, as on a device
        val action = row.requireViewById<TextView>(R.id.action)
        repeat(100) { if (action.text.toString() != app.getString(R.string.settings_rescan_done)) Host.run(20) }
        repeat(3) { Host.settle() }
        Host.run(2000)
        return row.requireViewById<TextView>(R.id.line2).text.toString()
    }

    /** A provider row for a file on the phone's own storage, which the host can't create. */
    private fun deviceSong(title: String, path: String) {
        app.contentResolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), ContentValues().apply {
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.ARTIST, "Ann")
            put(MediaStore.Audio.Media.ALBUM, "Live")
            put(MediaStore.Audio.Media.DURATION, 40_000L)
            put(MediaStore.Audio.Media.DATA, path)
        })
    }
}
