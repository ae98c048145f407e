/*
 * Sorts songs by the wrapped comparator first. When that returns zero, titles decide the order
 * through the supplied string comparator.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.Song

import java.util.Comparator

class AlbumTrackThenTitle(
    private val thisThenBy: Comparator<Song> ,
    private val comparator: Comparator<String> ) : Comparator<Song> {

        override fun compare(a: Song, b: Song): Int {
            var primary = thisThenBy.compare(a, b)
            if (primary != 0) return primary
            return comparator.compare(a.title, b.title)
        }
    }
