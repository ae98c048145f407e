/*
 * Fetches every recommendation pool at once and hands the results back through the Ref holders
 * passed in. Every request is started before the first await, so they run concurrently rather than
 * one after another. The holders are then filled in a fixed order. If any fetch fails, holders
 * filled before the failure keep their new values and the rest are left untouched.
 */
package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Fetches the personalization pools in parallel and assigns each result to its
// output ref (list results keep the order of picks/queryPicks).
internal suspend fun buildForYouPools(
    picks: List<String>, queryPicks: List<String>,
    artistPools: Ref.ObjectRef<List<List<Song>>>, queryPools: Ref.ObjectRef<List<List<Song>>>,
    relatedPool: Ref.ObjectRef<List<Song>>, trendPool: Ref.ObjectRef<List<Song>>,
    newPool: Ref.ObjectRef<List<Song>>, lofiPool: Ref.ObjectRef<List<Song>>,
    playlists: Ref.ObjectRef<List<OnlineRepository.Hit>>,
    variant: String, force: Boolean, seeds: List<Song>, playlistQuery: String,
) {
    // The scope returns only after every child finishes, and a failing child cancels its siblings
    // before the error is rethrown.
    coroutineScope {
        val artistJobs = picks.map { artist -> async { poolNameVariant(artist, variant, force) } }
        val queryJobs = queryPicks.map { query -> async { poolQuery(query, variant, force) } }
        // The seed lookups launch as children of this same scope.
        val relatedJob = async { dedupedSeedSongs(seeds) }
        val trendJob = async { trendingPool(variant, force) }
        val newJob = async { poolNewSongs(variant, force) }
        val lofiJob = async { poolLofiChill(variant, force) }
        val playlistJob = async { OnlineRepository.playlistsFor(playlistQuery) }

        // Each list is assigned only after all of its jobs succeed.
        artistPools.element = artistJobs.awaitAll()
        queryPools.element = queryJobs.awaitAll()
        relatedPool.element = relatedJob.await()
        trendPool.element = trendJob.await()
        newPool.element = newJob.await()
        lofiPool.element = lofiJob.await()
        playlists.element = playlistJob.await()
    }
}
