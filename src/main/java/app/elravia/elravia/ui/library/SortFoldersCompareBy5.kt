/*
 * Orders FolderNode values by name alone, leaving every decision, including ties and case
 * handling, to nameComparator.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.FolderNode

import java.util.Comparator

class SortFoldersCompareBy5<T>(
    private val nameComparator: Comparator<String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val fa = a as FolderNode
        val fb = b as FolderNode
        // All other fields are ignored.
        return nameComparator.compare(fa.name, fb.name)
    }
}
