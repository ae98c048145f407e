/*
 * Refetches the first page of whatever is shown: search results when there is no drill, otherwise
 * the drill's channel or playlist.
 */
package app.elravia.elravia.ui.online

import app.elravia.elravia.data.online.OnlineRepository

internal suspend fun fetchRefreshPage(
    drill: OnlineFragment.Drill?, q: String, k: OnlineRepository.SearchKind
): OnlineRepository.HitPage =
    when {
        drill == null         -> OnlineRepository.searchHits(q, k)
        drill.isChannel       -> OnlineRepository.channelHits(drill.url)
        else                  -> OnlineRepository.playlistHits(drill.url)
    }
