package app.elravia.elravia.data.online

import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.LameGlobalFlags
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Encodes audio files to CBR MP3: the input is decoded to PCM the way [AudioConvert] does
 * ([AudioConvert.decodeRaw]) and fed to jump3r, a pure-Java port of LAME, because Android
 * ships no MP3 encoder in [android.media.MediaCodec].
 */
internal object Mp3Encoder {

    /**
     * Builds a LAME instance with its modules wired together. jump3r's ready-made
     * `LameEncoder` can't be used: it is built on javax.sound, which Android lacks.
     */
    private fun newLame(): Lame {
        val lame = Lame()
        val ga = GainAnalysis()
        val bs = BitStream()
        val presets = Presets()
        val qupvt = QuantizePVT()
        val qu = Quantize()
        val vbr = VBRTag()
        val ver = Version()
        val id3 = ID3Tag()
        val rv = Reservoir()
        val tak = Takehiro()
        val mpg = MPGLib()
        val intf = Interface()
        val common = Common()
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg)
        bs.setModules(ga, mpg, ver, vbr)
        id3.setModules(bs, ver)
        presets.setModules(lame)
        qu.setModules(bs, rv, qupvt, tak)
        qupvt.setModules(tak, rv, lame.enc.psy)
        rv.setModules(bs)
        tak.setModules(qupvt)
        vbr.setModules(lame, bs, ver)
        mpg.setModules(intf, common)
        intf.setModules(vbr, common)
        return lame
    }

    /**
     * Re-encodes [input]'s audio to an MP3 at [output] with a constant [kbps]. Only the first
     * two channels are kept, since MP3 carries at most stereo. On any failure, including
     * cancellation, the partial output is deleted and the error rethrown.
     */
    fun encode(input: File, output: File, kbps: Int, isCancelled: () -> Boolean, onProgress: (Long) -> Unit) {
        output.delete()
        val lame = newLame()
        var gfp: LameGlobalFlags? = null
        var mp3 = ByteArray(0)
        try {
            BufferedOutputStream(FileOutputStream(output), 64 * 1024).use { stream ->
                AudioConvert.decodeRaw(input, isCancelled, onProgress) { audio, rate, ch, pcmFloat ->
                    // The encoder is set up from the first buffer, when the decoded rate and
                    // channel count are known.
                    val g = gfp ?: lame.lame_init().also { g ->
                        g.num_channels = minOf(ch, 2)
                        g.in_samplerate = rate
                        g.brate = kbps
                        // The tags are written afterwards by AudioTags, not by LAME.
                        g.write_id3tag_automatic = false
                        // The Xing/Info frame is only filled in by a seek-back pass that a
                        // streamed encode never runs; left empty it would decode as a glitch.
                        g.bWriteVbrTag = false
                        val err = lame.lame_init_params(g)
                        if (err < 0) throw IOException("MP3 encoder: bad parameters ($err)")
                        gfp = g
                    }
                    // lame_encode_buffer_int takes full-scale 32-bit samples, one array per channel.
                    val frames = audio.remaining() / (if (pcmFloat) 4 else 2) / ch
                    val left = IntArray(frames)
                    val right = IntArray(frames)
                    val second = if (ch > 1) 1 else 0
                    if (pcmFloat) {
                        val f = audio.asFloatBuffer()
                        for (i in 0 until frames) {
                            left[i] = (f.get(i * ch).coerceIn(-1f, 1f) * Int.MAX_VALUE).toInt()
                            right[i] = (f.get(i * ch + second).coerceIn(-1f, 1f) * Int.MAX_VALUE).toInt()
                        }
                    } else {
                        val s = audio.asShortBuffer()
                        for (i in 0 until frames) {
                            left[i] = s.get(i * ch).toInt() shl 16
                            right[i] = s.get(i * ch + second).toInt() shl 16
                        }
                    }
                    // LAME's worst case for one call: 1.25 bytes per sample plus 7200.
                    val need = frames * 5 / 4 + 7200
                    if (mp3.size < need) mp3 = ByteArray(need)
                    val n = lame.lame_encode_buffer_int(g, left, right, frames, mp3, 0, mp3.size)
                    if (n < 0) throw IOException("MP3 encoder error $n")
                    stream.write(mp3, 0, n)
                }
                val g = gfp ?: throw IOException("No audio decoded")
                val n = lame.lame_encode_flush(g, mp3, 0, mp3.size)
                if (n > 0) stream.write(mp3, 0, n)
            }
        } catch (e: Throwable) {
            output.delete()
            throw e
        } finally {
            gfp?.let { runCatching { lame.lame_close(it) } }
        }
    }
}
