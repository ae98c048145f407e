/*
 * Derives display specs from the track's stream info, using the pinned stream while it is fresh so
 * the figures match playback; bitrate and size fill each other in when one is missing, and any
 * exception becomes null.
 */
package app.elravia.elravia.data.online

import app.elravia.elravia.data.online.OnlineRepository.OnlineSpecs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.MediaFormat

/**
 * Best-effort online track metadata; null when it can't be resolved.
 */
suspend fun OnlineRepository.specsOf(pageUrl: String): OnlineSpecs? = withContext(Dispatchers.IO) {
    runCatching {
        val info = streamInfo(pageUrl)
        val durSec = info.duration.coerceAtLeast(0)
        val audios = info.audioStreams.filter { it.isUrl }
        // Prefer the pinned stream, else the one playback would pick now.
        val chosen = (pinned[pageUrl]?.takeIf { fresh(it.at, pinTtl()) }?.stream)
            ?: pickLive(audios, tierNow()) ?: return@runCatching null
        val realSize = chosen.itagItem?.contentLength ?: 0L
        val kbps = when {
            chosen.averageBitrate > 0 -> chosen.averageBitrate
            // Converts bytes to kilobits per second, e.g. 4,000,000 bytes over 200 s gives 160
            // kbps.
            realSize > 0 && durSec > 0 -> (realSize * 8 / 1000 / durSec).toInt().coerceAtLeast(1)
            else -> 0
        }
        val sizeBytes = when {
            realSize > 0 -> realSize
            // One kbps lasting one second is 125 bytes, so 128 kbps for 200 s estimates 3,200,000
            // bytes.
            kbps > 0 && durSec > 0 -> kbps * durSec * 125L
            else -> 0L
        }
        val format = when (chosen.format) {
            MediaFormat.M4A -> "M4A (AAC)"
            MediaFormat.WEBMA_OPUS, MediaFormat.WEBMA, MediaFormat.OPUS -> "WEBM (Opus)"
            else -> chosen.format?.name ?: "Audio"
        }
        // Marked as an estimate whenever the real content length was unknown.
        OnlineSpecs(format, kbps, sizeBytes, realSize <= 0)
    }.getOrNull()
}
