/*
 * Pages a channel's uploads as hits, resolving the tab handler once per URL and caching it in
 * channelTabs. A null page loads the first page, otherwise the token fetches more, and each result
 * returns nextPage for the following call.
 */
package app.elravia.elravia.data.online

import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo

/** Resolve the channel's Videos tab (falling back to its first tab) and cache
 *  its link handler so paging doesn't re-resolve. */
suspend fun OnlineRepository.channelHitsPage(
    channelUrl: String,
    page: Page?,
): OnlineRepository.HitPage {
    val videos = channelTabs[channelUrl] ?: run {
        val info = ChannelInfo.getInfo(yt, channelUrl)
        // Prefers the tab whose first content filter is "videos", else the first tab; a channel
        // with no tabs returns an empty page and caches nothing, so the next call resolves it
        // again.
        val tab = info.tabs.firstOrNull {
            it.contentFilters.firstOrNull() == "videos"
        } ?: info.tabs.firstOrNull()
            ?: return OnlineRepository.HitPage(emptyList(), null)
        tab.also { channelTabs[channelUrl] = it }
    }
    return if (page == null) {
        val t = ChannelTabInfo.getInfo(yt, videos)
        OnlineRepository.HitPage(t.relatedItems.mapNotNull { toHit(it, true) }, t.nextPage)
    } else {
        val m = ChannelTabInfo.getMoreItems(yt, videos, page)
        OnlineRepository.HitPage(m.items.mapNotNull { toHit(it, true) }, m.nextPage)
    }
}
