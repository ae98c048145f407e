/*
 * Re-encodes the first audio track of a file to a raw FLAC stream or to AAC in an MPEG-4
 * container, using the platform MediaExtractor, MediaCodec and MediaMuxer. decodeRaw feeds
 * compressed samples from the extractor into a decoder and hands each PCM output buffer to a
 * callback on the calling thread, and decode narrows that PCM to 16-bit ShortArrays. toFlac and
 * toAac do their work inside that callback. The first buffer fixes the sample rate and channel
 * count and starts the encoder through startEncoder, and each buffer is copied into encoder input,
 * with output drained after every queued chunk. After decoding ends, both send an empty
 * end-of-stream input, drain the rest, and delete the partial output on any failure.
 */
package app.elravia.elravia.data.online

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * Converts audio files to FLAC or AAC by decoding them through [MediaExtractor]/[MediaCodec]
 * and re-encoding the PCM with a [MediaCodec] encoder.
 */
internal object AudioConvert {

    /**
     * Selects the first track whose MIME type begins with audio/ and returns its format, so the
     * extractor then yields only that track's samples. A file with video and audio tracks still
     * decodes its audio track, and a file with no audio track throws IOException.
     */
    private fun audioTrack(extractor: MediaExtractor, path: String): MediaFormat {
        extractor.setDataSource(path)
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")
        } ?: throw IOException("No audio track")
        extractor.selectTrack(track)
        return extractor.getTrackFormat(track)
    }

    /**
     * Scans the regular codec list for any encoder that lists mime, compared case-insensitively.
     * An exception while querying the list yields false rather than propagating.
     */
    fun hasEncoder(mime: String): Boolean = runCatching {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
        }
    }.getOrDefault(false)

    // Configures and starts the encoder; releases it if that fails. When the default encoder
    // can't be started, startEncoder falls back to the software codecs (c2.android.* / OMX.google.*).
    private fun startEncoderAttempt(format: MediaFormat, codec: MediaCodec): MediaCodec {
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            return codec
        } catch (e: Exception) {
            // Releases before rethrowing, so a codec that failed configure or start is not left
            // open and the caller still sees the original exception.
            runCatching { codec.release() }
            throw e
        }
    }

    /**
     * Tries the default encoder for mime first. If that throws, it tries the software encoders for
     * the same type in codec-list order and returns the first one that starts. If none starts, the
     * first exception is rethrown, so the caller sees why the default encoder failed.
     */
    private fun startEncoder(mime: String, format: MediaFormat): MediaCodec = try {
        startEncoderAttempt(format, MediaCodec.createEncoderByType(mime))
    } catch (first: Exception) {
        // A failure while listing codecs gives an empty fallback list, which leads straight to
        // rethrowing first.
        val software = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } }
                .map { it.name }
                .filter { it.startsWith("c2.android.") || it.startsWith("OMX.google.") }
        }.getOrElse { emptyList() }
        // A candidate that fails to start maps to null and is skipped; startEncoderAttempt has
        // already released it.
        software.firstNotNullOfOrNull { name ->
            try {
                startEncoderAttempt(format, MediaCodec.createByCodecName(name))
            } catch (e: Exception) {
                null
            }
        } ?: throw first
    }

    /**
     * Decodes [input] to PCM, handing each decoded buffer to [onBuffer] on the calling thread.
     * `pcmFloat` is true when the decoder outputs float samples; otherwise they are 16-bit.
     */
    fun decodeRaw(
        input: File,
        isCancelled: () -> Boolean,
        onProgress: (Long) -> Unit,
        onBuffer: (audio: java.nio.ByteBuffer, sampleRate: Int, channels: Int, pcmFloat: Boolean) -> Unit,
    ) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            val format = audioTrack(extractor, input.path)
            // The non-null assertion holds because audioTrack chose this track for its audio/ MIME
            // type. A null surface and flags 0 configure a decoder whose PCM comes back in byte
            // buffers.
            val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            c.configure(format, null, null, 0)
            c.start()
            codec = c
            // These values come from the container. An INFO_OUTPUT_FORMAT_CHANGED result below
            // replaces them with what the decoder emits, and pcmFloat stays false until then.
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var pcmFloat = false
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                // Checked once per round, so cancellation surfaces as IOException from decodeRaw,
                // and the finally block still runs.
                if (isCancelled()) throw IOException("cancelled")
                // Feed every free input buffer, then drain output until none is ready;
                // only block on output when no input could be fed.
                var fed = false
                while (!inputDone) {
                    // Timeout 0 returns at once. A negative index means no input buffer is free
                    // now, so this round moves on to draining.
                    val i = c.dequeueInputBuffer(0)
                    if (i < 0) break
                    c.getInputBuffer(i)!!.also { buf ->
                        val size = extractor.readSampleData(buf, 0)
                        if (size < 0) {
                            // A negative read means the extractor is exhausted. A zero-length
                            // input flagged END_OF_STREAM tells the decoder to flush, and no
                            // further input is queued.
                            c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            val t = extractor.sampleTime
                            c.queueInputBuffer(i, 0, size, t, 0)
                            // Reports the sample's presentation time in microseconds before
                            // advancing to the next sample.
                            onProgress(t)
                            extractor.advance()
                        }
                    }
                    fed = true
                }
                // Blocks for up to 5,000 microseconds only on the first dequeue of a round, and
                // only when nothing was fed, so an idle loop doesn't spin. Later dequeues in the
                // round poll with 0.
                var timeout = if (fed) 0L else 5_000L
                drain@ while (true) {
                    val o = c.dequeueOutputBuffer(info, timeout)
                    timeout = 0L
                    when {
                        o == MediaCodec.INFO_TRY_AGAIN_LATER -> break@drain
                        // Rate, channels and sample encoding change for all later buffers. Float
                        // is assumed only when KEY_PCM_ENCODING is present and equals
                        // ENCODING_PCM_FLOAT; otherwise samples are 16-bit.
                        o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val f = c.outputFormat
                            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            pcmFloat = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                f.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                                android.media.AudioFormat.ENCODING_PCM_FLOAT
                        }
                        o >= 0 -> {
                            if (info.size > 0) {
                                // Position and limit frame exactly the valid bytes: offset 0 and
                                // size 4096 give position 0 and limit 4096. Native order makes
                                // views built from this buffer read samples correctly.
                                c.getOutputBuffer(o)!!.also { buf ->
                                    buf.position(info.offset)
                                    buf.limit(info.offset + info.size)
                                    onBuffer(buf.order(ByteOrder.nativeOrder()), rate, channels, pcmFloat)
                                }
                            }
                            // The buffer goes back to the decoder right after onBuffer returns, so
                            // the callback must copy anything it keeps. Empty buffers are released
                            // too.
                            c.releaseOutputBuffer(o, false)
                            // The END_OF_STREAM output is the only way out of both loops apart
                            // from an exception.
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                outputDone = true
                                break@drain
                            }
                        }
                    }
                }
            }
        } finally {
            // Each step is wrapped in runCatching, so a failing stop or release can't replace the
            // exception in flight or skip extractor.release().
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }

    /** 16-bit convenience over [decodeRaw] for callers that just want interleaved PCM ShortArrays. */
    private fun decode(
        input: File,
        isCancelled: () -> Boolean,
        onProgress: (Long) -> Unit,
        onPcm: (pcm: ShortArray, sampleRate: Int, channels: Int) -> Unit,
    ) {
        // The buffer arrives in native order, so asFloatBuffer and asShortBuffer inherit that
        // order and cover the bytes from position to limit.
        decodeRaw(input, isCancelled, onProgress) { audio, rate, channels, pcmFloat ->
            val pcm = if (pcmFloat) {
                val f = audio.asFloatBuffer()
                // Float samples are clamped to [-1, 1], scaled by 32767 and truncated toward zero.
                // For example, 0.5 becomes 16383, and 1.7 clamps to 32767.
                ShortArray(f.remaining()) { i ->
                    (f.get(i).coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
                }
            } else {
                val shorts = audio.asShortBuffer()
                // Copies into a fresh array because the decoder reuses its buffer once it is
                // released.
                ShortArray(shorts.remaining()).also { shorts.get(it) }
            }
            onPcm(pcm, rate, channels)
        }
    }

    /** Re-encodes [input]'s audio to FLAC at [output] via [decode] + a [MediaCodec] FLAC encoder. */
    fun toFlac(input: File, output: File, isCancelled: () -> Boolean, onProgress: (Long) -> Unit) {
        // Removes any earlier output so the stream below starts from an empty file. A missing file
        // is not an error.
        output.delete()
        val info = MediaCodec.BufferInfo()
        var encoder: MediaCodec? = null
        var rate = 0
        var channels = 0
        var wroteHeader = false
        // Presentation time advances with the bytes fed; frames counts samples per channel
        // for the STREAMINFO total.
        var ptsUs = 0L
        var frames = 0L
        try {
            // The stream is closed when this block ends, so every byte is written before
            // setFlacLength reopens the file.
            BufferedOutputStream(FileOutputStream(output), 64 * 1024).use { stream ->
                fun drain(endOfStream: Boolean) {
                    // Nothing is drained until the first decoded buffer has started the encoder.
                    val e = encoder ?: return
                    var eosWaits = 0
                    drain@ while (true) {
                        // While encoding, this polls with 0. At end of stream each dequeue waits
                        // up to 10,000 microseconds, so 500 empty waits allow about five seconds
                        // for the encoder to finish.
                        val o = e.dequeueOutputBuffer(info, if (endOfStream) 10_000L else 0L)
                        when {
                            // At end of stream, keep waiting for the remaining output, but give up
                            // after 500 timeouts.
                            o == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                                if (!endOfStream || ++eosWaits > 500) break@drain
                            }
                            o >= 0 -> {
                                if (info.size > 0) {
                                    val bytes = e.getOutputBuffer(o)!!.let { buf ->
                                        buf.position(info.offset)
                                        buf.limit(info.offset + info.size)
                                        ByteArray(info.size).also { buf.get(it) }
                                    }
                                    // Prepend the "fLaC" stream marker when the first output
                                    // doesn't already start with it.
                                    if (!wroteHeader &&
                                        !(bytes.size >= 4 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "fLaC")
                                    ) {
                                        // The marker is written at most once, before the first
                                        // non-empty output. wroteHeader is set afterwards whether
                                        // or not the encoder's own bytes carried the marker.
                                        stream.write("fLaC".toByteArray())
                                    }
                                    wroteHeader = true
                                    stream.write(bytes)
                                }
                                e.releaseOutputBuffer(o, false)
                                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break@drain
                            }
                            // INFO_OUTPUT_FORMAT_CHANGED — no mux track in a raw-stream encoder.
                        }
                    }
                }

                // Copies pcm into as many encoder input buffers as it needs, draining output in
                // between so the encoder can free inputs. Flags go only on the chunk that
                // completes pcm. An empty array still queues one zero-length buffer: n is 0, and
                // written 0 >= size 0 makes that chunk the last, which is how END_OF_STREAM is
                // sent.
                fun feed(pcm: ByteArray, flags: Int) {
                    val e = encoder!!
                    var written = 0
                    while (true) {
                        val i = e.dequeueInputBuffer(10_000L)
                        // If no input buffer frees up within 10,000 microseconds, output is
                        // drained and the same chunk is retried.
                        if (i < 0) {
                            drain(false)
                            continue
                        }
                        val n = e.getInputBuffer(i)!!.let { buf ->
                            val n = minOf(buf.remaining(), pcm.size - written)
                            buf.put(pcm, written, n)
                            n
                        }
                        written += n
                        val last = written >= pcm.size
                        e.queueInputBuffer(i, 0, n, ptsUs, if (last) flags else 0)
                        // Advances by the duration of the 16-bit frames just queued, in integer
                        // arithmetic. For 4,096 bytes of stereo at 44,100 Hz: 4096/2 = 2048
                        // samples, /2 = 1024 frames, and ×1,000,000/44,100 = 23,219 microseconds.
                        ptsUs += (n / 2) / channels * 1_000_000L / rate
                        drain(false)
                        if (last) break
                    }
                }

                decode(input, isCancelled, onProgress) { pcm, sampleRate, ch ->
                    if (encoder == null) {
                        // The encoder is created on the first decoded buffer, since only then are
                        // the decoder's output rate and channel count known. These values also
                        // drive the timestamps for every later buffer.
                        rate = sampleRate
                        channels = ch
                        encoder = startEncoder(
                            MediaFormat.MIMETYPE_AUDIO_FLAC,
                            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, sampleRate, ch).apply {
                                // Requests compression level 5 and 64 KiB input buffers. feed
                                // splits the PCM by whatever room each buffer actually has.
                                setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, 5)
                                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024)
                            },
                        )
                    }
                    // Turns the shorts into native-order bytes, two per sample, so 1,024 samples
                    // become 2,048 bytes.
                    val buf = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder())
                    buf.asShortBuffer().put(pcm)
                    // Counts frames per channel: 4,096 interleaved stereo samples add 2,048.
                    frames += (pcm.size / ch).toLong()
                    feed(buf.array(), 0)
                }
                // If no callback ran, no encoder exists, so this fails and the catch below deletes
                // the empty file.
                encoder ?: throw IOException("No audio decoded")
                // Signals end of input, then the next line waits for the encoder's remaining
                // output.
                feed(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(true)
            }
            // Write the total sample count into STREAMINFO.
            setFlacLength(output, frames)
        } catch (e: Throwable) {
            // Any failure, including cancellation from decode, removes the partial file before
            // rethrowing. The finally block then stops and releases the encoder.
            output.delete()
            throw e
        } finally {
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
        }
    }

    /**
     * Rewrites the STREAMINFO total-samples field (36 bits across the tail of bytes 18-25)
     * once the encoder has seen the whole input — one seek + 8 bytes, no re-stream.
     */
    private fun setFlacLength(file: File, totalSamples: Long) {
        // Bytes 0-3 hold the marker and byte 4 is the first metadata block header. Its low seven
        // bits give the block type, and 0 means STREAMINFO; any other header leaves the file
        // unchanged.
        java.io.RandomAccessFile(file, "rw").use { raf ->
            val header = ByteArray(8).also { raf.readFully(it) }
            if (String(header, 0, 4, Charsets.ISO_8859_1) != "fLaC" || (header[4].toInt() and 0x7F) != 0) return
            // STREAMINFO data starts at byte 8 and its block and frame sizes take 10 bytes. From
            // byte 18, sample rate (20 bits), channels (3), bits per sample (5) and total samples
            // (36) fill one big-endian 64-bit long.
            raf.seek(18)
            val packed = raf.readLong()
            raf.seek(18)
            // Keeps the upper 28 bits and replaces the low 36. For example, 441,000 samples (10
            // seconds at 44,100 Hz) go in as they are, while a count of 2^36 or more keeps only
            // its low 36 bits.
            raf.writeLong((packed and 0xFFFFFFF000000000uL.toLong()) or (totalSamples and 0xFFFFFFFFFL))
        }
    }

    /**
     * Re-encodes the audio to AAC-LC at kbps kilobits per second inside an MPEG-4 file written by
     * MediaMuxer. The local drain and feed helpers share the muxer, track index and timestamp
     * state declared here. The muxer starts only once the encoder reports its output format.
     */
    fun toAac(input: File, output: File, kbps: Int, isCancelled: () -> Boolean, onProgress: (Long) -> Unit) {
        output.delete()
        val info = MediaCodec.BufferInfo()
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var muxStarted = false
        var track = -1
        var ptsUs = 0L
        var rate = 0
        var channels = 0

        fun MediaCodec.drain(endOfStream: Boolean) {
            // Encoder output is consumed only once the muxer exists.
            val m = muxer ?: return
            var eosWaits = 0
            while (true) {
                val o = dequeueOutputBuffer(info, if (endOfStream) 10_000L else 0L)
            when {
                o == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream || ++eosWaits > 500) break
                o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The track can be added and the muxer started only from the encoder's output
                    // format. Samples arriving before this are skipped by the muxStarted check.
                    track = m.addTrack(outputFormat)
                    m.start()
                    muxStarted = true
                }
                o >= 0 -> {
                    val buf = getOutputBuffer(o)!!
                    // Codec config is carried by the track format; it is not written as a sample.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                    if (info.size > 0 && muxStarted) {
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        m.writeSampleData(track, buf, info)
                    }
                    releaseOutputBuffer(o, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
                else -> {}
            }
            }
        }

        // Uses the same chunking and timestamp arithmetic as feed in toFlac, on this encoder and
        // with this function's ptsUs, rate and channels.
        fun MediaCodec.feed(pcm: ByteArray, flags: Int) {
            var written = 0
            while (true) {
                val i = dequeueInputBuffer(10_000L)
                if (i < 0) {
                    drain(false)
                    continue
                }
                val n = getInputBuffer(i)!!.let { buf ->
                    val n = minOf(buf.remaining(), pcm.size - written)
                    buf.put(pcm, written, n)
                    n
                }
                written += n
                val last = written >= pcm.size
                // Timestamp by the amount of PCM fed so far (see toFlac).
                queueInputBuffer(i, 0, n, ptsUs, if (last) flags else 0)
                ptsUs += (n / 2) / channels * 1_000_000L / rate
                drain(false)
                if (last) break
            }
        }

        try {
            // The muxer is created before decoding, so drain has a muxer by the time any encoder
            // output exists.
            muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            decode(input, isCancelled, onProgress) { pcm, sampleRate, ch ->
            val e = encoder ?: run {
                // Only mono and stereo input is encoded to AAC.
                if (ch > 2) throw IOException("AAC encoder: $ch channels not supported")
                // Rate and channels come from the first decoded buffer, as in toFlac. More than
                // two channels fails before any encoder is created.
                rate = sampleRate
                channels = ch
                startEncoder(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, ch).apply {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                        // Converts kbps to bits per second: 192 gives 192,000.
                        setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000)
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024)
                    },
                ).also { encoder = it }
            }
                // The same native-order byte copy as in toFlac, two bytes per sample.
                val buf = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder())
                buf.asShortBuffer().put(pcm)
                e.feed(buf.array(), 0)
            }
            val e = encoder ?: throw IOException("No audio decoded")
            e.feed(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            e.drain(true)
            // If the encoder never reported its output format, the muxer was never started and
            // nothing was written, so this counts as failure.
            if (!muxStarted) throw IOException("No audio encoded")
            muxer!!.stop()
            // Cleared after a successful stop so the finally block doesn't stop the muxer a second
            // time.
            muxStarted = false
        } catch (e: Throwable) {
            // Deletes the output on failure and rethrows. Encoder and muxer cleanup follows in
            // finally.
            output.delete()
            throw e
        } finally {
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            // Stops the muxer only if it is still started, then releases it. Each call is wrapped
            // so cleanup errors don't replace the exception being thrown.
            muxer?.let {
                if (muxStarted) runCatching { it.stop() }
                runCatching { it.release() }
            }
        }
    }

}
