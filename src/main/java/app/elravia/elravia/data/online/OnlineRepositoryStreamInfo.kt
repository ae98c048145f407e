package app.elravia.elravia.data.online

import app.elravia.elravia.data.online.OnlineRepository.Timed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Single fetch per track, memoized with a short TTL. Shared by [specsOf] and [streamUrl].
 * A fresh fetch evicts the oldest cached entry once the cache is full.
 */
suspend fun OnlineRepository.streamInfo(pageUrl: String, refresh: Boolean = false): StreamInfo {
    if (!refresh) {
        synchronized(infoCache) {
            infoCache[pageUrl]?.takeIf { fresh(it.at, infoTtl()) }?.let { return it.value }
        }
    }
    // Concurrent warm + play for one url: let the first fetch run, wait for its result.
    if (!refresh && !infoInflight.addIfAbsent(pageUrl)) {
        // A waiter polls at most 16 × 250 ms = 4 s, then fetches itself; that fetch is not cached.
        for (attempt in 0 until 16) {
            delay(250)
            synchronized(infoCache) { infoCache[pageUrl]?.takeIf { fresh(it.at, infoTtl()) }?.let { return it.value } }
            // The url leaves the in-flight set when the first fetch ends, even on failure, so
            // waiting longer gains nothing.
            if (!infoInflight.contains(pageUrl)) break
        }
        return withContext(Dispatchers.IO) { StreamInfo.getInfo(yt, pageUrl) }
    }
    return withContext(Dispatchers.IO) {
        try {
            StreamInfo.getInfo(yt, pageUrl).also { fetched ->
                synchronized(infoCache) {
                    if (infoCache.size >= OnlineRepository.INFO_CACHE_MAX) {
                        // Eviction goes by fetch time, not by last use.
                        infoCache.entries.minByOrNull { it.value.at }?.let { infoCache.remove(it.key) }
                    }
                    infoCache[pageUrl] = Timed(now(), fetched)
                }
            }
        } finally {
            // Done in finally so a failed fetch never leaves the url marked in flight, which would
            // stall later callers for 4 s.
            infoInflight.remove(pageUrl)
        }
    }
}
