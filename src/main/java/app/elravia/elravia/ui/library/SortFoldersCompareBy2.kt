/*
 * Orders FolderNode values ascending by dateAdded, so smaller values sort first.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.FolderNode

import java.util.Comparator

class SortFoldersCompareBy2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val fa = a as FolderNode
        val fb = b as FolderNode
        // A null dateAdded sorts before any value.
        return compareValues(fa.dateAdded, fb.dateAdded)
    }
}
