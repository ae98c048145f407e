package app.elravia.elravia

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer

/**
 * The host's audio output. A device's AudioTrack plays PCM at its sample rate and takes no more than
 * its buffer holds; Robolectric's counts all it is given as played at once, so a song would be over in
 * a moment. This one plays by the clock, which tests move with Host.run, so the position follows the
 * time a test lets pass.
 */
@Implements(AudioTrack::class)
class ClockAudioTrack : ShadowAudioTrack() {

    @RealObject private lateinit var track: AudioTrack

    /** Frames written since the last flush. */
    private var received = 0L
    /** Frames played before the current run, and the clock (ms) when it started; -1 while paused. */
    private var played = 0L
    private var since = -1L

    private fun frame() = track.channelCount * when (track.audioFormat) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
        else -> 2
    }

    private fun head(): Long = minOf(received,
        played + if (since < 0) 0 else (SystemClock.uptimeMillis() - since) * track.sampleRate / 1000)

    /** Bytes of [size] that fit in the buffer now, in whole frames. */
    private fun room(size: Int): Int =
        minOf(size.toLong(), (track.bufferSizeInFrames - (received - head())) * frame()).coerceAtLeast(0).toInt()

    @Implementation public override fun getPlaybackHeadPosition(): Int = head().toInt()

    @Implementation protected fun native_start() { if (since < 0) since = SystemClock.uptimeMillis() }

    @Implementation protected fun native_pause() { played = head(); since = -1 }

    @Implementation public override fun flush() {
        super.flush()
        received = 0; played = 0
        if (since >= 0) since = SystemClock.uptimeMillis()
    }

    @Implementation public override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val n = room(size)
        return if (n == 0) 0 else super.native_write_byte(data, offset, n, format, blocking).also { received += it / frame() }
    }

    @Implementation public override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        val n = room(size)
        return if (n == 0) 0 else super.native_write_native_bytes(data, position, n, format, blocking).also { received += it / frame() }
    }
}
