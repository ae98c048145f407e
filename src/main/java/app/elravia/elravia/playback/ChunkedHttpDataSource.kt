package app.elravia.elravia.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

/**
 * Pulls googlevideo.com sources in fixed byte-range chunks instead of one open-ended stream.
 *
 * Each chunk is opened as its own bounded range request; the wrapper reports a
 * single logical stream to the player.
 *
 * Other hosts pass through untouched.
 */
class ChunkedHttpDataSource(
    private val upstream: HttpDataSource,
    private val chunkSize: Long = 4L * 1024 * 1024,
) : DataSource {

    private var spec: DataSpec? = null
    private var chunking = false
    private var end = C.LENGTH_UNSET.toLong() // exclusive; may be learned from Content-Range
    private var position = 0L // next byte the player expects
    private var chunkLen = 0L
    private var chunkRead = 0L

    override fun addTransferListener(transferListener: TransferListener) =
        upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        // The host is rechecked on every open; other hosts go straight to upstream for read and
        // close too.
        chunking = dataSpec.uri.host?.endsWith("googlevideo.com") == true
        if (!chunking) return upstream.open(dataSpec)

        position = dataSpec.position
        // Example: position 100 and length 50 give end 150, and open reports 50 bytes.
        end = if (dataSpec.length != C.LENGTH_UNSET.toLong()) position + dataSpec.length else C.LENGTH_UNSET.toLong()
        openChunk()
        return if (end != C.LENGTH_UNSET.toLong()) end - position else C.LENGTH_UNSET.toLong()
    }

    /** Fetch the chunk beginning at `position`. A known end caps the final chunk. */
    private fun openChunk() {
        val s = spec!!
        // Example: with 4 MiB chunks and 5 MiB left, the chunks are 4 MiB then 1 MiB.
        chunkLen = if (end != C.LENGTH_UNSET.toLong()) minOf(chunkSize, end - position) else chunkSize
        chunkRead = 0
        upstream.open(s.buildUpon().setPosition(position).setLength(chunkLen).build())
        // The total is only looked up while the end is unknown; once learned, it caps every later
        // chunk.
        if (end == C.LENGTH_UNSET.toLong()) {
            // total = "…/<total>" in Content-Range; without it the end stays unknown.
            end = upstream.responseHeaders.entries
                .firstOrNull { it.key.equals("Content-Range", ignoreCase = true) }
                ?.value?.firstOrNull()
                ?.substringAfter('/')?.toLongOrNull()
                ?: C.LENGTH_UNSET.toLong()
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!chunking) return upstream.read(buffer, offset, length)
        // Past a known end, this returns end of input without opening another range.
        if (end != C.LENGTH_UNSET.toLong() && position >= end) return C.RESULT_END_OF_INPUT

        var n = upstream.read(buffer, offset, length)
        if (n == C.RESULT_END_OF_INPUT) {
            upstream.close()
            when {
                end == C.LENGTH_UNSET.toLong() && chunkRead < chunkLen -> return C.RESULT_END_OF_INPUT // short chunk: real EOF
                end != C.LENGTH_UNSET.toLong() && position >= end -> return C.RESULT_END_OF_INPUT
                else -> try {
                    openChunk() // advance to the next range at `position`
                } catch (e: HttpDataSource.InvalidResponseCodeException) {
                    if (e.responseCode == 416) return C.RESULT_END_OF_INPUT // requested past EOF
                    throw e
                }
            }
            // Read again from the new chunk so the caller never sees a false end of input at a
            // chunk boundary.
            n = upstream.read(buffer, offset, length)
            if (n == C.RESULT_END_OF_INPUT) return n
        }
        // Only returned bytes advance the offsets, so the next range starts exactly where this one
        // stopped.
        position += n
        chunkRead += n
        return n
    }

    override fun getUri(): Uri? = upstream.uri ?: spec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() = upstream.close()

    /** Wraps an HttpDataSource.Factory so each created source is chunked. */
    class Factory(private val http: HttpDataSource.Factory) : DataSource.Factory {
        // Uses the default 4 MiB chunk size.
        override fun createDataSource(): DataSource =
            ChunkedHttpDataSource(http.createDataSource())
    }
}
