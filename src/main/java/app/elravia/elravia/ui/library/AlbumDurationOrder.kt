/*
 * Orders album items by durationMs in ascending natural order, so smaller durationMs values sort
 * first.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class AlbumDurationOrder : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int = compareValues(a.durationMs, b.durationMs)
}
