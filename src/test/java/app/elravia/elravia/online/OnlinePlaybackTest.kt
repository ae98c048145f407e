package app.elravia.elravia.online

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.media3.datasource.DataSpec
import app.elravia.elravia.playback.StreamCache
import app.elravia.elravia.ui.common.FloatingNavBar
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.elravia.elravia.ClockAudioTrack
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.freshStores
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.MusicServer

/** Online playback: the stream the resolver picks, the stream cache, related songs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockAudioTrack::class])
class OnlinePlaybackTest {

    private lateinit var server: MusicServer
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        server = OnlineHost.serve()
        OnlineHost.decoders()
        Host.freshStores()
        SettingsStore.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        Host.stopPlayback()
        runCatching { server.stop() }
        // The settings these tests chose stay with this test's install
        Host.freshStores()
    }

    private val content get() = main.requireViewById<ViewGroup>(R.id.content)

    /** Puts the device on Wi-Fi (or mobile data) with internet access. */
    private fun network(wifi: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun search(query: String, first: String) {
        val input = main.requireViewById<EditText>(R.id.input)
        input.requestFocus()
        input.setText(query)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        OnlineHost.waitFor("results for $query") { main.requireViewById<View>(R.id.filterScroll).isShown && OnlineHost.shown(content, first) }
    }

    @Test
    fun onlineSongPlaysTheStreamOfTheTierTheSettingsChoose() {
        // Data saver on Wi-Fi, AAC preferred: the 48 kbps M4A of the five streams
        SettingsStore.streamWifi = 3
        SettingsStore.streamCodec = 2
        network(wifi = true)
        main = Host.start()
        OnlineHost.openTab(main)
        search("paper planes", "Paper Planes")
        OnlineHost.tap(OnlineHost.text(content, "Paper Planes"))
        val page = PlayerState.current!!.pageUrl!!
        // The service's player decodes the picked stream and moves on through it
        val player = Host.playback.sessions.first().player
        OnlineHost.waitFor("playback") { player.isPlaying && player.currentPosition > 1000 }
        assertTrue(OnlineRepository.pinnedUrl(page)!!.endsWith("/48.m4a"))
        assertEquals("audio/mp4a-latm", PlayerState.audioFormat()?.sampleMimeType)
        // After 5 s of play with the track buffered, the codec's better stream takes over
        OnlineHost.waitFor("the upgrade") { OnlineRepository.pinnedUrl(page)!!.endsWith("/128.m4a") }
        val at = player.currentPosition
        OnlineHost.waitFor("playback of the better stream") { player.isPlaying && player.currentPosition > at + 500 }
    }

    /** Opens the album [name] from an album search for its name; waits for its tracks [first] to [last]. */
    private fun album(name: String, first: String, last: String) {
        search(name.lowercase(), first)
        OnlineHost.tap(OnlineHost.text(main.requireViewById(R.id.filters), "Albums"))
        OnlineHost.waitFor("albums") { OnlineHost.shown(content, name) && OnlineHost.tree(content).none { it.id == R.id.btnFav } }
        OnlineHost.tap(OnlineHost.text(content, name))
        OnlineHost.waitFor("the album page") { OnlineHost.shown(content, last) }
    }

    /** Whether the stream cache holds all of [page]'s remembered stream, so it plays offline. */
    private fun cachedWhole(page: String) =
        StreamCache.offlineSpec(DataSpec(Uri.parse(page)), page) != null

    @Test
    fun streamCacheKeepsAPlayedSongForOfflineReplayUntilCleared() {
        main = Host.start()
        OnlineHost.openTab(main)
        album("Night Shift", "Midnight Tea", "Desk Lamp")
        OnlineHost.tap(content.requireViewById(R.id.btnPlayAll))
        val first = PlayerState.current!!
        val player = Host.playback.sessions.first().player
        OnlineHost.waitFor("the first song cached whole") { player.isPlaying && cachedWhole(first.pageUrl!!) }
        val format = PlayerState.audioFormat()!!.sampleMimeType
        OnlineHost.tap(OnlineHost.text(content, "Library Rain"))
        OnlineHost.waitFor("the second song") { player.isPlaying && player.currentPosition > 500 }
        // The smallest quota still holds it
        SettingsStore.streamQuota = 0
        Host.settle()
        assertTrue(cachedWhole(first.pageUrl!!))

        // Offline with the server gone, the first song plays again from the cache
        OnlineHost.offline()
        server.stop()
        OnlineHost.tap(OnlineHost.text(content, first.title))
        OnlineHost.waitFor("offline replay") { PlayerState.current?.id == first.id && player.isPlaying && player.currentPosition > 1000 }
        assertEquals(format, PlayerState.audioFormat()?.sampleMimeType)

        // Settings, Storage: clearing the stream data empties the cache
        (main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(4)).performClick()
        OnlineHost.waitFor("settings") { OnlineHost.shown(main.window.decorView, main.getString(R.string.settings_storage)) }
        OnlineHost.tap(OnlineHost.text(main.window.decorView, main.getString(R.string.settings_storage)))
        OnlineHost.waitFor("the storage rows") { OnlineHost.shown(main.window.decorView, main.getString(R.string.settings_stream_data)) }
        OnlineHost.tap(OnlineHost.text(main.window.decorView, main.getString(R.string.settings_stream_data)))
        OnlineHost.waitFor("the confirm dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        OnlineHost.tap(OnlineHost.text(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.settings_stream_data_btn)))
        OnlineHost.waitFor("the cleared cache") { StreamCache.size(main) == 0L }
        assertFalse(cachedWhole(first.pageUrl!!))
    }

    @Test
    fun aStreamWhoseServerMovedIsResolvedAgain() {
        SettingsStore.streamCache = false
        main = Host.start()
        OnlineHost.openTab(main)
        album("Golden Hour", "Golden Hour", "City Lights")
        OnlineHost.tap(content.requireViewById(R.id.btnPlayAll))
        val player = Host.playback.sessions.first().player
        val next = PlayerState.queueSongs()[1].pageUrl!!
        // The next song's stream is resolved ahead of time
        OnlineHost.waitFor("the next stream pinned") { player.isPlaying && OnlineRepository.pinnedUrl(next) != null }
        val stale = OnlineRepository.pinnedUrl(next)!!

        // The service moves: the pinned address no longer answers when the song is started
        server.stop()
        server = MusicServer().also { OnlineHost.point(it.start(0)) }
        OnlineHost.tap(OnlineHost.text(content, "Summer Letters"))
        OnlineHost.waitFor("the next song from the new address") {
            PlayerState.current?.pageUrl == next && player.isPlaying && player.currentPosition > 500
        }
        assertTrue(OnlineRepository.pinnedUrl(next)!!.startsWith(System.getProperty("elravia.standin.url")!!))
        assertTrue(stale != OnlineRepository.pinnedUrl(next))
    }

    @Test
    fun relatedSongsExtendTheQueueNearItsEnd() {
        main = Host.start()
        OnlineHost.openTab(main)
        album("Golden Hour", "Golden Hour", "City Lights")
        val album = listOf("Golden Hour", "Summer Letters", "Falling Slow", "City Lights")
        // The last song of the list: related songs are added after it
        OnlineHost.tap(OnlineHost.text(content, "City Lights"))
        val last = PlayerState.current!!
        val related = runBlocking { OnlineRepository.related(last) }.filter { it.title !in album }.take(25)
        OnlineHost.waitFor("the queue extended") { PlayerState.queueSongs().size > album.size }
        assertEquals(album + related.map { it.title }, PlayerState.queueSongs().map { it.title })
        // The player has them too: Next goes on to the first of them
        main.requireViewById<View>(R.id.btnNext).performClick()
        Host.settle()
        assertEquals(related.first().id, PlayerState.current?.id)
    }
}
