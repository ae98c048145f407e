/*
 * Suspends until the deferred finishes, returning its result typed as nullable.
 */
package app.elravia.elravia.data.online

import kotlinx.coroutines.Deferred

suspend fun <T> awaitDeferred(deferred: Deferred<T>): T? = deferred.await()
