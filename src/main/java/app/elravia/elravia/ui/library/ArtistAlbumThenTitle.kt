/*
 * Compares songs with the wrapped comparator and, only on a tie, by title through the given string
 * comparator. This gives a two-level ordering.
 */
package app.elravia.elravia.ui.library

import app.elravia.elravia.data.Song

import java.util.Comparator

class ArtistAlbumThenTitle(
    private val thisThenBy: Comparator<Song>,
    private val comparator: Comparator<String>
) : Comparator<Song> {

        override fun compare(a: Song, b: Song): Int {
            var primary = thisThenBy.compare(a, b)
            if (primary != 0) return primary
            return comparator.compare(a.title, b.title)
        }
    }
