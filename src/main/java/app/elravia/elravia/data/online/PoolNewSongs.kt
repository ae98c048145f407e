/*
 * Fetches the new-songs pool plus variant; trim removes the trailing space when variant is blank.
 */
package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

suspend fun poolNewSongs(variant: String, force: Boolean): List<Song> =
    OnlineRepository.pool("new songs 2026 $variant".trim(), force)
