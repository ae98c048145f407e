/*
 * Orders artist items by label text, with the comparison rules set by the supplied string
 * comparator.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.ui.library.LibraryFragment.ArtistItem

import java.util.Comparator

class ArtistLabelOrder(private val ci: Comparator<String>) : Comparator<ArtistItem> {
    override fun compare(a: ArtistItem, b: ArtistItem): Int = ci.compare(a.label, b.label)
}
