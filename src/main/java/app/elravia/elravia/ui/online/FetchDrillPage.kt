/*
 * Fetches the first page of hits for a drilled-into channel or playlist, picked by isChannel.
 */
package app.elravia.elravia.ui.online

import app.elravia.elravia.data.online.OnlineRepository

internal suspend fun fetchDrillPage(
    isChannel: Boolean, hit: OnlineRepository.Hit
): OnlineRepository.HitPage =
    if (isChannel) OnlineRepository.channelHits(hit.url)
    else OnlineRepository.playlistHits(hit.url)
