/*
 * Pools songs for the name plus variant, with blank variant becoming "songs": "jazz" gives "jazz
 * songs".
 */
package app.elravia.elravia.data.online

import app.elravia.elravia.data.Song

suspend fun poolNameVariant(name: String, variant: String, force: Boolean): List<Song> =
    OnlineRepository.pool("$name ${variant.ifBlank { "songs" }}", force)
