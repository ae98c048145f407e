package app.elravia.elravia.data.online

import android.util.Log
import app.elravia.elravia.data.Song
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Catalogue search — two passes:
 *  1. YouTube Music songs filter.
 *  2. Plain videos, used ONLY if pass 1 found no streams.
 * Each pass fetches further pages until [limit] is filled or [maxPages] is reached.
 * Results are cached for ten minutes unless [bypassCache] is set; if nothing was found,
 * the last search error is rethrown.
 */
suspend fun search(query: String, limit: Int, bypassCache: Boolean, maxPages: Int): List<Song> {
    // The limit is part of the key, so one query with different limits is cached separately;
    // maxPages is not.
    val cacheKey = "$query|$limit"
    if (!bypassCache) {
        // Bypassing only skips this read; the new result is still stored below.
        OnlineRepository.searchCache[cacheKey]?.let { if (OnlineRepository.fresh(it.at, 600_000L)) return it.value }
    }

    val collected = mutableListOf<InfoItem>()
    var lastError: Throwable? = null
    for (filter in listOf("music_songs", "videos")) {
        try {
            val qFactory = OnlineRepository.yt.searchQHFactory
            val handler: SearchQueryHandler = qFactory.fromQuery(query, listOf(filter), "")
            val info = SearchInfo.getInfo(OnlineRepository.yt, handler)
            collected.addAll(info.relatedItems)
            var nextPage: Page? = info.nextPage
            // The first page counts, so maxPages = 1 fetches no further pages and 3 fetches at
            // most two.
            var extraPages = 1
            while (nextPage != null && extraPages < maxPages && collected.size < limit) {
                // A failed follow-up page only ends paging; items already collected are kept.
                val more = runCatching {
                    SearchInfo.getMoreItems(OnlineRepository.yt, handler, nextPage!!)
                }.getOrNull() ?: break
                collected.addAll(more.items)
                nextPage = more.nextPage
                extraPages++
            }
        } catch (e: Exception) {
            lastError = e
            Log.w("OnlineRepository", "search failed ($filter): $query", e)
        }
        // The videos pass runs only when the songs pass produced no stream items.
        if (collected.any { it is StreamInfoItem }) break
    }
    // Errors surface only when nothing at all was collected.
    if (collected.isEmpty()) lastError?.let { throw it }

    val mapped = collected
        .filterIsInstance<StreamInfoItem>()
        .mapNotNull { OnlineRepository.toSong(it) }
        .distinctBy { it.id }
        .take(limit)
    synchronized(OnlineRepository.searchCache) {
        // One key is removed per insert once over 40, so at most 41 entries remain.
        if (OnlineRepository.searchCache.size > 40) OnlineRepository.searchCache.remove(OnlineRepository.searchCache.keys.first())
        OnlineRepository.searchCache[cacheKey] = OnlineRepository.Timed(OnlineRepository.now(), mapped)
    }
    return mapped
}
