/*
 * Orders artists by total play count. It sums StatsStore.plays over every song of each artist, and
 * the sums are recomputed on each comparison.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.StatsStore
import app.elravia.elravia.ui.library.LibraryFragment.ArtistItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class ArtistPlaysOrder : Comparator<ArtistItem> {
    override fun compare(a: ArtistItem, b: ArtistItem): Int {
        // Accumulating in a Long keeps large combined totals from overflowing Int.
        val pa = a.songs.fold(0L) { acc, s -> acc + StatsStore.plays(s.id).toLong() }
        val pb = b.songs.fold(0L) { acc, s -> acc + StatsStore.plays(s.id).toLong() }
        return compareValues(pa, pb)
    }
}
