/*
 * Orders album items by year in ascending natural order, so smaller year values sort first.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class AlbumYearOrder : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int = compareValues(a.year, b.year)
}
