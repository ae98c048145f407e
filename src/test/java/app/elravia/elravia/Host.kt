package app.elravia.elravia

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.media3.session.MediaSessionService
import app.elravia.elravia.playback.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.MediaStoreProvider
import java.io.File
import java.time.Duration

/** Plays the host for tests and the start command: starts the program as a user would. */
object Host {

    /** A local audio file to put in the library (longer than the 30 s minimum track length). */
    data class Local(val title: String, val artist: String, val album: String, val seconds: Int = 40, val track: Int = 1)

    /** Registers the media provider stand-in and fills it with [songs], each a short PCM WAV file (Media3
     *  plays PCM without a decoder) under Music/. Returns the files. */
    fun library(vararg songs: Local): List<File> {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        return songs.mapIndexed { i, s ->
            val file = File(Environment.getExternalStorageDirectory(), "Music/${s.album}/${s.title}.wav")
            file.parentFile!!.mkdirs()
            file.writeBytes(wav(s.seconds))
            resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), ContentValues().apply {
                put(MediaStore.Audio.Media._ID, ++lastId)
                put(MediaStore.Audio.Media.TITLE, s.title)
                put(MediaStore.Audio.Media.ARTIST, s.artist)
                put(MediaStore.Audio.Media.ALBUM, s.album)
                put(MediaStore.Audio.Media.ALBUM_ID, s.album.hashCode().toLong() and 0xffff)
                put(MediaStore.Audio.Media.DURATION, s.seconds * 1000L)
                put(MediaStore.Audio.Media.DATE_ADDED, 1_700_000_000L + i)
                put(MediaStore.Audio.Media.TRACK, s.track)
                put(MediaStore.Audio.Media.SIZE, file.length())
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav")
                put(MediaStore.Audio.Media.DATA, file.path)
            })
            file
        }
    }

    /** Ids go on across the tests of a JVM: the program's singletons (the player's current song, the
     *  favourites) outlive a test, and a song of an earlier test must not pass for one of this test. */
    private var lastId = 0L

    /** 16-bit mono PCM silence at 8 kHz in a WAV container. */
    fun wav(seconds: Int): ByteArray {
        val data = 8000 * 2 * seconds
        return java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    /** The service bound last; a test in the same JVM after it must end it first, because Media3 keeps one
     *  session per id in a process (as the system would have destroyed the old process's service). */
    private var bound: org.robolectric.android.controller.ServiceController<PlaybackService>? = null

    /** Lets MediaController bind to a PlaybackService built by Robolectric, as the system would. */
    fun bindPlayback(): PlaybackService {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE)
        bound?.let { old ->
            // Its player's receivers belong to the old test's context, so its release can throw before the
            // session is released; the session is released on its own.
            val sessions = old.get().sessions
            runCatching { old.destroy() }
            sessions.forEach { it.release() }
        }
        bound = Robolectric.buildService(PlaybackService::class.java, intent).create()
        val service = bound!!.get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), service.onBind(intent)
        )
        return service
    }

    /** The PlaybackService bound last (by [start] or [bindPlayback]). */
    val playback: PlaybackService get() = bound!!.get()

    /** Ends the bound PlaybackService while this test's context still lives (call it from @After): its
     *  session is released even when no controller ever connected to it, so the next test can bind anew. */
    fun stopPlayback() {
        runCatching { bound?.destroy() }
    }

    /** Runs the main looper for [ms] of clock time, so players and handlers move on. */
    fun run(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Launches MainActivity from the launcher intent, taps Allow on the permission screen and grants
     *  the request; returns the main screen that then opens. */
    fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        bindPlayback()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val firstScreen = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val first = firstScreen.get()
        val permissionScreen = Robolectric.buildActivity(
            PermissionActivity::class.java, shadowOf(first).nextStartedActivity
        ).setup()
        val permission = permissionScreen.get()
        permission.requireViewById<View>(R.id.btnAllow).performClick()
        val request = shadowOf(permission).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        permission.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size)
        )
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(permission).nextStartedActivity)
            .setup().get()
        // The system stops and destroys the screens that finished on the way; until then the permission
        // screen's endless bar animations would keep asking for frames, and each frame moves the clock.
        firstScreen.pause().stop().destroy()
        permissionScreen.pause().stop().destroy()
        settle()
        return main
    }

    /** Lets background work (library loads, the player's connection) post back, and runs what it posted. */
    fun settle() {
        repeat(20) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The visible texts under [root], in drawing order. */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is android.widget.TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is android.view.ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}

/** True when a view under this one shows [label] as its text or content description. */
fun View.shows(label: String): Boolean =
    ArrayList<View>().also { findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        .isNotEmpty()

/** The app's stores are process singletons that keep the preferences file and cache of the first
 *  application they saw; a test that plays a new install forgets them first, as a new process would. */
fun Host.freshStores() {
    fun forget(store: Any, vararg fields: String) = fields.forEach {
        store.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(store, null)
    }
    forget(app.elravia.elravia.data.SettingsStore, "prefs")
    forget(app.elravia.elravia.data.PlaylistStore, "prefs", "cache")
    forget(app.elravia.elravia.data.FavoritesStore, "prefs", "cache")
    // PlayerState.init, which opens these two for a new process, runs once a JVM
    app.elravia.elravia.data.PlaylistStore.init(RuntimeEnvironment.getApplication())
    app.elravia.elravia.data.FavoritesStore.init(RuntimeEnvironment.getApplication())
    app.elravia.elravia.data.StatsStore::class.java.getDeclaredField("started")
        .apply { isAccessible = true }.set(app.elravia.elravia.data.StatsStore, false)
    // Its listening tick died with the last test's looper; a new process has none running.
    app.elravia.elravia.data.StatsStore::class.java.getDeclaredField("running")
        .apply { isAccessible = true }.set(app.elravia.elravia.data.StatsStore, false)
    app.elravia.elravia.data.StatsStore::class.java.getDeclaredField("lastCountedId")
        .apply { isAccessible = true }.set(app.elravia.elravia.data.StatsStore, -1L)
}

/** A new install that lists songs by title: nothing saved, nothing playing, no widget set up. */
fun Host.newInstall() {
    freshStores()
    app.elravia.elravia.widget.WidgetStore.clear(RuntimeEnvironment.getApplication())
    app.elravia.elravia.data.PlayerState.dismiss()
    app.elravia.elravia.ui.common.LibraryOrder.sort = app.elravia.elravia.ui.common.SongSort.TITLE
    app.elravia.elravia.ui.common.LibraryOrder.ascending = true
}

/** Gives the active network the internet capability a connected device reports; Robolectric's
 *  network has none, so without this the app counts itself offline (OnlineRepository.isOnline). */
fun Host.online() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)!!
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** PlayerState is a process singleton: the song, queue and source list the last test played (and the songs
 *  it already extended with related ones) would carry over; a test that plays a new install forgets them. */
fun Host.freshPlayer() {
    val state = app.elravia.elravia.data.PlayerState
    fun field(name: String) = state.javaClass.getDeclaredField(name).apply { isAccessible = true }
    field("current").set(state, null)
    field("restored").set(state, null)
    field("queue").set(state, emptyList<Any>())
    field("playingQueue").set(state, emptyList<Any>())
    field("currentSourceIds").set(state, emptySet<Any>())
    (field("relatedAsked").get(state) as MutableSet<*>).clear()
}
