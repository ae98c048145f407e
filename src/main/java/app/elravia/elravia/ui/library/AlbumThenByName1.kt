/*
 * Compares albums with the wrapped comparator first. Only when that returns zero does it fall back
 * to comparing names with the string comparator.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

class AlbumThenByName1(
    private val thisThenBy: Comparator<AlbumItem>,
    private val ci: Comparator<String>
) : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int {
        val first = thisThenBy.compare(a, b)
        if (first != 0) return first
        return ci.compare(a.name, b.name)
    }
}
