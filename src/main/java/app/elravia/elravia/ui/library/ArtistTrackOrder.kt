/*
 * Applies the wrapped comparator first, then the track number. Track values of zero or below
 * become Int.MAX_VALUE, so they sort after numbered tracks.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.Song

import java.util.Comparator

import kotlin.comparisons.compareValues

class ArtistTrackOrder(private val thisThenBy: Comparator<Song> ) : Comparator<Song> {

        override fun compare(a: Song, b: Song): Int {
            var primary = thisThenBy.compare(a, b)
            if (primary != 0) return primary
            // Example: tracks 0 and 3 compare as Int.MAX_VALUE and 3, so track 3 comes first.
            return compareValues(if (a.track > 0) a.track else Int.MAX_VALUE, if (b.track > 0) b.track else Int.MAX_VALUE)
        }
    }
