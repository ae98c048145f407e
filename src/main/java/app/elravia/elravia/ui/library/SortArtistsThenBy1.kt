package app.elravia.elravia.ui.library

import java.util.Comparator

/** Falls back to comparing artist labels with [labelComparator] when [base] finds a tie. */
class SortArtistsThenBy1<T>(
    private val base: Comparator<T>,
    private val labelComparator: Comparator<String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        // The casts run only when base ties, and throw ClassCastException unless both tied items
        // are LibraryFragment.ArtistItem.
        val la = (a as LibraryFragment.ArtistItem).label
        val lb = (b as LibraryFragment.ArtistItem).label
        return labelComparator.compare(la, lb)
    }
}
