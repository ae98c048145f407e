/*
 * Orders album items by name, with the comparison rules set by the string comparator passed in.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

class AlbumNameOrder(private val ci: Comparator<String>) : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int = ci.compare(a.name, b.name)
}
