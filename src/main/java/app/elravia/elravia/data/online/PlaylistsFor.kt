package app.elravia.elravia.data.online

import org.schabi.newpipe.extractor.search.SearchInfo

suspend fun OnlineRepository.playlistsFor(
    query: String,
): List<OnlineRepository.Hit> {
    // First ten playlist hits of a search with the given content filter.
    fun lookup(filter: String): List<OnlineRepository.Hit> {
        val handler = yt.searchQHFactory.fromQuery(query, listOf(filter), "")
        return SearchInfo.getInfo(yt, handler).relatedItems
            .mapNotNull { toHit(it, false) }
            .filter { it.kind == OnlineRepository.HitKind.PLAYLIST }
            .take(10)
    }
    // The outer runCatching turns a failure of the fallback lookup into an empty list.
    return runCatching {
        // Try music_playlists first; fall back to the generic playlists filter
        // when that lookup fails or finds nothing.
        val musicHits = runCatching {
            lookup("music_playlists")
        }.getOrDefault(emptyList())
        if (musicHits.isNotEmpty()) musicHits
        else lookup("playlists")
    }.getOrDefault(emptyList())
}
