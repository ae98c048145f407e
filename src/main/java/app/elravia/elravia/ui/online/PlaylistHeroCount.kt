/*
 * Fetches a playlist's song count and stores and paints it only if non-negative, `_b` is set and
 * `drill` still points at that URL.
 */
package app.elravia.elravia.ui.online

import app.elravia.elravia.data.online.OnlineRepository

// ---------------- playlist ----------------

private suspend fun OnlineFragment.loadPlaylistHero(url: String) {
    val n = OnlineRepository.playlistCount(url)
    if (n >= 0 && _b != null && drill?.url == url) {
        plTotal = n
        paintPlaylistCount()
    }
}
