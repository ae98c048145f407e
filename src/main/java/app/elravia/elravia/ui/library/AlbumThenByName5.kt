/*
 * Uses the wrapped comparator as the primary album key and name as the secondary key. Names are
 * compared with the supplied string comparator whenever the primary returns zero.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

class AlbumThenByName5(
    private val thisThenBy: Comparator<AlbumItem>,
    private val ci: Comparator<String>
) : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int {
        val first = thisThenBy.compare(a, b)
        if (first != 0) return first
        return ci.compare(a.name, b.name)
    }
}
