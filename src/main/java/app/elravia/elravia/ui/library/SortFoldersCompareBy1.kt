/*
 * Orders FolderNode values ascending by their total field.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.FolderNode

import java.util.Comparator

class SortFoldersCompareBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val fa = a as FolderNode
        val fb = b as FolderNode
        // A null total, if any, sorts first.
        return compareValues(fa.total, fb.total)
    }
}
