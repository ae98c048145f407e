/*
 * Fetches a playlist's song count and, unless negative, sets that row's subtitle in the adapter.
 */
package app.elravia.elravia.ui.online

import app.elravia.elravia.data.online.OnlineRepository

private suspend fun OnlineFragment.loadPlaylistInfo(
    h: OnlineRepository.Hit,
    adapter: CoverAdapter,
) {
    val count = OnlineRepository.playlistCount(h.url)
    if (count < 0) return
    // A blank artist is dropped, leaving just "12 songs".
    val sub = listOf(h.artist, "$count songs").filter { it.isNotBlank() }.joinToString(" • ")
    adapter.setPlaylistInfo(h.url.hashCode().toLong(), sub)
}
