/*
 * Orders album items by their artist field, with the comparison rules set by the string comparator
 * passed in.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

class AlbumArtistOrder(private val ci: Comparator<String>) : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int = ci.compare(a.artist, b.artist)
}
