package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

/** Fetches the lyrics of [song]. */
internal suspend fun fetchLyrics(song: Song): Lyrics? =
    LyricsRepository.fetch(song)
