package app.elravia.elravia.data.online

/** Playlist hits for the trimmed query. */
suspend fun playlistsFor(playlistQuery: String): List<OnlineRepository.Hit> =
    OnlineRepository.playlistsFor(playlistQuery.trim())
