package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

/** Searches the pool for [query] with [variant] appended and pairs the result with [title]. */
internal suspend fun moodPool(title: String, query: String, variant: String, force: Boolean): Pair<String, List<Song>> =
    title to OnlineRepository.pool("$query $variant".trim(), force)
