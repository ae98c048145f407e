/*
 * Chains a base ordering with a name tiebreak for FolderNode values.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.FolderNode

import java.util.Comparator

class SortFoldersThenBy2<T>(
    private val base: Comparator<T>,
    private val nameComparator: Comparator<String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = base.compare(a, b)
        // Only an exact 0 from base reaches the name comparison; any other value is returned as
        // is.
        if (c != 0) return c
        val fa = a as FolderNode
        val fb = b as FolderNode
        return nameComparator.compare(fa.name, fb.name)
    }
}
