/*
 * Applies the wrapped album comparator first and breaks its ties by artist with the given string
 * comparator. Any nonzero primary result passes through unchanged.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

class AlbumThenByArtist(
    private val thisThenBy: Comparator<AlbumItem>,
    private val ci: Comparator<String>
) : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int {
        val first = thisThenBy.compare(a, b)
        if (first != 0) return first
        return ci.compare(a.artist, b.artist)
    }
}
