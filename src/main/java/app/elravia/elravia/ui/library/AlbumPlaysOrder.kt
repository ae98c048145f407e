/*
 * Orders albums by total play count, summing StatsStore.plays over each album's songs on every
 * comparison.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.StatsStore
import app.elravia.elravia.ui.library.LibraryFragment.AlbumItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class AlbumPlaysOrder : Comparator<AlbumItem> {
    override fun compare(a: AlbumItem, b: AlbumItem): Int {
        // Summing into a Long keeps the total of many large Int counts from overflowing.
        val pa = a.songs.fold(0L) { acc, s -> acc + StatsStore.plays(s.id).toLong() }
        val pb = b.songs.fold(0L) { acc, s -> acc + StatsStore.plays(s.id).toLong() }
        return compareValues(pa, pb)
    }
}
