/*
 * Orders album items by dateAdded in ascending natural order, so smaller dateAdded values sort
 * first.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class AlbumDateAddedOrder : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int = compareValues(a.dateAdded, b.dateAdded)
}
