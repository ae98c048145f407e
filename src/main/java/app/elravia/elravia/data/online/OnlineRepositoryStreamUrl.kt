package app.elravia.elravia.data.online

import app.elravia.elravia.data.SettingsStore
import app.elravia.elravia.data.online.OnlineRepository.Pin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.stream.AudioStream

/**
 * A playable audio URL for a page, reused from the pinned stream while it is fresh.
 */
suspend fun OnlineRepository.streamUrl(pageUrl: String): String = withContext(Dispatchers.IO) {
    pinned[pageUrl]?.takeIf { fresh(it.at, pinTtl()) }?.let { return@withContext it.stream.content }
    // Otherwise resolve the best live stream now.
    val info = streamInfo(pageUrl)
    val audios = info.audioStreams.filter { it.isUrl }
    val best = pickLive(audios, tierNow()) ?: error("No audio stream")
    var anchor = best
    var hq: AudioStream? = null

    // On a slow link, start with a light stream (at most 64 kbps) when the best one is markedly heavier;
    // the best one is pinned alongside for later.
    if (SettingsStore.streamStart == SettingsStore.START_FAST && slowLink()) {
        val m4a = pickAtMost(byCodec(audios), 64)
        // Integer math requires best to be at least 30% heavier: against 64 kbps, best needs 83 or
        // more. A zero light rate would pass trivially, so it is excluded.
        if (m4a != null && rate(m4a) > 0 && rate(best) >= rate(m4a) * 13 / 10) {
            anchor = m4a
            hq = best
        }
    }

    // Replaces any older pin; hq stays null unless playback started on the lighter stream.
    pinned[pageUrl] = Pin(anchor, hq, now())
    anchor.content
}
