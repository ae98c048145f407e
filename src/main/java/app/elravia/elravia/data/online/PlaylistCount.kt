package app.elravia.elravia.data.online

import org.schabi.newpipe.extractor.playlist.PlaylistInfo

/** Exact stream count of a playlist, cached per URL. `-1` on failure
 *  (failures aren't cached). */
suspend fun OnlineRepository.playlistCount(url: String): Long {
    countCache[url]?.let { return it }
    // Any exception from the fetch becomes -1 instead of reaching the caller.
    val n = runCatching {
        PlaylistInfo.getInfo(yt, url).streamCount
    }.getOrDefault(-1L)
    if (n >= 0L) countCache[url] = n
    return n
}
