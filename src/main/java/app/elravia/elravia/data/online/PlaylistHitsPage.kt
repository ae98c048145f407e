/*
 * Pages a playlist's items as hits: a null page loads the first page, otherwise the token fetches
 * more, and nextPage is returned for the next call.
 */
package app.elravia.elravia.data.online

import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.playlist.PlaylistInfo

suspend fun OnlineRepository.playlistHitsPage(
    page: Page?,
    playlistUrl: String,
): OnlineRepository.HitPage {
    return if (page == null) {
        val info = PlaylistInfo.getInfo(yt, playlistUrl)
        // Items that toHit maps to null are dropped, so a page can hold fewer hits than the source
        // returned.
        OnlineRepository.HitPage(info.relatedItems.mapNotNull { toHit(it, true) }, info.nextPage)
    } else {
        val more = PlaylistInfo.getMoreItems(yt, playlistUrl, page)
        OnlineRepository.HitPage(more.items.mapNotNull { toHit(it, true) }, more.nextPage)
    }
}
