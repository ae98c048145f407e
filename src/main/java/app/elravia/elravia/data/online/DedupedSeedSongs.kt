package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Related songs for each seed, fetched in parallel, flattened and deduplicated by id (first occurrence wins). */
internal suspend fun CoroutineScope.dedupedSeedSongs(seeds: List<Song>): List<Song> {
    // Each seed's fetch is a child of the receiver scope, so one failure cancels the rest.
    val jobs = seeds.map { async { OnlineRepository.related(it) } }
    // No seeds gives an empty list.
    val fromSeeds = jobs.awaitAll().flatten()
    return fromSeeds.distinctBy { it.id }
}
