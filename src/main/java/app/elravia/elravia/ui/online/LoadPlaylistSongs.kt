/*
 * Fetches a playlist's songs, then plays them or shows an empty-playlist toast; a failed fetch
 * counts as empty.
 */
package app.elravia.elravia.ui.online

import android.widget.Toast

import app.elravia.elravia.R
import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.online.OnlineRepository

private suspend fun OnlineFragment.loadPlaylistSongs(
    url: String,
    loading: HashSet<String>,
    adapter: CoverAdapter,
) {
    val songs = try {
        OnlineRepository.playlistSongs(url)
    } catch (_: Exception) {
        emptyList()
    }
    // Cleared before the `_b` check so the URL is unmarked even when the method returns early.
    loading.remove(url)
    if (_b == null) return
    if (songs.isEmpty()) {
        Toast.makeText(requireContext(), R.string.osheet_pl_empty, Toast.LENGTH_SHORT).show()
    } else {
        PlayerState.playOrToggle(songs)
    }
    adapter.refresh()
}
