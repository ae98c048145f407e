package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Fetch every shelf of a mood concurrently, keeping the shelf order. */
suspend fun OnlineRepository.buildMoodPools(
    mood: OnlineRepository.Mood,
    variant: String,
    force: Boolean,
): List<Pair<String, List<Song>>> = coroutineScope {
    // awaitAll returns results in creation order, so shelves keep the mood's order; one failed
    // fetch cancels the rest and throws.
    mood.shelves.map { (label, query) ->
        async { moodPool(label, query, variant, force) }
    }.awaitAll()
}
