package app.elravia.elravia.downloads

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaFormat
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.extractor.mp3.Mp3Extractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.text.SubtitleParser
import app.elravia.elravia.Host
import app.elravia.elravia.MainActivity
import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.DownloadService
import app.elravia.elravia.data.online.LyricsRepository
import app.elravia.elravia.data.online.OnlineRepository
import app.elravia.elravia.freshStores
import app.elravia.elravia.online
import app.elravia.elravia.ui.common.FloatingNavBar
import app.elravia.elravia.widget.WidgetStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.MusicServer
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** Downloads of an online song, from a quick pick's download button, against the stand-in server. */
@Config(shadows = [app.elravia.elravia.library.ShadowScanner::class])
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private var server = MusicServer()
    private var port = 0
    private lateinit var main: MainActivity
    /** The download service as the system runs it: one instance, handed each intent the app starts it with. */
    private var service: ServiceController<DownloadService>? = null
    private var starts = 0

    @Before
    fun setUp() {
        port = server.start(0)
        System.setProperty("elravia.standin.url", "http://127.0.0.1:$port")
        System.setProperty("elravia.lrclib.url", "http://127.0.0.1:$port")
        OnlineRepository.clearCache()
        LyricsRepository.clearCache(app)
        Host.freshStores()
        WidgetStore.clear(app)
        PlayerState.dismiss()
        Host.online()
        // The media provider, where the scanner puts the saved songs
        Host.library()
        main = Host.start()
    }

    @After
    fun tearDown() {
        Host.stopPlayback()
        server.stop()
    }

    /** Runs the main looper (and its clock) until [done], for work that goes over the network. */
    private fun until(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView

    /** Opens the Online tab and taps the download button of its first quick pick; returns the song once
     *  the sheet lists its options. */
    private fun openSheet(): Song {
        main.requireViewById<FloatingNavBar>(R.id.navBar).getChildAt(3).performClick()
        until("the quick picks") { OnlineRepository.cached(OnlineRepository.moods.first()) != null }
        Host.settle()
        val song = OnlineRepository.cached(OnlineRepository.moods.first())!!.first().songs.first()
        val title = all(main.requireViewById(R.id.content)).first { it is TextView && it.isShown && it.text == song.title }
        generateSequence(title) { it.parent as? View }.first { it.findViewById<View>(R.id.btnDownload) != null }
            .requireViewById<View>(R.id.btnDownload).performClick()
        until("the download options") { Host.texts(sheet()).any { it.endsWith(" kbps") } }
        return song
    }

    /** Taps the control showing [label] in the sheet. */
    private fun tapInSheet(label: String) {
        val view = all(sheet()).first { it is TextView && it.isShown && it.text.toString() == label }
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        Host.settle()
    }

    /** Hands the download service the next intent the app started it with, as the system would (the
     *  playback service's starts are the host's binding's). */
    private fun deliverToService() {
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == DownloadService::class.java.name }
        val running = service ?: Robolectric.buildService(DownloadService::class.java, intent).create().also { service = it }
        running.get().onStartCommand(intent, 0, ++starts)
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Taps [label] among the actions of [n]; a service action starts the service again. */
    private fun Notification.tapAction(label: String) {
        actions.first { it.title == label }.actionIntent.send()
        Host.settle()
        deliverToService()
    }

    private fun saved(song: Song, ext: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ElraVia/${song.artist} - ${song.title}.$ext")

    private fun complete(song: Song) = notifications().any { it.title() == song.title && it.text() == app.getString(R.string.dl_n_complete) }

    @Test
    fun theSheetListsTheOptionsAndTheDefaultM4aFinishesPlayableWithItsTags() {
        val song = openSheet()
        // M4A copied as served, MP3 at two rates and the low M4A; FLAC needs an encoder this host has not
        assertEquals(listOf("M4A · 128 kbps", "MP3 · 192 kbps", "M4A · 48 kbps", "MP3 · 320 kbps"),
            Host.texts(sheet()).filter { it.endsWith(" kbps") })
        tapInSheet(app.getString(R.string.dl_button))
        assertEquals(app.getString(R.string.dl_started), ShadowToast.getTextOfLatestToast())
        deliverToService()

        until("the download") { complete(song) }
        val file = saved(song, "m4a")
        val (format, samples) = Extracted.read(file, Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED))
        assertEquals("audio/mp4a-latm", format.sampleMimeType)
        // Every sample is still the AAC frame the server sent: the moved chunk offsets point at the audio
        assertTrue(samples.isNotEmpty() && samples.all { it.contentEquals(byteArrayOf(0x01, 0x40, 0x20, 0x07)) })
        assertEquals(song.title, Extracted.text(format, "TIT2"))
        assertEquals(song.artist, Extracted.text(format, "TPE1"))
        assertTrue(Extracted.jpegCover(format))
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // Once the scanner has it, the notification plays it
        until("the scan") { notifications().any { n -> n.actions?.any { it.title == app.getString(R.string.dl_n_play) } == true } }
        val play = shadowOf(notifications().single { it.title() == song.title }.actions.single().actionIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("audio/mp4", play.type)
        app.contentResolver.query(play.data!!, arrayOf(android.provider.MediaStore.Audio.Media.DATA), null, null, null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals(file.path, it.getString(0))
        }
    }

    @Test
    fun aFailedFetchShowsTheFailureAndRetryFinishesTheMp3WithId3Tags() {
        val song = openSheet()
        tapInSheet("MP3 · 192 kbps")
        // The server goes away before the download starts
        server.stop()
        tapInSheet(app.getString(R.string.dl_button))
        deliverToService()
        until("the failure") { notifications().any { it.title() == app.getString(R.string.dl_n_failed) } }
        val failure = notifications().single { it.title() == app.getString(R.string.dl_n_failed) }
        assertEquals("${song.title} · ${app.getString(R.string.dl_err_no_net)}", failure.text())
        assertFalse(saved(song, "mp3").exists())

        // Back on the same address; the decoder this host lacks is given for the job's downloaded part
        server = MusicServer().also { it.start(port) }
        val id = shadowOf(failure.actions.first { it.title == app.getString(R.string.dl_n_retry) }.actionIntent)
            .savedIntent.getIntExtra(DownloadService.ID, 0)
        val part = File(app.cacheDir, "downloads/$id.part").path
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(part), MediaFormat.createAudioFormat("audio/opus", 48000, 1), tone())
        ShadowMediaCodec.addDecoder("audio/opus", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })

        failure.tapAction(app.getString(R.string.dl_n_retry))
        until("the retried download", 60) { complete(song) }
        val (format, samples) = Extracted.read(saved(song, "mp3"), Mp3Extractor())
        assertEquals("audio/mpeg", format.sampleMimeType)
        assertTrue(samples.size > 10)
        assertEquals(song.title, Extracted.text(format, "TIT2"))
        assertEquals(song.artist, Extracted.text(format, "TPE1"))
        assertTrue(Extracted.jpegCover(format))
    }

    @Test
    fun cancelStopsARunningJob() {
        // The lyrics service answers nothing, so the job waits there after its audio has come in
        val silent = ServerSocket(0).apply { soTimeout = 30_000 }
        System.setProperty("elravia.lrclib.url", "http://127.0.0.1:${silent.localPort}")
        val song = openSheet()
        tapInSheet(app.getString(R.string.dl_button))
        deliverToService()
        val waiting = silent.accept()
        val progress = notifications().single { it.title() == song.title }
        assertEquals(app.getString(R.string.dl_n_downloading), progress.text())

        progress.tapAction(app.getString(R.string.dl_n_cancel))
        assertTrue(notifications().none { it.title() == song.title })
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // The job ends where it waited, removing its files, saving and reporting nothing
        waiting.close(); silent.close()
        until("the job to end") { File(app.cacheDir, "downloads").listFiles().isNullOrEmpty() }
        Host.settle()
        assertTrue(notifications().isEmpty())
        assertFalse(saved(song, "m4a").exists())
    }

    /** One second of a 440 Hz tone, 16-bit mono at 48 kHz: what the registered decoder hands on. */
    private fun tone(): ByteArray = java.nio.ByteBuffer.allocate(96_000).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        for (i in 0 until 48_000) putShort((Math.sin(2 * Math.PI * 440 * i / 48_000) * 8000).toInt().toShort())
    }.array()
}
