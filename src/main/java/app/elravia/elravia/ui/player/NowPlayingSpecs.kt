/*
 * Loads online specs for a song from a URL, clears its loading mark even on failure, caches any
 * result, and refreshes the quality display if that song is still current.
 */
package app.elravia.elravia.ui.player

import app.elravia.elravia.data.PlayerState
import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.OnlineRepository

internal suspend fun NowPlayingActivity.fetchSpecs(url: String, song: Song) {
    val got = OnlineRepository.specsOf(url)
    specsLoading.remove(song.id)
    if (got != null) {
        onlineSpecs[song.id] = got
        if (PlayerState.current?.id == song.id) {
            qualityKey = null
            updateQuality(song)
        }
    }
}
