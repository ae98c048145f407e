package app.elravia.elravia.online

import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.freshPlayer
import app.elravia.elravia.online
import app.elravia.elravia.R
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.ui.common.FloatingNavBar
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import standin.MusicServer
import java.time.Duration

/**
 * The Online tests' part of the host: the stand-in server, the audio decoders Robolectric lacks,
 * the Online tab, and waiting for answers that come over the network.
 */
internal object OnlineHost {

    /** Port of the server [serve] started last. */
    var port = 0

    /** Starts the stand-in server on a free port, points the app's online URLs at it and drops
     *  what earlier tests cached or played in this JVM. */
    fun serve(): MusicServer {
        val server = MusicServer()
        port = server.start(0)
        point(port)
        Host.online()
        OnlineRepository.clearCache()
        OnlineRepository.channelTabs.clear()
        Host.freshPlayer()
        return server
    }

    /** Points the app at a server on [port]. */
    fun point(port: Int) {
        val base = "http://127.0.0.1:$port"
        System.setProperty("elravia.standin.url", base)
        System.setProperty("elravia.lrclib.url", base)
        System.setProperty("elravia.update.url", "$base/update.json")
    }

    /** Takes the active network's internet access away, as when the device goes offline. */
    fun offline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** A port with nothing listening on it: a server that is down. */
    fun deadPort(): Int = MusicServer().let { s -> s.start(0).also { s.stop() } }

    /** Registers AAC and Opus decoders that turn each frame into silent 16-bit PCM. */
    fun decoders() {
        // Media3 keeps the decoders it found per format for the process; earlier tests found none
        MediaCodecUtil.clearDecoderInfoCache()
        decoder("audio/mp4a-latm", 1024 * 2) // AAC-LC: 1024 samples a frame, mono
        decoder("audio/opus", 960 * 2)       // 20 ms at 48 kHz, mono
    }

    private fun decoder(mime: String, frameBytes: Int) {
        val name = "standin.decoder.$mime"
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
            ).build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            if (input.hasRemaining()) output.put(ByteArray(frameBytes))
        })
    }

    /** Taps the Online tab (nav tab 3) and waits until its first load has drawn something. */
    fun openTab(main: MainActivity) {
        (main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(3)).performClick()
        waitFor("the Online tab's first load") {
            main.findViewById<View>(R.id.errorBox)?.isShown == true ||
                (main.findViewById<ViewGroup>(R.id.content)?.childCount ?: 0) > 0 &&
                main.findViewById<View>(R.id.scroll)?.isShown == true
        }
    }

    /** Runs the main looper (its clock moves on too) until [done], failing after [seconds]. */
    fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > until) fail("Timed out waiting for $what")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Every view under [root] (itself included) that is a [T]. */
    inline fun <reified T : View> all(root: View): List<T> = tree(root).filterIsInstance<T>()

    /** [root] and every view under it, parents first. */
    fun tree(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

    /** The shown view under [root] whose text is exactly [text]. */
    fun text(root: View, text: String): View =
        all<android.widget.TextView>(root).firstOrNull { it.isShown && it.text.toString() == text }
            ?: throw AssertionError("No view shows \"$text\" among ${Host.texts(root)}")

    /** True when a shown view under [root] has the text [text]. */
    fun shown(root: View, text: String) =
        all<android.widget.TextView>(root).any { it.isShown && it.text.toString() == text }

    /** Taps [view], or the row or card that holds it, and lets the tap's work run. */
    fun tap(view: View) {
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        Host.settle()
    }
}
