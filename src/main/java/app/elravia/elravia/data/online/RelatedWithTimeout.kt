/*
 * Related songs for the seed, or empty on failure or after 3.5 seconds.
 */
package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

import kotlinx.coroutines.withTimeoutOrNull

suspend fun relatedWithTimeout(seed: Song): List<Song> =
    runCatching { withTimeoutOrNull(3500L) { OnlineRepository.related(seed) } }.getOrNull().orEmpty()
