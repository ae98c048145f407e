/*
 * Loads lyrics for a song and shows them, or a none or error state, but only if lyricsId still
 * names that song when the suspended fetch returns.
 */
package app.elravia.elravia.ui.player

import app.elravia.elravia.data.Song
import app.elravia.elravia.data.online.LyricsRepository
import app.elravia.elravia.data.online.LyricsResult

internal suspend fun NowPlayingActivity.fetchLyrics(song: Song, force: Boolean) {
    val result = LyricsRepository.fetchResult(song, force)
    // Drop the result if lyrics for another song were requested meanwhile.
    if (lyricsId != song.id) return
    // NotFound maps to the NONE lyric state and NetworkError to ERROR.
    when (result) {
        is LyricsResult.Found -> showLyrics(result.lyrics)
        LyricsResult.NotFound -> showLyricsState(NowPlayingActivity.LyricsUi.NONE, song)
        LyricsResult.NetworkError -> showLyricsState(NowPlayingActivity.LyricsUi.ERROR, song)
    }
}
