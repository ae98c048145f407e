/*
 * Pools songs for q and variant, dropping blank parts, so q "rock" with blank variant queries
 * "rock".
 */
package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

suspend fun poolQuery(q: String, variant: String, force: Boolean): List<Song> {
    val query = listOf(q, variant).filter { it.isNotBlank() }.joinToString(" ").trim()
    return OnlineRepository.pool(query, force)
}
