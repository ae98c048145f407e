/*
 * Fetches the lofi chill pool; trim removes the trailing space when variant is blank.
 */
package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

suspend fun poolLofiChill(variant: String, force: Boolean): List<Song> =
    OnlineRepository.pool("lofi chill songs $variant".trim(), force)
