/*
 * Runs the wrapped album comparator and returns its result unless it is zero. On a tie, names
 * decide the order through the supplied string comparator.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

class AlbumThenByName2(
    private val thisThenBy: Comparator<AlbumItem>,
    private val ci: Comparator<String>
) : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int {
        val first = thisThenBy.compare(a, b)
        if (first != 0) return first
        return ci.compare(a.name, b.name)
    }
}
