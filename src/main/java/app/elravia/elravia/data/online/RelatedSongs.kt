package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/** Radio / "more like this": YouTube's own related-track feed limited to 1–12 minute tracks,
 *  padded by a search on the source artist when it has fewer than 8, then deduplicated,
 *  stripped of the source song and ranked by taste. */
suspend fun related(song: Song): List<Song> {
    val page = song.pageUrl ?: return emptyList()
    // A feed failure yields an empty list, which then forces the artist search below.
    val fromFeed = runCatching {
        StreamInfo.getInfo(OnlineRepository.yt, page).relatedItems
            .filterIsInstance<StreamInfoItem>()
            .mapNotNull { OnlineRepository.toSong(it) }
            .filter { it.durationMs in 60_000L..720_000L }
    }.getOrDefault(emptyList())
    // Padding appends up to 30 search results, even if they overlap the feed.
    val padded = if (fromFeed.size >= 8) fromFeed
        else fromFeed + runCatching { OnlineRepository.search("${song.artist} songs", 30) }.getOrDefault(emptyList())
    val taste = TasteStore.profile()
    // distinctBy keeps the first occurrence, so feed entries win over duplicate search entries.
    return taste.rank(
        padded.distinctBy { it.id }.filter { it.id != song.id },
        3.5
    )
}
