/*
 * Finds the first channel hit from an artist search for the name, answering from the shared artist
 * cache when the name is already there.
 */
package app.elravia.elravia.data.online

import org.schabi.newpipe.extractor.search.SearchInfo

suspend fun artistHit(name: String): OnlineRepository.Hit? {
    OnlineRepository.artistCache[name]?.let { return it }
    // Any exception from the search becomes null.
    val hit = runCatching {
        val r = SearchInfo.getInfo(
            OnlineRepository.yt,
            OnlineRepository.yt.searchQHFactory.fromQuery(name, listOf(OnlineRepository.SearchKind.ARTISTS.filter), ""),
        )
        r.relatedItems.mapNotNull { OnlineRepository.toHit(it, false) }
            .firstOrNull { it.kind == OnlineRepository.HitKind.CHANNEL }
    }.getOrNull()
    // Only hits are stored, so misses and failures retry on later calls.
    if (hit != null) OnlineRepository.artistCache[name] = hit
    return hit
}
