/*
 * Orders artist items by dateAdded in ascending natural order, so smaller dateAdded values sort
 * first.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.ArtistItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class ArtistDateAddedOrder : Comparator<ArtistItem> {
    override fun compare(a: ArtistItem, b: ArtistItem): Int =
        compareValues(a.dateAdded, b.dateAdded)
}
