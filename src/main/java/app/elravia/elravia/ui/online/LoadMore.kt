/*
 * Appends the next page of hits to the current search, channel or playlist list, keeping only new
 * URLs and discarding results that arrive after the view is gone or the generation has changed.
 */
package app.elravia.elravia.ui.online

import app.elravia.elravia.data.online.OnlineRepository
import org.schabi.newpipe.extractor.Page
import java.util.concurrent.CancellationException

internal suspend fun OnlineFragment.loadMore(
    current: OnlineFragment.Drill?, page: Page, gen: Int
) {
    try {
        val more = when {
            current == null -> OnlineRepository.searchHits(lastQuery, kind, page)
            current.isChannel -> OnlineRepository.channelHits(current.url, page)
            else -> OnlineRepository.playlistHits(current.url, page)
        }
        // A missing view or a newer generation means this page belongs to a list that is no longer
        // shown.
        if (_b == null || gen != generation) return
        // Only URLs not already listed are kept; for example, a page of 20 sharing 3 URLs appends
        // 17.
        val fresh = more.hits.filter { h -> hits.none { it.url == h.url } }
        hits.addAll(fresh)
        nextPage = more.next
        resultCard?.let { card ->
            fresh.filter { h ->           // in-playlist filter
                plHero == null || current == null || current.isChannel || plMatches(h)
            }.forEach { addHitRow(card, it) }
        }
        if (current != null && !current.isChannel) paintPlaylistCount()
        renderState()
    } catch (e: Exception) {
        // Rethrowing cancellation lets the coroutine stop.
        if (e is CancellationException) throw e
        // a failed page is dropped; nothing is appended
    } finally {
        if (_b != null && gen == generation) { loadingMore = false; showFooter(false) }
    }
}
