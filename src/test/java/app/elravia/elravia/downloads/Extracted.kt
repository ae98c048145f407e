package app.elravia.elravia.downloads

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.metadata.id3.ApicFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File

/** A saved audio file read the way the player reads it, with Media3's extractor for its container. */
internal object Extracted {

    /** The audio format of [file] (with the tags it carries as metadata) and the bytes of each sample. */
    fun read(file: File, extractor: Extractor): Pair<Format, List<ByteArray>> {
        var format: Format? = null
        val samples = ArrayList<ByteArray>()
        // Sample bytes come before the sample is closed, and may run on into the next one.
        val pending = ByteArrayOutputStream()
        val track = object : TrackOutput {
            override fun format(f: Format) { format = f }

            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
                val buffer = ByteArray(length)
                val n = input.read(buffer, 0, length)
                if (n == C.RESULT_END_OF_INPUT) return if (allowEndOfInput) n else throw EOFException()
                pending.write(buffer, 0, n)
                return n
            }

            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
                pending.write(ByteArray(length).also { data.readBytes(it, 0, length) })
            }

            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
                val bytes = pending.toByteArray()
                samples += bytes.copyOfRange(bytes.size - offset - size, bytes.size - offset)
                pending.reset()
                pending.write(bytes, bytes.size - offset, offset)
            }
        }
        extractor.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int) = track
            override fun endTracks() {}
            override fun seekMap(seekMap: SeekMap) {}
        })
        val source = FileDataSource()
        var position = 0L
        while (true) {
            source.open(DataSpec.Builder().setUri(Uri.fromFile(file)).setPosition(position).build())
            val input = DefaultExtractorInput(source, position, file.length())
            val seek = PositionHolder()
            var result: Int
            do result = extractor.read(input, seek) while (result == Extractor.RESULT_CONTINUE)
            source.close()
            if (result == Extractor.RESULT_END_OF_INPUT) break
            position = seek.position
        }
        return format!! to samples
    }

    /** The text of the tag frame [id] (ID3 names: TIT2 title, TPE1 artist, TALB album). */
    fun text(format: Format, id: String): String? = frames(format).filterIsInstance<TextInformationFrame>()
        .firstOrNull { it.id == id }?.values?.first()

    /** True when the file carries a cover picture, as JPEG. */
    fun jpegCover(format: Format): Boolean = frames(format).filterIsInstance<ApicFrame>().any {
        it.pictureData.size > 2 && it.pictureData[0] == 0xFF.toByte() && it.pictureData[1] == 0xD8.toByte()
    }

    private fun frames(format: Format) = format.metadata?.let { m -> (0 until m.length()).map { m.get(it) } }.orEmpty()
}
